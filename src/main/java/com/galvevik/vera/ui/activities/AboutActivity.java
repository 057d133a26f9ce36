/*
 * Shows the app name with its version, and opens a survey after repeated taps on the logo; onStart
 * resets the tap counter so taps from earlier visits are not counted.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.DeviceProperties;
import com.galvevik.vera.utils.GarralinHandler;
import com.galvevik.vera.utils.Ui;

public class AboutActivity extends BaseActivity {

    private static final int FORCE_CLICK_DIAPLAY_QUALORO = 5;
    /**
     * Number of logo taps since the last trigger or the last onStart.
     */
    private volatile int clickGarralin = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.settings_about_activity_title);
        ((TextView) findViewById(R.id.version)).setText(String.format(getString(R.string.version),
                getString(R.string.application_name), DeviceProperties.getApplicationVersion(this)));
        final View logo = findViewById(R.id.menuLogo);
        logo.setOnClickListener(v -> {
            clickGarralin++;
            // With the threshold at 5, the fifth tap calls GarralinHandler.showSurvey(true) and
            // resets the count, so taps 10, 15 and so on trigger it again.
            if (clickGarralin >= FORCE_CLICK_DIAPLAY_QUALORO) {
                clickGarralin = 0;
                GarralinHandler.showSurvey(true);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        clickGarralin = 0;
    }
}
