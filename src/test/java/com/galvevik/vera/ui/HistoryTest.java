/*
 * Tests the history screens on a tall display, so each list binds its rows and
 * findViewHolderForAdapterPosition finds a holder for each position. history() logs in, gives the
 * home window focus, opens the history from the bottom bar and selects a tab. rows() then finds
 * that tab's fragment list and waits for the expected count, with the last row bound. The tests
 * check the call statuses, calling back, voicemail playback, a download retry, deletion in edit
 * mode, and the group call logs with a thread's detail. Each test starts logged off with a fresh
 * server, and the softphone is stopped after each one.
 */
package com.galvevik.vera.ui;

import static com.galvevik.vera.ui.LoginScreensTest.assertOpens;
import static com.galvevik.vera.ui.LoginScreensTest.homeOfAlice;
import static com.galvevik.vera.ui.LoginScreensTest.nextStarted;
import static com.galvevik.vera.ui.LoginScreensTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.AppTest;
import com.galvevik.vera.R;
import com.galvevik.vera.TestServer;
import com.galvevik.vera.core.domain.calls.CallState;
import com.galvevik.vera.core.domain.calls.SoftphoneWrapper;
import com.galvevik.vera.core.models.CallLog;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.UserProfile;
import com.galvevik.vera.core.models.voicemail.VoicemailDetail;
import com.galvevik.vera.core.rest.RestKeepAlive;
import com.galvevik.vera.ui.activities.CallLogsActivity;
import com.galvevik.vera.ui.activities.GroupCallControlActivity;
import com.galvevik.vera.ui.activities.GroupCallLogsActivity;
import com.galvevik.vera.ui.activities.GroupCallLogsDetailActivity;
import com.galvevik.vera.ui.activities.HistoryActivity;
import com.galvevik.vera.ui.activities.MainActivity;
import com.galvevik.vera.ui.adapters.BaseHistoryRecyclerViewAdapter;
import com.galvevik.vera.ui.fragments.CallLogsFragment;
import com.galvevik.vera.ui.fragments.GroupCallLogsFragment;
import com.galvevik.vera.ui.fragments.VoiceMailsFragment;
import com.galvevik.vera.utils.FileUtils;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The history as alice reaches it from the home screen: her calls, the call back, the voicemails, the
 * edit mode that deletes calls, and the group call logs of her groups. Data from the REST stand-in's data file.
 * A tall screen shows every row of the lists at once.
 */
@Config(qualifiers = "h1600dp")
public class HistoryTest extends AppTest {

    @Before
    public void loggedOff() {
        // Deletions and the 50 added calls change the counts, so each test starts from the data
        // file's calls on a fresh server.
        TestServer.fresh();
        logOff();
    }

    @After
    public void stopPhone() {
        // The call-back test places a call through the softphone. Stopping it after every test
        // keeps a call from reaching the next one.
        SoftphoneWrapper.stopPhone();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertOpens(screen, intent);
        // setup() creates, starts and resumes the activity, so its views exist when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The history from the bottom bar of the home screen, on the given tab. */
    private static HistoryActivity history(int tab) {
        MainActivity home = homeOfAlice();
        // The bottom bar sets its targets only when the window gets the focus, so focus is
        // dispatched before the calls entry is pressed.
        home.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        press(home, R.id.layout_calls);
        HistoryActivity history = open(HistoryActivity.class, nextStarted(home));
        ((TabLayout) history.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        return history;
    }

    /** The list of the (first) page of that kind once it shows count rows (any, for -1). */
    private static RecyclerView rows(Activity activity, Class<? extends Fragment> page, int count) {
        // This is a one-element array because the lambda cannot assign a local variable. It keeps
        // the list that was found for the return.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(page.getSimpleName() + " rows", () -> {
            // Fragments are searched on each poll because the page's fragment and its view may not
            // exist yet. The first instance with a view is taken.
            for (Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (page.isInstance(f) && f.getView() != null) {
                    list[0] = f.getView().findViewById(R.id.history_list);
                    break;
                }
            }
            if (list[0] == null || list[0].getAdapter() == null) {
                return false;
            }
            int n = list[0].getAdapter().getItemCount();
            // Traced: count 3 needs n == 3 and a bound holder at position 2. A count of -1 accepts
            // any n > 0, and a count of 0 needs n == 0 with no holder check, since there is no
            // position -1.
            return (count < 0 ? n > 0 : n == count) && (n == 0 || list[0].findViewHolderForAdapterPosition(n - 1) != null);
        });
        return list[0];
    }

