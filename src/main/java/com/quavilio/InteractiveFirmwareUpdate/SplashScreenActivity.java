package com.quavilio.InteractiveFirmwareUpdate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * SplashScreenActivity to not let the user with a black screen until the MainActivity finishes loading
 */
public class SplashScreenActivity extends Activity {
    //------------------------------------------PRIVATE VARIABLES--------------------#.
    private static final int DURATION = 100;

    /**
     * Starts MainActivity straight away with this layout shown, so the user does not see a black
     * screen while it loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        Intent intent = new Intent(this, MainActivity.class);
        // No transition animation, so the switch from the splash layout looks seamless.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }


    /**
     * Back is swallowed here; this activity finishes once it has started MainActivity.
     */
    @Override
    public void onBackPressed() {
        //Do nothing so that the user don't go back to the SplashScreen
    }

}
