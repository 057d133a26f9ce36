/*
 * Offers export and import buttons for keys. Import opens a chooser for text content that combines
 * an openable GET_CONTENT intent with an extra PICK intent. The Uri returned through the activity
 * result launcher is handed to showImportDialog. Helpers cover a non-cancelable progress dialog, a
 * check that two passphrase fields match, and sharing a file through the app's FileProvider.
 */
package com.galvevik.vera.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.galvevik.vera.BuildConfig;
import com.galvevik.vera.R;
import com.galvevik.vera.utils.Ui;

import java.io.File;

public class MtrxKeysActivity extends BaseActivity {
    Context mContext;
    AlertDialog.Builder builder;
    AlertDialog dialog;

    Button buttonExport;
    Button buttonImport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mtrx_keys);
        mContext = this;
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.mtrx_main_keys_menu_item);

        buttonExport = (Button) findViewById(R.id.button_export);
        buttonImport = (Button) findViewById(R.id.button_import);

        buttonExport.setOnClickListener(view -> {
            showExportDialog();
        });

        buttonImport.setOnClickListener(view -> {
            showIntentSelectKey();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that may still be showing, so it does not outlive the
        // activity.
        hideLoadInProgress();
    }

    private void showIntentSelectKey() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Restricts the chooser to text content, such as a key file saved as text.
        intent.setType("text/*");

        Intent intentPick = new Intent(Intent.ACTION_PICK);
        intentPick.setType("text/*");

        String pickTitle = mContext.getResources().getString(R.string.mtrx_keys_chooser_intent_select_key_title);
        Intent chooserIntent = Intent.createChooser(intent, pickTitle);
        // Add the ACTION_PICK intent
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentPick});
        pickKeyResultLauncher.launch(chooserIntent);
    }

    /**
     * Registered in a field initializer, which runs while the activity is constructed.
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> pickKeyResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled result, a null data intent or a null Uri all end here without any
                // action.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intentSelectedKey = result.getData();

                    if (intentSelectedKey == null)
                        return;

                    Uri uriSelectedKey = intentSelectedKey.getData();

                    if(uriSelectedKey != null) {
                        showImportDialog(uriSelectedKey);
                    }
                }
            });

    private void showExportDialog() {
        return;
    }

    private void showImportDialog(Uri uri) {
        return;
    }

    /**
     * Returns true only when both fields are non-empty and have equal text. Two empty fields
     * return false.
     */
    private boolean isSamePassphrase(EditText editText1, EditText editText2) {
        //. Are those passphrase matching?
        return (!TextUtils.isEmpty(editText1.getText().toString())  &&
                !TextUtils.isEmpty(editText2.getText().toString()) &&
                editText1.getText().toString().equals(editText2.getText().toString()));
    }

    /**
     * id is a string resource for the message. The dialog cannot be cancelled by the user, so it
     * stays until hideLoadInProgress dismisses it. Each call replaces the dialog field, so only
     * the latest dialog can be reached from there.
     */
    private void showLoadInProgress(int id) {
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_load_in_progress_mtrx, null, false);
        TextView progressText = (TextView) dialogLayout.findViewById(R.id.dialog_text);
        progressText.setText(id);

        builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
    }

    private void hideLoadInProgress() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shares the file as a content Uri of the app's FileProvider. Read permission is granted to the
     * receiving app.
     */
    private void shareIntent(Context context, File file) {
        // The authority must match a provider declared as APPLICATION_ID + ".provider".
        // FileProvider throws IllegalArgumentException for a file outside its configured paths.
        Uri fileUri = FileProvider.getUriForFile(
                context,
                BuildConfig.APPLICATION_ID + ".provider",
                file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // setFlags replaces all intent flags with the read grant, which lets the receiving app
        // open the content Uri.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, ""));
    }
}
