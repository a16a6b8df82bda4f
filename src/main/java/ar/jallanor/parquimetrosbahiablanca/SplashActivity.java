/*
 * Sends the launch to the map screen if the "Settings" preferences record the tutorial as viewed,
 * or to the tutorial otherwise.
 */
package ar.jallanor.parquimetrosbahiablanca;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("Settings", MODE_PRIVATE);

        // First startup handling
        Intent initActivity;
        if (preferences.getBoolean("tutorialViewed", false)) {
            initActivity = new Intent(this, MapsActivity.class);
        } else {
            initActivity = new Intent(this, TutorialActivity.class);
        }

        // Launch
        startActivity(initActivity);
        // Finishing removes this screen from the back stack, so back from the next screen does not
        // return here.
        finish();

    }
}
