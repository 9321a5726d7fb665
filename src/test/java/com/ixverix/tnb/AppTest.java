package com.ixverix.tnb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixverix.server.Server;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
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
        }
        // Retrofit hands its answers to the main looper only where it finds Android's VM, as on a
        // device; on the host JVM it would call the app back on OkHttp's threads.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * Robolectric gives each test a new Application, but the app's own singletons and the event
     * bus live in static fields of the one process and would hand the next test the last test's
     * context, account and listeners. They are dropped after each test, as a restart drops them.
     */
    @After
    public void dropSingletons() throws Exception {
        String[][] statics = {
                {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
                {"com.ixverix.bean.IxverixAccount", "sInstance"},
                {"com.ixverix.analytics.IxverixAnalytics", "sInstance"},
                {"com.ixverix.database.VintageDbUtils", "mInstance"},
                {"com.ixverix.database.CreditCardDBUtils", "mInstance"},
                {"com.ixverix.database.IxverixDatabase", "instance"},
                {"com.ixverix.utilities.DeviceIdFactory", "deviceId"},
                {"com.ixverix.utilities.WLLocalyticsTagger", "mInstance"},
                {"com.ixverix.bean.CreditCard", "mInstance"},
                {"com.ixverix.bean.AppAddress", "mInstance"},
                {"com.ixverix.bean.LocationModel", "sInstance"},
                {"com.ixverix.clocation.LocationModel", "sInstance"},
                {"com.ixverix.social.FaceBookOperations", "instance"},
                {"com.ixverix.fragment.WLIxverixDialogFragment", "instance"},
                {"com.ixverix.presenter.OrderPresenter", "ixverixPref"},
                {"com.ixverix.presenter.PromotionalImagePresenter", "instance"},
                {"com.ixverix.utilities.AppConstants", "mCurrentActivity"},
                {"com.ixverix.utilities.AppConstants", "mBagFragment"},
                {"android.support.v4.content.FileProvider", "sCache"},
        };
        for (String[] s : statics) {
            java.lang.reflect.Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof java.util.Map) {
                ((java.util.Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds: answers from the server arrive on OkHttp's
     * threads and reach the app through the main looper, as on a device.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            Thread.sleep(20);
        }
    }

    /** Draws the activity's window as a person would see it into target/screens/NAME.png. */
    protected static File saveScreen(android.app.Activity activity, String name) throws IOException {
        View v = activity.getWindow().getDecorView();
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