    private static View row(RecyclerView list, int position) {
        // This throws a NullPointerException if the position is not bound. rows() waits for the
        // last position, and the tall screen is what lets the earlier ones bind too.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> items(RecyclerView list) {
        // The cast to T is unchecked, so a wrong T fails only where an item is used, with a
        // ClassCastException.
        return ((BaseHistoryRecyclerViewAdapter<?, ?>) list.getAdapter()).getItems().stream().map(i -> (T) i).toList();
    }

    @Test
    public void theHistoryShowsTheCallsWithTheMissedOneMarked() {
        HistoryActivity history = history(HistoryActivity.CALL_INDEX);
        RecyclerView list = rows(history, CallLogsFragment.class, 3);

        Map<String, String> status = new HashMap<>();
        List<CallLog> calls = items(list);
        for (int i = 0; i < calls.size(); i++) {
            // Keying the status by remote number makes this check independent of row order. The
            // checks on row 0 below still expect the missed call to come first.
            status.put(calls.get(i).remoteNumber, text(row(list, i), R.id.call_status));
        }
        assertEquals(Map.of("+4790001002", "Missed call", "+4791234567", "Outgoing call", "+4755512345", "Incoming call"), status);
        View missed = row(list, 0);
        // The missed call is marked by red status text and the no-answer cause.
        assertEquals(ContextCompat.getColor(history, R.color.red), ((TextView) missed.findViewById(R.id.call_status)).getCurrentTextColor());
        assertEquals(history.getString(R.string.history_missedcall_cause_no_answer), text(missed, R.id.missedAdditionalInfo));
    }

    @Test
    public void callingBackFromARowStartsTheCall() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The active network gets a Wi-Fi transport, so the app sees Wi-Fi when it places the
        // call. The call state is reset so the count of one below is only this call.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        CallState.initialize().reset();

