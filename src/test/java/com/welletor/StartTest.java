/*
 * Follows the path a launcher takes: resolves the MAIN/LAUNCHER intent against the app's manifest,
 * requires MainActivity to be the result, builds the resolved class, clicks its RAM button and
 * checks that RamActivity was requested.
 */
package com.welletor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity, then its button.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainActivityWhoseButtonOpensRamActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Resolution goes through the manifest Robolectric parsed, so a missing or moved launcher
        // filter fails here.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), resolved.activityInfo.name);

        // The activity is built from the resolved name rather than from MainActivity directly, so
        // the test starts whatever the manifest names.
        Class<? extends Activity> launched =
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launched, launcher).setup().get();
        main.findViewById(R.id.button_ram).performClick();

        // Robolectric only records the started intent; RamActivity itself is not built.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RamActivity.class.getName(), next.getComponent().getClassName());
    }
}
