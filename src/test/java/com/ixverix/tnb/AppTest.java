package com.ixverix.tnb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixverix.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric runs the app as Android does (the manifest's Application,
 * then the activities a test starts) against one replacement server on 127.0.0.1, which the
 * app's base URL setting points at before the Application is made.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected static Server server;

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = Server.start();
            System.setProperty("ixverix.base_url", server.baseUrl());
            System.setProperty("ixverix.nanigans_url", server.baseUrl() + "nanigans/mobile.php?");
            // Retrofit and OkHttp take the Android platform, as on a device: answers are handed
            // to the app on the main looper.
            System.setProperty("java.vm.name", "Dalvik");
            System.setProperty("ixverix.foursquare_url", server.baseUrl() + "foursquare");
        }
    }

    /** Each test is a fresh install on its own device: the server knows it by a new device id. */
    @Before
    public void newDevice() {
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "device-" + java.util.UUID.randomUUID());
        // Payments start unpaid; only a test that says so pays.
        com.braintreepayments.api.BraintreeFragment.sPaid = false;
        com.google.android.gms.wallet.Wallet.readyForTests = false;
    }

    /** Packages whose singletons live for one process: the app's own and the stand-ins'. */
    private static final String[] PROCESS_PACKAGES = {"com/ixverix/", "com/google/android/gms/", "com/facebook/",
            "io/branch/", "io/intercom/", "com/urbanairship/", "io/fabric/", "com/orhanobut/", "com/localytics/"};
    private static List<Field> processStatics;

    /**
     * Each test is a new start of the app, as a new process would be: singletons and the contexts,
     * screens and helpers kept in static fields are dropped, so the next Application makes its own.
     */
    @After
    public void endProcess() throws Exception {
        letAnswersArrive();
        if (processStatics == null) {
            processStatics = new ArrayList<>();
            Path classes = Paths.get("target/classes");
            try (Stream<Path> files = Files.walk(classes)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = classes.relativize(file).toString();
                    if (!name.endsWith(".class") || !startsWithAny(name)) {
                        continue;
                    }
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            AppTest.class.getClassLoader());
                    for (Field field : type.getDeclaredFields()) {
                        int m = field.getModifiers();
                        Class<?> t = field.getType();
                        if (Modifier.isStatic(m) && !Modifier.isFinal(m) && (t == type
                                || android.content.Context.class.isAssignableFrom(t)
                                || android.content.SharedPreferences.class.isAssignableFrom(t)
                                || android.support.v4.app.Fragment.class.isAssignableFrom(t)
                                || startsWithAny(t.getName().replace('.', '/')))) {
                            field.setAccessible(true);
                            processStatics.add(field);
                        }
                    }
                }
            }
        }
        for (Field field : processStatics) {
            field.set(null, null);
        }
        // Libraries of the same process keep some too: the event bus its listeners (the last app's
        // screens), FileProvider the folders of the last app.
        Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** A new process of the app: the statics are dropped and the Application starts again. */
    protected void restartProcess() throws Exception {
        endProcess();
        org.robolectric.RuntimeEnvironment.getApplication().onCreate();
    }

    private static boolean startsWithAny(String name) {
        for (String p : PROCESS_PACKAGES) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the answers still on their way reach this test's app, so that none arrives while the
     * next test builds its fresh one: runs the main looper until it has stayed idle a while.
     */
    protected static void letAnswersArrive() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(30);
            quiet = shadowOf(android.os.Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
    }

    /**
     * Runs the main looper until the condition holds: answers from the server arrive on OkHttp's
     * threads and reach the app through the main looper, as on a device.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // A condition that throws reads what is not there yet (a row, a field of an answer).
            Throwable notYet = null;
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception | AssertionError e) {
                notYet = e;
            }
            if (System.currentTimeMillis() > end) {
                throw (AssertionError) new AssertionError("timed out waiting for the app").initCause(notYet);
            }
            Thread.sleep(20);
        }
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock on by that many milliseconds. */
    protected static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The list of that id under root. */
    protected static android.support.v7.widget.RecyclerView list(View root, int id) {
        return (android.support.v7.widget.RecyclerView) root.findViewById(id);
    }

    /** The text the view of that id under parent shows. */
    protected static String text(View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /** Whether the screen shows the text, once the frames due have been drawn. */
    protected static boolean shows(android.app.Activity activity, String text) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        return showsText(activity.getWindow().getDecorView(), text);
    }

    private static boolean showsText(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (showsText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Draws the activity's window as a person would see it into target/screens/NAME.png. */
    protected static File saveScreen(android.app.Activity activity, String name) throws IOException {
        return saveScreen(activity.getWindow().getDecorView(), name);
    }

    /** Draws a window's view (an activity's or a dialog's) into target/screens/NAME.png. */
    protected static File saveScreen(View v, String name) throws IOException {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
