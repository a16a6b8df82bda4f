/*
 * Shows two switches bound to boolean entries in the "Settings" preferences and stores the user's
 * changes. Each switch loads its stored value when the screen opens. Toggling only stages the new
 * value in a shared editor and sets changed. saveSettings commits the staged values, and it runs
 * on back navigation, including the toolbar's home arrow, and in onPause. When anything changed,
 * back navigation also sets the result RESULT_CANCELED before closing.
 */
package ar.jallanor.parquimetrosbahiablanca;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;

public class SettingsActivity extends AppCompatActivity {

    /**
     * These strings serve both as preference keys and as the resource names of the switch views
     * that onCreate looks up.
     */
    private String parkingSwitchId = "switch_estacionar";
    private String nearbySwitchId = "switch_cercanos";

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    boolean changed = false;

    private void bindSwitch(final String key, final SwitchCompat bSwitch) {

        // checked by default
        if (preferences.getBoolean(key, true)) {
            bSwitch.setChecked(true);
        } else {
            bSwitch.setChecked(false);
        }

        bSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Both branches store b and mark a change. Toggling a switch off and back on
                // therefore still counts as changed and gets committed.
                if (b) {
                    editor.putBoolean(key, b);
                    changed = true;
                } else {
                    editor.putBoolean(key, b);
                    changed = true;
                }
            }
        });

    }

    private void saveSettings() {
        if (changed) {
            // commit writes synchronously. The editor stays usable for later toggles, and changed
            // is never reset, so each later save commits again.
            editor.commit();
        }
    }

    @Override
    public void onBackPressed() {

        saveSettings();

        if (changed) {
            setResult(RESULT_CANCELED);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left_white_24dp);

        // Must run before bindSwitch, which reads preferences and whose listener writes through
        // editor.
        preferences = getSharedPreferences("Settings",MODE_PRIVATE);
        editor = preferences.edit();

        // switch cercanos
        SwitchCompat bSwitchN = findViewById(getResources().getIdentifier(nearbySwitchId, "id", getPackageName()));
        bindSwitch(nearbySwitchId, bSwitchN);

        // switch estacionamiento
        SwitchCompat bSwitchLib = findViewById(getResources().getIdentifier(parkingSwitchId, "id", getPackageName()));
        bindSwitch(parkingSwitchId, bSwitchLib);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){

        saveSettings();

        super.onPause();
    }
}
