package com.quavilio.InteractiveFirmwareUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** README's start command: the app in its host, Robolectric, from its launcher; prints the screen shown. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity main = AppTest.launch();
        System.out.println("Started " + main.getClass().getSimpleName() + ", showing: " + AppTest.screen(main));
    }
}
