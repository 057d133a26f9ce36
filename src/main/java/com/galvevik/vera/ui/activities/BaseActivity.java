/*
 * Common parent of the app's screens. onCreate applies the current theme before super.onCreate;
 * onStart and onStop register and unregister with EventBus so error messages, authentication
 * exceptions and authentication states reach the screen on the main thread while it is visible;
 * onResume checks the boot permission. The showDialog flag is shared by permission-result
 * handling, the denied dialog and the boot check, so the boot dialog is held back while a denial
 * is pending.
 */
package com.galvevik.vera.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Authentication;
import com.galvevik.vera.core.domain.Permission;
import com.galvevik.vera.core.rest.AuthenticationException;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.PermissionsDialogs;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set when a permission other than BLUETOOTH_CONNECT is denied and cleared by either button of
     * the denied dialog; while it is true, new permission results and the boot dialog are skipped.
     */
    private boolean showDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that views inflated later use it; a
        // failure keeps the default theme and is only logged.
        try {
            setTheme(Ui.getCurrentThemeId(this));
        } catch (Exception e){
            Logger.w("Error : "+e.getLocalizedMessage());
        }

        super.onCreate(savedInstanceState);
        Logger.in(this.getLocalClassName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // LoginActivity skips registration, so it receives none of the event handlers below.
        if (!(this instanceof LoginActivity)) {
            Logger.d( "Register EventBUs "+this );
            EventBus.getDefault().register(this);
        }

    }

    /**
     * Permission check result, start processing
     *
     * @param requestCode  Request code
     * @param permissions  PERMISSION access
     * @param grantResults Grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != Permission.PERMISSIONS_REQUEST) {
            Logger.w("Invalid permission request! this should never happens.");
            return;
        }
        if(showDialog){
            return;
        }
        // Stops at the first denied permission that is not BLUETOOTH_CONNECT. Example: [CAMERA,
        // BLUETOOTH_CONNECT] with results [granted, denied] leaves showDialog false, so no dialog
        // appears.
        for (int a = 0, cnt = permissions.length; a < cnt; a++) {
            if (grantResults[a] == PackageManager.PERMISSION_DENIED) {
                if(!permissions[a].equals("android.permission.BLUETOOTH_CONNECT")){
                    showDialog = true;
                    Permission.logAnalytics(this,permissions[a]);
                    break;
                }
            }
        }

        // On the Contacts and History screens the flag is set but no dialog is shown here, so the
        // flag stays true and keeps holding back later results and the boot dialog.
        final boolean onContact = this instanceof ContactsActivity;
        final boolean onHistory = this instanceof HistoryActivity;

        if (showDialog && !onContact && !onHistory) {
            permissionDeniedDialog().show();
        }
    }

    /**
     * Built new on each call and not cancelable, so the user must pick a button, and each button
     * clears showDialog. The positive button opens this app's page in system settings through a
     * "package" URI; the negative button finishes the screen.
     */
    public AlertDialog permissionDeniedDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        builder.setPositiveButton(getResources().getString(R.string.permission_critical_ok), (dialog, which) -> {
                    showDialog = false;
                    Intent intent =new Intent (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                    dialog.dismiss();
                });
        builder.setNegativeButton(getResources().getString(R.string.permission_critical_cancel), (dialog, which) -> {
                    showDialog = false;
                    finish();
                });
        builder.setCancelable(false);
        builder.setMessage(R.string.permission_critical_text);
        return builder.create();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the settings page checks the permission again.
        verifyBootPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses whatever ErrorManager is showing so it does not outlive the visible screen.
        ErrorManager.dismiss();
    }

    private void verifyBootPermissions(){
        if(!Permission.checkBootPermission(this)){
            if(!showDialog){
                PermissionsDialogs.permissionBootDialog(this).show();
            }
        }
    }

    /**
     * Go to login screen, when session expired.
     */
    protected void forceToDisplayLogin(){
        // Nothing happens when already on login; otherwise this screen finishes before the login
        // screen opens.
        if (this instanceof LoginActivity) {
            Logger.i( "Received (and ignoring) a back to Login. Already on it!)");
        } else {
            finish();
            Logger.i( " Force DisplayLogin " + this.getClass());
            Ui.showLoginActivity(this);
        }
    }

    /**
     * Sticky: a message posted before this screen registers is delivered as soon as it does.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ErrorManager.Message message) {
        ErrorManager.displayError(this, message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AuthenticationException e) {
        Logger.d( "RCV authentication exception");
        handleLogout(e);
    }

    private void handleLogout(AuthenticationException e) {
        String reason = e.getMessage();
        Logger.in( "HandleLogout " + reason);
        App app = (App) getApplication();
        app.getAuthentication().logout();
        forceToDisplayLogin();
        // The popup is shown one second later, using the application context because this screen
        // has already finished; reason code 495 swaps the exception text for the SSL certificate
        // mismatch string.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            String message = e.getMessage();
            if (e.getReasonCode() == 495) {
                message = getApplicationContext().getString(R.string.error_ssl_certificate_mismatch);
            }
                ErrorManager.showPopup(getApplicationContext(), R.string.toast_logged_out, message, ErrorManager.ErrorLevel.INFO);
        }, 1000);

    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Authentication.State state) {
        if (state == null) {
            Logger.i( "RCV auuthentication state null.");
        } else {
            Logger.d( "RCV authentication.state" + state.getState());
        }

        // A null state is only logged; only STATE_LOGGED_OFF sends the user to the login screen.
        if (null != state && Authentication.State.STATE_LOGGED_OFF == state.getState()) {
            Logger.i( "User logged off. display login ");
            forceToDisplayLogin();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Up/Home acts like Back, and the result from super is still returned.
        if (itemId == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
