/*
 * Checks two Kotlin top-level helpers under Robolectric: the app name comes from the application
 * label, and setupLightStatusBar sets or clears only the light-status-bar flag of a view.
 */
package com.github.javiersantos.piracychecker.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilsTest {

    @Test
    public void appNameComesFromTheLabel_andOnlyTheLightStatusBarFlagChanges() {
        assertEquals("Security", ActivityUtilsKt.getAppName(RuntimeEnvironment.getApplication()));
        View v = new View(RuntimeEnvironment.getApplication());
        // The fullscreen flag set first must survive both calls, which shows the light bit is ORed
        // in and masked out rather than the flags being replaced.
        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ActivityUtilsKt.setupLightStatusBar(v, true);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, v.getSystemUiVisibility());
        ActivityUtilsKt.setupLightStatusBar(v, false);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, v.getSystemUiVisibility());
    }
}
