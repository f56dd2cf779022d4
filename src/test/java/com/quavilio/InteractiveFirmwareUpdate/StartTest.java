/*
 * Checks that launching from the launcher finishes AppTest's splash activity, ends on
 * MainActivity's scanner list and leaves the default night mode at MODE_NIGHT_NO.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launcherStartsMainActivityWithTheScannerList() {
        MainActivity main = launch();
        assertEquals("scanner list", screen(main));
        assertTrue(splash.isFinishing());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
