package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.utils.Ui;

/**
 * The softphone settings, reached from the settings row shown when both the softphone and GSM
 * are allowed. The first commit shows nothing of this screen; it holds the two softphone
 * preferences that Settings can change: secure (end-to-end encrypted) calls over 4G and over
 * Wi-Fi, offered when the profile allows secure calls. Its views are built here, as it has no
 * layout.
 */
public class SettingsSoftphoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.toolbar_subpage, root, true);
        setContentView(root);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        ((TextView) findViewById(R.id.toolbar_title)).setText("Softphone");

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = Ui.dpToPx(this, 16);
        content.setPadding(padding, padding, padding, padding);
        root.addView(content);

        UserProfile profile = UserProfile.getCurrent();
        if (profile == null || !profile.isSoftphoneSecureAllowed) {
            TextView none = new TextView(this);
            none.setText("No softphone setting to change.");
            content.addView(none);
            return;
        }

        SwitchCompat secure4G = new SwitchCompat(this);
        secure4G.setId(View.generateViewId());
        secure4G.setText("Secure calls over 4G");
        secure4G.setChecked(Settings.isPreferredSecureCallsOn4G(this));
        secure4G.setOnCheckedChangeListener((button, checked) -> Settings.setPreferredSecureCallsOn4G(getApplicationContext(), checked));
        content.addView(secure4G);

        SwitchCompat secureWifi = new SwitchCompat(this);
        secureWifi.setId(View.generateViewId());
        secureWifi.setText("Secure calls over Wi-Fi");
        secureWifi.setChecked(Settings.isPreferredSecureCallsOnWifi(this));
        secureWifi.setOnCheckedChangeListener((button, checked) -> Settings.setPreferredSecureCallsOnWifi(getApplicationContext(), checked));
        content.addView(secureWifi);
    }
}
