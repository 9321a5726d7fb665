package com.ixverix.tnb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixverix.activity.WLIntroActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the launcher from the manifest, opened as Android opens it, sends a first-run user
 * to the intro screen with its sign-up and sign-in choices. The README's start command runs this
 * test and leaves the screen in target/screens/start.png.
 */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsIntroToFirstRunUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WLIntroActivity.class.getName(), next.getComponent().getClassName());

        Activity intro = Robolectric.buildActivity(WLIntroActivity.class, next).setup().visible().get();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.buttonSignUp).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.textSignIn).getVisibility());
        assertTrue(saveScreen(intro, "start").length() > 0);
    }
}
