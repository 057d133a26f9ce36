/*
 * Shows a static page explaining why each permission is requested. Every description is formatted
 * with the application name, and the Bluetooth section is filled in and shown only on Android 12
 * (API S) and above. It extends AppCompatActivity directly, so it gets none of BaseActivity's
 * theme, EventBus or boot-permission handling.
 */
package com.galvevik.vera.ui.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvevik.vera.R;

public class ActivityRationale  extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rational);
        // The version text is a fixed literal passed as the second format argument, after the
        // application name.
        String version = String.format(getString(R.string.version),getString(R.string.application_name), "1.0.161002 (#123066 20220926-145332 M0 stable-b3f111dc)-R" );
        String boot = String.format(getString(R.string.modal_boot_permissions_text),getString(R.string.application_name));
        String contact = String.format(getString(R.string.modal_contacts_permissions_text),getString(R.string.application_name));
        String calendar = String.format(getString(R.string.modal_calendar_permissions_text),getString(R.string.application_name));
        String media = String.format(getString(R.string.modal_media_permissions_text),getString(R.string.application_name));
        ((TextView)findViewById(R.id.version)).setText(version);
        ((TextView)findViewById(R.id.modal_boot_permissions_description)).setText(boot);
        ((TextView)findViewById(R.id.modal_contacts_permissions_description)).setText(contact);
        ((TextView)findViewById(R.id.modal_calendar_permissions_description)).setText(calendar);
        ((TextView)findViewById(R.id.modal_media_permissions_description)).setText(media);

        // Below API S, the Bluetooth title and description keep whatever visibility the layout
        // gives them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            String bluetooth = String.format(getString(R.string.modal_bluetooth_permissions_text),getString(R.string.application_name));
            ((TextView)findViewById(R.id.modal_bluetooth_permissions_description)).setText(bluetooth);
            findViewById(R.id.bluetooth_permissions_title).setVisibility(View.VISIBLE);
            findViewById(R.id.modal_bluetooth_permissions_description).setVisibility(View.VISIBLE);
        }
    }
}