        HistoryActivity history = history(HistoryActivity.CALL_INDEX);
        RecyclerView list = rows(history, CallLogsFragment.class, 3);
        // Row 1 holds the outgoing call to +4791234567, the number the placed call must show.
        row(list, 1).findViewById(R.id.call_button).performClick();

        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes each intent, so on repeated polls any other started
        // activity is skipped until the call screen's intent turns up.
        waitFor("call screen", () -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                && GroupCallControlActivity.class.getName().equals(started[0].getComponent().getClassName()));
        waitFor("call placed", () -> CallState.initialize().getCalls().size() == 1);
        assertEquals("+4791234567", CallState.initialize().getCalls().get(0).displayedNumber);
    }

    @Test
    public void aVoicemailPlaysAndIsThenMarkedRead() {
        HistoryActivity history = history(HistoryActivity.VOICEMAILS_INDEX);
        RecyclerView list = rows(history, VoiceMailsFragment.class, 2);
        // The unread voicemail is expected at position 0 of the two.
        VoicemailDetail unread = (VoicemailDetail) items(list).get(0);
        assertFalse(unread.read);
        assertEquals("+4790001003", unread.remoteNumber);
        File audio = new File(FileUtils.getLocalFilePath(app()), unread.msgid + ".mp3");
        // Robolectric is given the media length for the file path the app will play. It is
        // durationSecond * 1000 milliseconds, so 20 s gives 20000 ms, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(audio)),
                new ShadowMediaPlayer.MediaInfo(unread.durationSecond * 1000, 0));

        View row = row(list, 0);
        // The click shows the row's details, which hold the play checkbox and the seek bar.
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.details_layout).getVisibility());
        CheckBox play = row.findViewById(R.id.play_button);
        play.performClick();

        SeekBar seekBar = row.findViewById(R.id.seek_bar);
        waitFor("playing", () -> seekBar.getProgress() > 0);
        // By the time progress is positive the audio file must exist with content, which shows it
        // was downloaded to the app's local file path.
        assertTrue(audio.length() > 0);
        // The play checkbox unchecks itself when playback reaches the end.
        waitFor("played to the end", () -> !play.isChecked());
        waitFor("marked read", () -> {
            // The sticky Log event carries the unread voicemail count. Zero means that the playing
            // marked the one unread message as read.
            Log log = EventBus.getDefault().getStickyEvent(Log.class);
            return log != null && log.unreadVoiceMails == 0;
        });
        assertEquals(ContextCompat.getColor(history, R.color.history_item_base_color),
                ((ColorDrawable) row.findViewById(R.id.read_marker).getBackground()).getColor());
    }

    @Test
    public void aVoicemailWhoseDownloadFailedIsSharedAtALaterTap() throws Exception {
        HistoryActivity history = history(HistoryActivity.VOICEMAILS_INDEX);
        RecyclerView list = rows(history, VoiceMailsFragment.class, 2);
        View row = row(list, 0);
        row.performClick();
        // The share action is started through this button.
        View download = row.findViewById(R.id.send_to_email_button);

        // the server is down at the first tap, then back
        TestServer.get().stop();
        // The server is stopped at the first tap, so that download fails. The wait then holds
        // until no dialog is showing, whether none appeared or one closed.
        download.performClick();
        waitFor("download failed", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        TestServer.get().restart();

        Intent[] shared = new Intent[1];
        waitFor("shared", () -> {
            // The button is tapped again on each poll, and one second of looper time is idled so
            // that delayed tasks run. A chooser intent means that the share sheet opened.
            download.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shared[0] = shadowOf(app()).getNextStartedActivity();
            return shared[0] != null && Intent.ACTION_CHOOSER.equals(shared[0].getAction());
        });
        // other requests of the app may have met the stopped server: it is seen back before the next test
        waitFor("back end up", RestKeepAlive::isServerOnline);
    }

    @Test
    public void callsDeletedInEditModeStayDeleted() {
        HistoryActivity history = history(HistoryActivity.CALL_INDEX);
        RecyclerView list = rows(history, CallLogsFragment.class, 3);
        // The id of the row 1 call is kept, to check it is absent after the history is reopened.
        String deleted = ((CallLog) items(list).get(1)).callHistoryId;
        CallLogsActivity edit = editMode(history);
        RecyclerView editList = editRows(edit, 3);
        // Tapping the item layout selects the row, and its checkbox shows the selection. After the
        // delete the edit list shrinks from 3 to 2.
        row(editList, 1).findViewById(R.id.item_layout).performClick();
        assertTrue(((CheckBox) row(editList, 1).findViewById(R.id.selected_item)).isChecked());
        confirmDelete(edit);
        editRows(edit, 2);

        // the history opened again shows the two calls left
        HistoryActivity again = open(HistoryActivity.class, new Intent(app(), HistoryActivity.class).putExtra("initPage", 0));
        // The history is reopened straight on the calls page with initPage 0, and it loads the
        // remaining two calls anew.
        RecyclerView left = rows(again, CallLogsFragment.class, 2);
        for (Object call : items(left)) {
            assertFalse(deleted.equals(((CallLog) call).callHistoryId));
        }
    }

    @Test
    public void selectingAllClearsTheHistoryAndClosesTheEditMode() {
        HistoryActivity history = history(HistoryActivity.CALL_INDEX);
        rows(history, CallLogsFragment.class, 3);
        CallLogsActivity edit = editMode(history);
        editRows(edit, 3);
        press(edit, R.id.select_all_items_label);
        confirmDelete(edit);
        // Deleting every call ends the edit mode, because the activity finishes.
        waitFor("edit mode closed", edit::isFinishing);

        HistoryActivity again = open(HistoryActivity.class, new Intent(app(), HistoryActivity.class).putExtra("initPage", 0));
        // A count of 0 returns as soon as the adapter is empty, since rows() skips the holder
        // check for n == 0. The empty view is then looked up beside the list.
        RecyclerView list = rows(again, CallLogsFragment.class, 0);
        View empty = ((View) list.getParent()).findViewById(R.id.history_empty);
        waitFor("no calls", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void selectingAllTheCallsLoadedDeletesThoseAndKeepsTheOlderHistory() {
        // calls that rang out in the last minutes: with the data file's three, more than the edit mode's first page
        TestServer.get().missedCalls("alice", "+4755500000", 50);
        // There are 53 calls in all here. The edit mode's first page holds 50 of them, which is
        // why the wait below expects exactly 50.
        CallLogsActivity edit = editMode(history(HistoryActivity.CALL_INDEX));
        RecyclerView list = edit.findViewById(R.id.calllogs_recyclerview);
        waitFor("first page to edit", () -> list.getAdapter().getItemCount() == 50);
        // Select all covers only the 50 loaded rows. After the delete, 53 - 50 = 3 calls are left,
        // the older ones from the data file.
        press(edit, R.id.select_all_items_label);
        confirmDelete(edit);
        editRows(edit, 3);

        HistoryActivity again = open(HistoryActivity.class, new Intent(app(), HistoryActivity.class).putExtra("initPage", 0));
        // The reopened history must show those 3, which shows the older history was kept on the
        // server.
        rows(again, CallLogsFragment.class, 3);
    }

    /** The history's edit menu, shown once the calls are there. */
    private static CallLogsActivity editMode(HistoryActivity history) {
        // The edit item appears in the options menu only after the calls have loaded, so it is
        // awaited. It is then invoked directly through onOptionsItemSelected.
        waitFor("edit menu", () -> {
            Menu menu = shadowOf(history).getOptionsMenu();
            return menu != null && menu.findItem(R.id.item_edit_call) != null;
        });
        history.onOptionsItemSelected(shadowOf(history).getOptionsMenu().findItem(R.id.item_edit_call));
        return open(CallLogsActivity.class, nextStarted(history));
    }

    private static void confirmDelete(CallLogsActivity edit) {
        press(edit, R.id.button_delete_call);
        // The confirmation is an AppCompat AlertDialog. Any other dialog type would fail this
        // cast.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView editRows(CallLogsActivity edit, int count) {
        RecyclerView list = edit.findViewById(R.id.calllogs_recyclerview);
        // As in rows(), the last position must be bound, so row() can reach every row.
        waitFor(count + " rows to edit", () -> list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(count - 1) != null);
        return list;
    }

    @Test
    public void theGroupCallLogsAndAThreadsDetailShow() {
        // The first home screen is only there to log in and fetch the profile. The home screen
        // built afterwards, without an intent, has the profile it needs for the banner.
        homeOfAlice();
        // the banner needs the profile, which the first home screen fetches after the history: the user comes back to it
        waitFor("profile", () -> UserProfile.getCurrent() != null);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = home.findViewById(R.id.acd_group_history_container);
        waitFor("group call history banner", () -> banner.getVisibility() == View.VISIBLE);
        // The 2 is the count of calls not processed, formatted into the label's string resource.
        assertEquals(home.getString(R.string.group_call_logs_history_calls_not_processed, 2), text(banner, R.id.calls_label));
        banner.performClick();
        GroupCallLogsActivity logs = open(GroupCallLogsActivity.class, nextStarted(home));

        // not processed: the two threads waiting and the one going on, under their days' headers
        RecyclerView list = rows(logs, GroupCallLogsFragment.class, -1);
        View thread = null;
        int threads = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // Only thread rows have a remote display name view, while header rows do not.
            if (row.findViewById(R.id.remote_displayName) != null) {
                threads++;
                if (text(row, R.id.remote_displayName).equals("Fjell AS +4798765432")) {
                    thread = row;
                }
            }
        }
        assertEquals(3, threads);
        assertNotNull(thread);
        assertEquals("Sales queue 3001", text(thread, R.id.group_displayname));
        // "(2)" is the thread's call count, matching the two calls in its detail list below.
        assertEquals("(2)", text(thread, R.id.count));
        assertEquals(logs.getString(R.string.missed_call), text(thread, R.id.group_status));

        thread.findViewById(R.id.item).performClick();
        GroupCallLogsDetailActivity detail = open(GroupCallLogsDetailActivity.class, nextStarted(logs));
        assertEquals("Fjell AS +4798765432", ((TextView) detail.findViewById(R.id.remote_displayName)).getText().toString());
        assertEquals("Sales queue 3001", ((TextView) detail.findViewById(R.id.group_name)).getText().toString());
        RecyclerView calls = detail.findViewById(R.id.group_call_logs_list);
        assertNotNull(calls.getAdapter());
        assertEquals(2, calls.getAdapter().getItemCount());
    }
}
