/*
 * Shows one group call thread, looked up from GroupCallsLogs by the index and creation timestamp
 * passed in the extras. It fills the avatar, caller name, group name, a "processed" switch, a
 * call-back button and a list of occurrences. Toggling the switch disables it and calls
 * detail.setThreadProcessed. The EventThreadProcessedStatus event that follows enables the switch
 * again; on failure it first flips the switch back, with revertingSwitch set so the listener does
 * not send that change a second time.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.OpenNumber;
import com.galvevik.vera.core.models.groupcalls.GroupCallsDetail;
import com.galvevik.vera.core.models.groupcalls.GroupCallsLogs;
import com.galvevik.vera.ui.adapters.GroupCallLogsDetailAdapter;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Ui;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GroupCallLogsDetailActivity extends BaseActivity{

    private static final String ANONYMOUS = "anonymous";

    /**
     * True only while the failure handler flips the switch back, so the change listener ignores
     * that programmatic toggle.
     */
    private boolean revertingSwitch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_call_logs_detail);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.group_call_logs_detail_activity_title);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras fall back to "0" and -1. If the lookup returns null, a popup is shown
            // and the screen stays unfilled. With no extras at all, nothing is filled and no popup
            // appears.
            String creationTimeStamp = extras.getString("creationTimeStamp", "0");
            int index = extras.getInt("index", -1);
            GroupCallsDetail detail = GroupCallsLogs.getDetailCallsHistory(index, creationTimeStamp);
            if(detail == null) {
                ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
                return;
            }
            // Clears any pending Glide load on the avatar before a new image or the placeholder is
            // set.
            Glide.with( this ).clear ((ImageView) findViewById(R.id.avatar) );
            if (detail.remoteUrlPhoto != null)
            {
                Ui.setImageView(this, (ImageView) findViewById(R.id.avatar), detail.remoteUrlPhoto);
                Ui.setBlurImageView(this, (ImageView) findViewById(R.id.blur_background), detail.remoteUrlPhoto);
            }
            else
                ((ImageView) findViewById(R.id.avatar)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.profile_placeholder, getTheme()));

            // A caller counts as anonymous if either the E.164 number or the plain number equals
            // "anonymous", ignoring case.
            boolean isAnonymous = ANONYMOUS.equalsIgnoreCase(detail.remoteNumberE164) || ANONYMOUS.equalsIgnoreCase(detail.remoteNumber);
            if (isAnonymous) {
                ((TextView) findViewById(R.id.remote_displayName)).setText(getResources().getString(R.string.anonymous));
            } else {
                String displayName;
                // For external numbers, the label is shown only when it is non-empty and not
                // itself phone-shaped, which avoids a name like "+number +number". The E.164
                // number is then always appended.
                if("EXTERNAL_NUMBER".equals(detail.remoteType)) {
                    displayName = (!TextUtils.isEmpty(detail.remoteLabel) && !Patterns.PHONE.matcher(detail.remoteLabel).matches())?detail.remoteLabel + " ":"";
                    displayName += detail.remoteNumberE164;
                } else {
                    // Other callers show the label and the plain number, each left out when empty.
                    displayName = (TextUtils.isEmpty(detail.remoteLabel)) ? "" : (detail.remoteLabel + " ");
                    displayName = displayName + (TextUtils.isEmpty(detail.remoteNumber) ? "" : detail.remoteNumber);
                }

                ((TextView) findViewById(R.id.remote_displayName)).setText(displayName);
            }

            // Joined the same way as the caller name; the result ends with a space when only the
            // label is present.
            String groupName = (TextUtils.isEmpty(detail.groupLabel))?"": (detail.groupLabel + " ");
            groupName = groupName + (TextUtils.isEmpty(detail.groupAddressNumber)?"": detail.groupAddressNumber);
            ((TextView) findViewById(R.id.group_name)).setText(groupName);

            short status = detail.getThreadStatus();
            // thread status 3: in progress, 1: processed
            if (status == 3) {
                findViewById(R.id.switch_thread_processed).setEnabled(false);
                ((SwitchCompat) findViewById(R.id.switch_thread_processed)).setChecked(false);
                ((SwitchCompat) findViewById(R.id.switch_thread_processed)).setTextColor(ContextCompat.getColor(this, R.color.yellow));
                ((SwitchCompat) findViewById(R.id.switch_thread_processed)).setText(getString(R.string.group_call_logs_threadstate_in_progress));
                findViewById(R.id.call_button).setVisibility(View.INVISIBLE);
            } else {
                ((SwitchCompat) findViewById(R.id.switch_thread_processed)).setChecked(1 == status);
                ((SwitchCompat) findViewById(R.id.switch_thread_processed)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (revertingSwitch) {
                            return;
                        }
                        // The switch stays disabled until onMessageEvent receives the status
                        // result, so a second toggle cannot be sent while one is pending.
                        findViewById(R.id.switch_thread_processed).setEnabled(false);
                        detail.setThreadProcessed(isChecked);
                    }
                });

                findViewById(R.id.switch_thread_processed).setVisibility(View.VISIBLE);

                // An anonymous caller cannot be called back, so the button is hidden instead.
                if (isAnonymous) {
                    findViewById(R.id.call_button).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.call_button).setOnClickListener(view -> {
                        OpenNumber.fetchCallAsGroup(view.getContext(), detail);
                        Ui.blockButtonInputTemporarily(view);
                    });
                        findViewById(R.id.call_button).setVisibility(View.VISIBLE);
                }
            }

            RecyclerView recyclerView = findViewById(R.id.group_call_logs_list);
            LinearLayoutManager layout = new LinearLayoutManager(this);
            layout.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(layout);
            // Arrays.asList gives a fixed-size list backed by the occurrences array; the adapter
            // receives it as a raw List.
            List ocurrences = Arrays.asList(detail.ocurrences);

            GroupCallLogsDetailAdapter arrayAdapter = new GroupCallLogsDetailAdapter(ocurrences);
            recyclerView.setAdapter(arrayAdapter);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GroupCallsDetail.EventThreadProcessedStatus e) {
        // On failure the switch is flipped back to its previous state. In both cases it is enabled
        // again, which undoes the disable done in the change listener.
        if (!e.isSuccess) {
            boolean isChecked = ((SwitchCompat) findViewById(R.id.switch_thread_processed)).isChecked();
            revertingSwitch = true;
            ((SwitchCompat) findViewById(R.id.switch_thread_processed)).setChecked(!isChecked);
            revertingSwitch = false;
            ErrorManager.showPopup(this, R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
        }
        findViewById(R.id.switch_thread_processed).setEnabled(true);
    }

}
