/*
 * Builds the modal dialogs that explain a permission before it is requested, with one static
 * factory each for boot, contacts, calendar and Bluetooth permissions. Each factory inflates its
 * own layout and fills the description by formatting a string resource with the application name.
 * It then wires the buttons to the matching Permission request call. The dialogs are returned
 * unshown, so the caller decides when to call show(), and none of them can be cancelled, so only a
 * button closes one.
 */
package com.galvevik.vera.utils;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.Permission;

public class PermissionsDialogs {

    /**
     * Boot dialog: on API level 31 and above, the layout's Bluetooth paragraph is also filled and
     * made visible; below that level the paragraph keeps the visibility the layout gives it.
     */
    public static AlertDialog permissionBootDialog(Activity activity) {

        // Inflated with a null parent because AlertDialog attaches the view itself through
        // setView.
        View phoneStatePermissionLayout = LayoutInflater.from(activity).inflate(R.layout.modal_boot_permissions, null);
        // The text resource receives the application name as its format argument, and
        // String.format uses the default locale.
        String descr = String.format(activity.getString(R.string.modal_boot_permissions_text), activity.getString(R.string.application_name));

        ((TextView) phoneStatePermissionLayout.findViewById(R.id.modal_boot_permissions_description)).setText(descr);

        // API level 31 is Android 12.
        if (Build.VERSION.SDK_INT >= 31) {
            String descrBLE = String.format(activity.getString(R.string.modal_bluetooth_permissions_text), activity.getString(R.string.application_name));

            ((TextView) phoneStatePermissionLayout.findViewById(R.id.modal_bluetooth_permissions_description)).setText(descrBLE);
            phoneStatePermissionLayout.findViewById(R.id.modal_bluetooth_permissions_description).setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialogBuilder.setView(phoneStatePermissionLayout);
        // Confirming requests the boot permissions before dismissing the dialog.
        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.modal_permission_ok), (dialog, which) -> {
            Permission.requestBootPermissions(activity);
            dialog.dismiss();
        });

        // Declining finishes the host activity instead of requesting anything.
        dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.modal_permission_cancel), (dialog, which) -> activity.finish());

        // With cancelable false, neither back presses nor touches outside the dialog close it, so
        // the user must press one of the two buttons.
        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }
    /**
     * Contacts dialog: unlike the boot dialog, both buttons call requestContactsPermissions and
     * then dismiss, so the system request follows whichever button is pressed.
     */
    public static AlertDialog permissionContactsDialog(Activity activity) {

        View contactStatePermissionLayout = LayoutInflater.from(activity).inflate(R.layout.modal_contacts_permissions, null);
        String descr = String.format(activity.getString(R.string.modal_contacts_permissions_text), activity.getString(R.string.application_name));

        ((TextView) contactStatePermissionLayout.findViewById(R.id.modal_contacts_permissions_description)).setText(descr);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialogBuilder.setView(contactStatePermissionLayout);
        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.modal_permission_ok), (dialog, which) -> {
            Permission.requestContactsPermissions(activity);
            dialog.dismiss();
        });
        // The negative label comes from the generic R.string.cancel, not from
        // modal_permission_cancel as in the boot dialog.
        dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, which) -> {
            Permission.requestContactsPermissions(activity);
            dialog.dismiss();
        });

        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    /**
     * Calendar dialog following the contacts pattern: both buttons call
     * requestCalendarReadPermissions before dismissing.
     */
    public static AlertDialog permissionCalendarDialog(Activity activity) {

        View calendarPermissionLayout = LayoutInflater.from(activity).inflate(R.layout.modal_calendar_permissions, null);
        String descr = String.format(activity.getString(R.string.modal_calendar_permissions_text), activity.getString(R.string.application_name));

        ((TextView) calendarPermissionLayout.findViewById(R.id.modal_calendar_permissions_description)).setText(descr);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialogBuilder.setView(calendarPermissionLayout);
        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.modal_permission_ok), (dialog, which) -> {
            Permission.requestCalendarReadPermissions(activity);
            dialog.dismiss();
        });
        dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, which) -> {
            Permission.requestCalendarReadPermissions(activity);
            dialog.dismiss();
        });

        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }

    /**
     * Bluetooth dialog with its own layout; it fills a description id of the same name as the one
     * the boot dialog fills on API 31, but here the id is looked up in modal_bluetooth_permissions
     * and filled at every API level.
     */
    public static AlertDialog permissionBluetoothDialog(Activity activity) {

        View bluetoothPermissionLayout = LayoutInflater.from(activity).inflate(R.layout.modal_bluetooth_permissions, null);
        String descr = String.format(activity.getString(R.string.modal_bluetooth_permissions_text), activity.getString(R.string.application_name));

        ((TextView) bluetoothPermissionLayout.findViewById(R.id.modal_bluetooth_permissions_description)).setText(descr);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        dialogBuilder.setView(bluetoothPermissionLayout);
        dialogBuilder.setPositiveButton(activity.getResources().getString(R.string.modal_permission_ok), (dialog, which) -> {
            Permission.requestBluetoothPermissions(activity);
            dialog.dismiss();
        });

        // As in the contacts and calendar dialogs, the cancel button also issues the permission
        // request.
        dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.cancel), (dialog, which) -> {
            Permission.requestBluetoothPermissions(activity);
            dialog.dismiss();
        });
        dialogBuilder.setCancelable(false);
        return dialogBuilder.create();
    }
}
