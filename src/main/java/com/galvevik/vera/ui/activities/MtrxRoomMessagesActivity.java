/*
 * Shows one room's messages in one of four modes chosen by an intent extra: the live room, search
 * results, a reply thread, or the room scrolled to a given event. onCreate reads the extras and
 * wires the top bar, list, pull-to-refresh and input area. onStart creates the MtrxRoomMessages
 * source and asks it to fetch. Results come back as @Subscribe events on the main thread, and the
 * onMessageEvent overloads rebuild mtrxMessageList with date header rows before refreshing the
 * adapter that shares that list. onStop destroys the source and clears the list, so every start
 * rebuilds it. currentRowUniqueID links the audio player's events back to the row they drive.
 */
package com.galvevik.vera.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvevik.vera.App;
import com.galvevik.vera.R;
import com.galvevik.vera.mtrxwrapper.MtrxDraft;
import com.galvevik.vera.mtrxwrapper.MtrxStatusTypingManager;
import com.galvevik.vera.mtrxwrapper.models.MemberHeader;
import com.galvevik.vera.mtrxwrapper.models.MtrxMessage;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoom;
import com.galvevik.vera.mtrxwrapper.models.MtrxRoomMessages;
import com.galvevik.vera.mtrxwrapper.models.MtrxRooms;
import com.galvevik.vera.mtrxwrapper.utils.MtrxMediasUtils;
import com.galvevik.vera.ui.adapters.AutoCompleteAdapter;
import com.galvevik.vera.ui.adapters.MtrxRoomMessagesRecyclerViewAdapter;
import com.galvevik.vera.utils.Date;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FileUtils;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.PopupLoadInProgress;
import com.galvevik.vera.utils.Ui;
import com.galvevik.vera.utils.mtrx.MtrxMediaPlayer;
import com.galvevik.vera.utils.mtrx.MtrxPopupMemberActions;
import com.galvevik.vera.utils.mtrx.MtrxPopupMessageAction;
import com.galvevik.vera.utils.mtrx.MtrxTokenizer;
import com.theartofdev.edmodo.cropper.CropImage;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MtrxRoomMessagesActivity extends BaseActivity {

    // KEYS
    public static final String BUNDLE_KEY_ACTION = "ACTION";
    /**
     * Required extra: without it onCreate logs and returns before any setup, and onStart returns
     * early too.
     */
    public static final String ROOM_ID = "ROOM_ID";
    public static final String SEARCH_TEXT = "SEARCH_TEXT";
    public static final String THREAD_ROOT_EVENT_ID = "THREAD_ROOTID";
    public static final String THREAD_REPLYON_EVENT_ID = "THREAD_REPLYONID";
    public static final String EVENT_ID = "EVENT_ID";

    /**
     * Extra that this activity puts on its own intent after an image or file is sent. onStart
     * consumes and removes it, and sets waitNextEventLoadImage so the next message-list event does
     * not hide the loading popup.
     */
    public static final String START_BY_ON_ACTIVITY_RESULT = "BY_ACTIVITY_RESULT";

    /**
     * Request code used in onActivityResult to recognise the result of the file or audio chooser.
     */
    private static final int PICK_FILE_REQUEST = 2;

    /**
     * Request code for the room settings screen; a RESULT_OK coming back under it finishes this
     * activity.
     */
    private static final int ROOM_SETTINGS_REQUEST = 3;

    // Default Value
    public static final int ACTION_DISPLAY_ROOM = 100;

    /**
     * Search mode: shows the results of searchMessages, ignores live new messages, and has no
     * input area and no pull-to-refresh.
     */
    public static final int ACTION_DISPLAY_SEARCH = 101;

    /**
     * Reply-thread mode: loads the thread through searchThread, accepts only new messages whose
     * thread root matches, and hides attachment buttons.
     */
    public static final int ACTION_DISPLAY_SUB_THREAD = 102;

    /**
     * Opens the room and scrolls to EVENT_ID once it appears in a loaded page; after that
     * currentDisplay is switched back to ACTION_DISPLAY_ROOM.
     */
    public static final int ACTION_DISPLAY_SINCE_ID = 103;

    /**
     * Stays null when the intent carries no ROOM_ID; onStart and getMyPowerLevel test for that.
     */
    public String roomId = null;
    /**
     * Stays -1 when the intent has no extras, which matches no mode. It is not fixed for the
     * activity's lifetime, because the since-id path in the list handler rewrites it.
     */
    public int currentDisplay = -1;
    public String roomName = "";

    /**
     * Created in onStart and destroyed and nulled in onStop, so it is only usable between those
     * two calls.
     */
    MtrxRoomMessages mtrxRoomMessages = null;

    /**
     * Written by setCurrentRowPosition but never read here. getCurrentRowPosition works out the
     * position again from currentRowUniqueID.
     */
    int currentRowPosition = 0;
    /**
     * Stable id of the audio row being played, or 0 when none is. Because ids are stable, the row
     * can still be found after rows are inserted above it.
     */
    long currentRowUniqueID = 0;

    TextView floatingMessage;

    Menu topBarMenu = null;

    TextView topBarLabel;

    ImageView topBarAvatar;

    RecyclerView recyclerView;
    LinearLayoutManager mLinearLayoutManager;
    RecyclerView.OnScrollListener recyclerScrollListener;
    ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    SwipeRefreshLayout mSwipeRefreshLayout;


    MultiAutoCompleteTextView messageEditText;
    /**
     * Last known keyboard state, so the jump to the bottom happens once per opening instead of on
     * every layout pass.
     */
    AtomicBoolean keyboardOpen = new AtomicBoolean();

    String searchText = null;
    String threadRootEventID = null;
    /**
     * Target event for since-id mode; nulled once that event has been found in a loaded page.
     */
    private String eventId = null;

    /**
     * Id of the message a reply-thread reply answers. It is resolved to messageToReplyOn only when
     * that message shows up in a loaded list.
     */
    private String replyOnEventId = null;
    /**
     * Passed to replyTo by the send button; it stays null until the list handler meets
     * replyOnEventId.
     */
    private MtrxMessage messageToReplyOn = null;

    /**
     * Created on demand by getMtrxPopupMemberActions and destroyed in onStop.
     */
    private MtrxPopupMemberActions mtrxPopupMemberActions = null;

    // WHEN comes from a choice of Activity
    private boolean waitNextEventLoadImage = false;

    // Members Auto completion
    ArrayList<MemberHeader> autoCompleteMembersList;

    // Manage typing status
    private long typingInterval = 0L;

    /**
     * A new instance is made in each onStart. The send button, the text watcher and onStop all use
     * it, so they depend on onStart having run first.
     */
    private MtrxStatusTypingManager typingSubscriber = null;

    /**
     * The same list instance is handed to the adapter in setupRecyclerView. Every handler changes
     * it in place and then calls setData and notify. It is cleared in onStop and nulled in
     * onDestroy.
     */
    List<MtrxMessage> mtrxMessageList;
    MtrxRoomMessagesRecyclerViewAdapter adapter;

    /**
     * Created in onResume and destroyed in onPause, so audio plays only while the activity is
     * resumed.
     */
    MtrxMediaPlayer mMediaPlayer;

    /**
     * Static, so it is shared by every instance of this activity. It is true between onStart and
     * onStop and is read through isActivityForeground().
     */
    private static boolean isActivityForeground = false;

    /*************************************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SET LAYOUT
        setContentView(R.layout.activity_mtrx_room_messages);

        // SET BACK BUTTON
        Ui.setupToolBar(this, R.id.toolbar_subpage);

        // Get TopBar
        topBarLabel = findViewById(R.id.label);
        topBarAvatar = findViewById(R.id.profilePic);

        recyclerView = findViewById(R.id.room_messages_list);

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Get InputMessage Zone
        messageEditText = findViewById(R.id.message_edit_text);

        // Get Floating Message
        floatingMessage = findViewById(R.id.floating_message);


        // GET INTENT VALUES
        Bundle extras = getIntent().getExtras();
        // Without extras currentDisplay stays -1, and the roomId check below then ends onCreate.
        if (extras != null) {
            currentDisplay = extras.getInt(BUNDLE_KEY_ACTION);
        }

        // Both early returns skip setupRecyclerView and the input setup, so the list has no
        // adapter and the buttons have no listeners.
        roomId = (extras != null) ? extras.getString(ROOM_ID, null) : null;
        if (roomId == null) {
            Logger.w("Unexpected Error. Room Id is null ");
            return;
        }
        MtrxRoom mtrxRoom = MtrxRooms.getRoom(roomId);
        if (mtrxRoom == null) {
            Logger.w("Unexpected Error. Room does not exists." + roomId);
            return;
        }

        // extras cannot be null here, because roomId was read from it. Each mode pulls only the
        // extras it needs.
        switch (currentDisplay) {
            case ACTION_DISPLAY_ROOM:
                break;
            case ACTION_DISPLAY_SEARCH:
                searchText = extras.getString(SEARCH_TEXT);
                break;
            case ACTION_DISPLAY_SUB_THREAD:
                threadRootEventID = extras.getString(THREAD_ROOT_EVENT_ID);
                replyOnEventId = extras.getString(THREAD_REPLYON_EVENT_ID);
                break;
            case ACTION_DISPLAY_SINCE_ID:
                eventId = extras.getString(EVENT_ID);
                break;
            default:
                break;
        }

        // These calls rely on the view fields found above. setupSwipeRefresh reads the
        // currentDisplay field instead of taking it as a parameter.
        setupTopBar(currentDisplay, mtrxRoom);
        setupRecyclerView();
        setupSwipeRefresh();
        setupWritingRules(currentDisplay, mtrxRoom);
    }

    /**
     * Room and since-id modes show the room name and avatar. Reply-thread mode shows a fixed
     * title. Search mode falls into the default branch and sets no title here.
     */
    private void setupTopBar(final int currentDisplay, final MtrxRoom mtrxRoom) {
        switch (currentDisplay) {
            case ACTION_DISPLAY_ROOM:
            case ACTION_DISPLAY_SINCE_ID:
                roomName = mtrxRoom.name;
                // A TextView only marquee-scrolls while selected; clearing that and ellipsizing at
                // END truncates long names with an ellipsis.
                topBarLabel.setSelected(false); // Because is single line
                topBarLabel.setEllipsize(TextUtils.TruncateAt.END);
                CircleImageView im = findViewById(R.id.circle_profilePic);
                // Direct chats use the circular avatar view and other rooms use topBarAvatar. The
                // MtrxRoom event handler later updates only topBarAvatar.
                if (mtrxRoom.isDirectChat) {
                    Ui.setRoomAvatar(this, im, mtrxRoom);
                    im.setVisibility(View.VISIBLE);
                } else {
                    Ui.setRoomAvatar(this, topBarAvatar, mtrxRoom);
                    topBarAvatar.setVisibility(View.VISIBLE); // To be sur to see it!
                }
                setToolBarTitle(mtrxRoom.name);
                break;
            case ACTION_DISPLAY_SUB_THREAD:
                setToolBarTitle(getResources().getString(R.string.mtrx_room_messages_reply_title));
                break;
            default:
                Logger.d("No setup top bar");
        }
    }

    /**
     * The adapter wraps mtrxMessageList itself, not a copy. Stable ids are what
     * setCurrentRowPosition reads through adapter.getItemId.
     */
    private void setupRecyclerView() {

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mtrxMessageList = new ArrayList<>();
        adapter = new MtrxRoomMessagesRecyclerViewAdapter(mtrxMessageList, roomId);
        adapter.setHasStableIds(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, notifyItemChanged for a message state update redraws the row in
        // place without a change animation.
        recyclerView.setItemAnimator(null);

        recyclerView.scrollToPosition(mtrxMessageList.size() - 1);
    }

    /**
     * Called from every onResume. The listener object is built once, and clearing before adding
     * keeps repeated resumes from stacking duplicate listeners.
     */
    private void initRecyclerViewListener() {

        if (recyclerScrollListener == null) {
            recyclerScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    showFloatingMessageListener();
                }
            };
        }

        if (recyclerView == null) return;

        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(recyclerScrollListener);
    }

    /**
     * Only room and since-id modes page back through history, so the gesture is switched off in
     * the others.
     */
    private void setupSwipeRefresh() {

        // Look pull to refresh only for self messages!
        if (currentDisplay != ACTION_DISPLAY_SINCE_ID && currentDisplay != ACTION_DISPLAY_ROOM) {
            if (mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.setEnabled(false);
            return;
        }
        // Set on refresh listener
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is turned off either in fetchPreviousMessages, when there is
                        // no more history, or in the message-list handler once the older page
                        // arrives.
                        fetchPreviousMessages();
                    }
                }
        );
    }

    private void setupWritingRules(final int currentDisplay, final MtrxRoom mtrxRoom) {

        // Update Views
        if (mtrxRoom != null && (currentDisplay == ACTION_DISPLAY_ROOM || currentDisplay == ACTION_DISPLAY_SINCE_ID || currentDisplay == ACTION_DISPLAY_SUB_THREAD)) {
            findViewById(R.id.im_input_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.line_bottom_messages).setVisibility(View.VISIBLE);

            // When writing is not allowed, the edit text zone stays visible only for a direct chat
            // whose other member left. In every other case the return below skips all the listener
            // wiring.
            boolean canWrite = mtrxRoom.canIwrite();
            if (!canWrite) {
                int canWriteReason = mtrxRoom.canIWriteWithReason();
                findViewById(R.id.mtrx_room_message_edit_text).setVisibility((canWriteReason == MtrxRoom.WRITE_NOT_ALLOWED_MEMBER_HAS_LEFT) && mtrxRoom.isDirectChat ? View.VISIBLE : View.GONE);
                if (canWriteReason != MtrxRoom.WRITE_NOT_ALLOWED_MEMBER_HAS_LEFT || !mtrxRoom.isDirectChat) return;

                // We NOTIFY invite to admin of the directChat
                List<String> list = mtrxRoom.getMembersIds();
                ArrayList<String> adminUserIds = new ArrayList<>();
                for (String uId : list) {
                    if (!mtrxRoom.getMember(uId).isMyself) {
                        adminUserIds.add(uId);
                    }
                }
                mtrxRoom.invite(adminUserIds);
            }

            // Tapping the floating label hides it and jumps to the last row.
            floatingMessage.setOnClickListener(v -> {
                showFloatingMessage(false);
                recyclerView.scrollToPosition(mtrxMessageList.size() - 1);
            });

            final ImageView buttonImage = findViewById(R.id.button_image);
            final ImageView buttonFile = findViewById(R.id.button_file);

            // Reply threads accept text replies only, so the image and file buttons get no
            // listeners there.
            if (currentDisplay != ACTION_DISPLAY_SUB_THREAD) {

                // Image Button
                buttonImage.setVisibility(View.VISIBLE);
                buttonImage.setOnClickListener(v -> {
                    showFloatingMessage(false);
                    // The picked image comes back to onActivityResult under
                    // CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE.
                    CropImage.startPickImageActivity(this, true);
                });

                // File Button
                buttonFile.setVisibility(View.VISIBLE);
                buttonFile.setOnClickListener(v -> {
                    showFloatingMessage(false);
                    // A generic openable-content picker is offered together with the audio media
                    // picker as an extra initial choice. Either result comes back under
                    // PICK_FILE_REQUEST.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");

                    Intent audioIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    audioIntent.setType("*/*");

                    Intent chooserIntent = Intent.createChooser(intent, "Select File");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{audioIntent});

                    startActivityForResult(chooserIntent, PICK_FILE_REQUEST);
                });
            }

            final ConstraintLayout mainContainer = findViewById(R.id.main_container);
            // Detects the soft keyboard from the visible frame. With a 2000 px root and a visible
            // bottom of 1200, keypadHeight is 800, which is above the 300 px threshold, so the
            // keyboard is taken as open. A bottom of 1900 gives 100, which is treated as closed.
            keyboardListener = () -> {
                Rect r = new Rect();
                mainContainer.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainContainer.getRootView().getHeight();
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    if (!keyboardOpen.get()) {
                        keyboardOpen.set(true);
                        // On the transition to open, scrolls to the last message so the newest one
                        // stays visible above the keyboard.
                        if (mtrxMessageList.size() > 0)
                            recyclerView.scrollToPosition(mtrxMessageList.size() - 1);
                    }
                } else {
                    // keyboard is close
                    if (keyboardOpen.get()) {
                        keyboardOpen.set(false);
                    }
                }
            };
            // The listener is kept in keyboardListener, which holds the reference to the
            // registered object.
            mainContainer.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);

            // SEND BUTTON
            Button button = findViewById(R.id.send_message_button);
            // In reply-thread mode the text goes to replyTo with messageToReplyOn; otherwise it is
            // sent as a plain text message. Empty input sends nothing, but the typing status is
            // cleared in both cases.
            button.setOnClickListener(view -> {
                if (view != null) {
                    String message = messageEditText.getText().toString();
                    if (!TextUtils.isEmpty(message)) {
                        FirebaseHandler.logAnalytics(getApplicationContext(), "mtrx_send_message_text");
                        if (currentDisplay == ACTION_DISPLAY_SUB_THREAD) {
                            MtrxRoomMessages.replyTo(roomId, messageToReplyOn, message);
                        } else {
                            MtrxRoomMessages.sendTextMessage(roomId, message);
                        }
                        messageEditText.setText("");
                    }
                }
                // Free writing status
                typingSubscriber.sendStatusTyping(false);
                typingInterval = 0L;
            });

            // Typing Members
            messageEditText.setThreshold(1); // Start working from first character
            // Manage Typing Message & Member Selection
            messageEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Attachment buttons are hidden while there is text and always in reply-thread
                    // mode, which matches the wiring above.
                    buttonImage.setVisibility((s.length() > 0 || currentDisplay == ACTION_DISPLAY_SUB_THREAD) ? View.GONE : View.VISIBLE);
                    buttonFile.setVisibility((s.length() > 0 || currentDisplay == ACTION_DISPLAY_SUB_THREAD) ? View.GONE : View.VISIBLE);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the field never sends a typing status.
                    if (TextUtils.isEmpty(messageEditText.getText().toString()))
                        return;
                    long now = System.currentTimeMillis();

                    // Throttles typing notices. Keystrokes at 0, 400 and 1100 ms send at 0, skip
                    // at 400 (only 400 ms elapsed) and send at 1100, which becomes the new
                    // reference. Nothing here sends false; the send button and onStop do that.
                    if (typingInterval == 0L || now - typingInterval >= 1000L) {   // Max 1 HIT per second
                        typingInterval = now;
                        typingSubscriber.sendStatusTyping(true);
                    }
                }
            });
        } else {
            findViewById(R.id.line_bottom_messages).setVisibility(View.GONE);
            findViewById(R.id.im_input_layout).setVisibility(View.GONE);
        }
    }

    /**
     * The last visible row is estimated as first visible plus child count. With the first visible
     * row at 10 and 8 children that gives 18, and in a 30-row list 18 < 29, so the jump-to-bottom
     * label shows.
     */
    private void showFloatingMessageListener() {
        int lastVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition() + recyclerView.getChildCount();
        if (lastVisiblePosition < mtrxMessageList.size() - 1) {
            floatingMessage.setText(R.string.mtrx_room_messages_jump_to_bottom);
            showFloatingMessage(true);
        } else {
            showFloatingMessage(false);
        }
    }

    /**
     * Manage swipeRefresh
     */
    public void fetchPreviousMessages() {
        // fetch older messages from server
        if (mtrxRoomMessages.hasOlderMessages()) {
            mtrxRoomMessages.fetchMessages();
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MtrxRoom.MembersList _autoCompleteMembersList) {
        Logger.in("RCV MembersList");

        if (_autoCompleteMembersList == null) {
            Logger.w("No members within this room. Unexpected");
            return;
        }

        // External members warning
        findViewById(R.id.label_warning_members).setVisibility(View.GONE);

        // Init AutoCompletion
        autoCompleteMembersList = _autoCompleteMembersList;
        final AutoCompleteAdapter adapter = new AutoCompleteAdapter(this, R.layout.mtrx_mention_item, autoCompleteMembersList);
        messageEditText.setAdapter(adapter);
        messageEditText.setTokenizer(new MtrxTokenizer());

        MtrxRoom myRoom = MtrxRooms.getRoom(roomId);
        if (myRoom != null && myRoom.canIwrite()) {
            // If the not-allowed view is showing but the room now allows writing, recreate reruns
            // onCreate so setupWritingRules wires the input.
            if (findViewById(R.id.textv_notallowedToWirte).getVisibility() == View.VISIBLE) {
                recreate();  // Force redraw window (authorized writting)
                return;
            }
        }
        // The external-members warning is shown only to a user who can write, and only when the
        // list reports external members.
        if (myRoom != null && myRoom.canIwrite())
            findViewById(R.id.label_warning_members).setVisibility((_autoCompleteMembersList.hasExternalMembers()) ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set before the early return below, so it is true even when roomId is null.
        isActivityForeground = true;
        // Must be called after onPause(): avoiding trigger addMessage() for MEDIA loading, because coming from a choice (Activty Result)
        if (getIntent() != null && getIntent().getBooleanExtra(START_BY_ON_ACTIVITY_RESULT, false)) {
            getIntent().removeExtra(START_BY_ON_ACTIVITY_RESULT);
            waitNextEventLoadImage = true;
            Logger.d("Comes from a chooser!!! ");
        } else {
            waitNextEventLoadImage = false;
        }

        // Safe check !
        if (roomId == null) {
            Logger.w("Unexpected roomId is null");
            return;
        }

        // Prepare all members for this room
        MtrxRoom mtrxRoom = MtrxRooms.getRoom(roomId);
        if (mtrxRoom != null) {
            // Runs on every start, ahead of the message fetch.
            mtrxRoom.getMembers(true);
        }

        String eventId = null;
        // mtrxRoomMessages is always null after onStop, so a new source is made on each start.
        // After since-id mode has found its target, currentDisplay is ROOM and later starts pass a
        // null eventId.
        switch (currentDisplay) {
            case ACTION_DISPLAY_ROOM:
            case ACTION_DISPLAY_SINCE_ID:
                if (currentDisplay == ACTION_DISPLAY_SINCE_ID) eventId = this.eventId;
                if (mtrxRoomMessages == null) {
                    mtrxRoomMessages = new MtrxRoomMessages(roomId, eventId);
                }
                // If the room no longer exists the activity closes instead of fetching.
                if (!mtrxRoomMessages.roomExist()) {
                    mtrxRoomMessages = null;
                    finish();
                    return;
                }
                // Results arrive through the MtrxRoomMessagesList handler, which prepends them to
                // the list that onStop emptied.
                mtrxRoomMessages.fetchMessages();
                break;
            // A reply thread is loaded once through searchThread; there is no fetchMessages and no
            // paging.
            case ACTION_DISPLAY_SUB_THREAD:
                if (mtrxRoomMessages == null) {
                    mtrxRoomMessages = new MtrxRoomMessages(roomId, null);
                    mtrxRoomMessages.searchThread(roomId, threadRootEventID);
                }
                break;
            default:
                Logger.d("Display not handled at start!");
        }
        // Now Start interaction with the event bus
        typingSubscriber = new MtrxStatusTypingManager(roomId, this);
        // Note: by events
        typingSubscriber.subscribeTypingEvents(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The scroll listener drives the jump-to-bottom label, so it is only needed in the modes
        // that show the live timeline.
        if (currentDisplay == ACTION_DISPLAY_ROOM || currentDisplay == ACTION_DISPLAY_SINCE_ID)
            initRecyclerViewListener();

        // Recreates the player that onPause destroyed.
        initMediaPlayer();

        // Restores text that saveDraft stored in onPause, so an unsent message survives leaving
        // the screen.
        loadDraft();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.in();

        // Leaving the screen also hides any loading popup shown for searches or media sends.
        PopupLoadInProgress.hide();

        if (mMediaPlayer != null) {
            mMediaPlayer.destroy();
            mMediaPlayer = null;
        }

        // Stops a pull-to-refresh spinner left running by a fetch that has not completed.
        if (mSwipeRefreshLayout.isRefreshing()) mSwipeRefreshLayout.setRefreshing(false);

        // Only non-empty, trimmed text is saved.
        saveDraft();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.in();

        // The list is cleared here so that the fetch in the next onStart rebuilds it from scratch
        // instead of prepending to old rows.
        isActivityForeground = false;

        MtrxPopupMessageAction.hide();
        PopupLoadInProgress.hide();
        if (mtrxPopupMemberActions != null) {
            mtrxPopupMemberActions.destroy();
            mtrxPopupMemberActions = null;
        }

        if (mtrxRoomMessages != null) {
            mtrxRoomMessages.destroy();
            mtrxRoomMessages = null;
        }

        if (mtrxMessageList != null)
            mtrxMessageList.clear();

        // Tells others that typing has stopped before the subscription ends, so the notice does
        // not stay on their screens.
        if (typingSubscriber != null) {
            typingSubscriber.sendStatusTyping(false);
            typingSubscriber.subscribeTypingEvents(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.in();

        // onPause normally destroyed and nulled the player already; this covers the case where it
        // still exists.
        if (mMediaPlayer != null) {
            mMediaPlayer.destroy();
        }

        mtrxMessageList = null;

        if (recyclerView != null) {
            recyclerView.destroyDrawingCache();
            recyclerView.clearOnScrollListeners();
            recyclerView = null;
        }
    }

    /*************************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true in every branch, so the menu is always displayed. Reply-thread mode returns
        // before anything is inflated.
        Logger.in("Display mode = " + currentDisplay);

        super.onCreateOptionsMenu(menu);

        this.topBarMenu = menu;

        // NB: Because the search menu is only visible in DisplyMode.ROOM => safe exit here
        if (currentDisplay == ACTION_DISPLAY_SUB_THREAD) return true;

        // Double check
        MtrxRoom mtrxRoom = MtrxRooms.getRoom(roomId);
        if (mtrxRoom == null) {
            Logger.w("Unexpected error room id is null.");
            return true;
        }
        // Encrypted rooms get no search icon, and the method returns right after the settings item
        // is shown.
        boolean isRoomEncrypted = mtrxRoom.isEncrytped;

        getMenuInflater().inflate(R.menu.menu_mtrx_room_messages, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        if (currentDisplay == ACTION_DISPLAY_ROOM || currentDisplay == ACTION_DISPLAY_SINCE_ID) {
            MenuItem actionParam = menu.findItem(R.id.item_open_settings);
            actionParam.setVisible(true);

            // Forbid search for encrypted Room
            if (isRoomEncrypted) {
                searchItem.setVisible(false);
                return true; // SAFE EXIT
            }

            // In room mode the search icon never expands in place. The expand listener refuses it,
            // and onOptionsItemSelected relaunches the screen in search mode.
            searchView.setIconified(true);
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    Logger.d("Forbid expand !");
                    return false;
                }
            });
            return true;
        }

        // Search mode opens with the search field already expanded. Collapsing it acts as back,
        // which navigates to the room view.
        if (!isRoomEncrypted && currentDisplay == ACTION_DISPLAY_SEARCH) {

            // Remove param action
            MenuItem actionParam = menu.findItem(R.id.item_open_settings);
            actionParam.setVisible(false);

            // Expand action bar
            searchView.setIconified(false);
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Ui.hideSoftKeyboard(searchView);
                    onBackPressed();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    EditText col = searchView.findViewById(R.id.search_src_text);
                    col.setTextColor(Ui.getThemeAttrColor(searchView.getContext(), R.attr.themeToolbarTextColor));
                    Logger.d("Allow expand !");
                    return true;
                }
            });
            searchItem.expandActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Each submit shows the loading popup, which the search-result handler hides.
                    if (roomId != null && !TextUtils.isEmpty(query)) {
                        // If there is a search action relance it !
                        PopupLoadInProgress.show(MtrxRoomMessagesActivity.this);
                        MtrxRoomMessages.searchMessages(query, roomId);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return true;
                }
            });

            // A search text passed in the intent is submitted after one second. setQuery with
            // submit true calls onQueryTextSubmit above.
            if (searchText != null && !TextUtils.isEmpty(searchText)) {
                PopupLoadInProgress.show(MtrxRoomMessagesActivity.this);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    searchView.setQuery(searchText, true);
                    Ui.hideSoftKeyboard(searchView);
                }, 1000L);
            }
            return true;
        }
        return true;
    }

    /******************************************************************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            // This screen is removed before the search-mode screen starts.
            case R.id.search:
                finishAndRemoveTask();
                NavigateTo.roomMessagesActivitySearchMode(this, roomId, null);
                break;
            case R.id.item_open_settings:
                Bundle bundle = new Bundle();
                bundle.putString(ROOM_ID, this.roomId);

                Intent intent = new Intent(this, MtrxRoomSettingsActivity.class);
                intent.putExtras(bundle);

                // A RESULT_OK from settings finishes this activity in onActivityResult.
                startActivityForResult(intent, ROOM_SETTINGS_REQUEST);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returns false even after handling one of the two items; other items go to the
        // superclass.
        return false;
    }

    /**
     * Overriden method which represents the action when the back toolbar button is pressed.
     */
    @Override
    public void onBackPressed() {
        // From reply-thread or search mode, back opens the room view. When this is the task root,
        // it opens the main screen instead of closing the app.
        Ui.hideSoftKeyboard(messageEditText);
        // Replace TASK at TOP
        if (currentDisplay == ACTION_DISPLAY_SUB_THREAD || currentDisplay == ACTION_DISPLAY_SEARCH) {
            NavigateTo.roomMessagesActivity(this, this.roomId);
        } else if (isTaskRoot()) {
            NavigateTo.mtrxMainActivity(this);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called from onPause; blank text returns early without touching any stored draft.
     */
    private void saveDraft() {
        String message = messageEditText.getText().toString().trim();
        if (TextUtils.isEmpty(message)) return;

        MtrxDraft.saveDraft(this, roomId, message);
    }

    /**
     * Moves the cursor to the end of the restored text and focuses the field.
     */
    private void loadDraft() {
        if (!MtrxDraft.hasDraftMessage(this, roomId)) return;

        String message = MtrxDraft.loadDraft(this, roomId);
        if (TextUtils.isEmpty(message)) return;

        messageEditText.setText(message);
        messageEditText.requestFocus();
        int length = messageEditText.getText().length();
        messageEditText.setSelection(length);
    }

    /***
     * We manage here to change THEAD VIEW
     */
    public void searchText(String message) {

        finishAndRemoveTask();
        // Replace TASK at TOP
        NavigateTo.roomMessagesActivitySearchMode(this, this.roomId, message);
    }

    public ArrayList<MemberHeader> getAutoCompleteMembersList() {
        return autoCompleteMembersList;
    }

    // For mentions typing status
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxStatusTypingManager.TypingEvent typingMessage) {

        Logger.d("RCV TypingMessage roomId " + typingMessage.getRoomId());
        if (!roomId.equals(typingMessage.getRoomId())) {
            return; // DISCARD
        }
        String toShow;
        int nbTypers = typingMessage.getNames().size();
        if (nbTypers == 0) {
            Logger.d(" Typing to invisible.");
            findViewById(R.id.label_typing).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.label_typing)).setText("");
            return;
        } else if (nbTypers == 1) {
            toShow = App.getAppContext().getString(R.string.mtrx_room_typing_one_user, typingMessage.getNames().get(0));
        } else if (typingMessage.getNames().size() == 2) {
            toShow = App.getAppContext().getString(R.string.mtrx_room_typing_two_users, typingMessage.getNames().get(0), typingMessage.getNames().get(1));
        } else {
            toShow = App.getAppContext().getString(R.string.mtrx_room_typing_severals_users, typingMessage.getNames().get(0), typingMessage.getNames().get(1));
        }

        Logger.d("Typing to visible " + toShow);
        ((TextView) findViewById(R.id.label_typing)).setText(toShow);
        findViewById(R.id.label_typing).setVisibility(View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.MtrxRoomMessagesSearchList<MtrxMessage> searchResult) {
        Logger.d("RCV search message " + searchResult.size());
        PopupLoadInProgress.hide();
        SearchView searchView = (SearchView) topBarMenu.findItem(R.id.search).getActionView();
        String query = searchView.getQuery().toString();

        adapter.setQuery(query);

        mtrxMessageList.clear();

        int index = 0;
        long ts = 0;
        // ts starts at 0, so the first item gets a header unless it falls on that same calendar
        // day. Items at day1 10:00, day1 11:00 and day2 09:00 give header, msg, msg, header, msg.
        for (MtrxMessage item : searchResult) {
            // Date separator
            if (!isSameDay(ts, item.timestamp)) {
                // The header takes the message's timestamp plus one millisecond, which always lies
                // on the same day as the message.
                mtrxMessageList.add(index, new MtrxMessage(MtrxMessage.TYPE_HEADER, item.timestamp + 1));
                index++;
            }
            ts = item.timestamp;
            // Data
            mtrxMessageList.add(index, item);
            index++;
        }
        adapter.setData(mtrxMessageList);
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.DeletedMessage message) {
        Logger.d("RCV delete message");

        // Safe check
        if (message == null) return;

        for (MtrxMessage msg : mtrxMessageList) {
            if (msg.id.equals(message.redacts)) {
                try {
                    mtrxMessageList.remove(msg); // can fail
                    this.adapter.setData(mtrxMessageList);
                    this.adapter.notifyDataSetChanged();
                    break;
                } catch (Exception ex) {
                    Logger.w("Error : " + ex.getLocalizedMessage());
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.NewMessage rcv) {
        if (rcv == null) {
            Logger.d("RCV new message null. discard.");
            return;
        }
        if (currentDisplay == ACTION_DISPLAY_SEARCH) {
            Logger.d("Search mode.  new message discarded.");
            return;
        } else if (currentDisplay == ACTION_DISPLAY_SUB_THREAD) {
            if (rcv.msg.repliedThread == null || !threadRootEventID.equals(rcv.msg.repliedThread.root.eventId)) {
                Logger.d("Thread mode. new message discarded - not related to this thread.");
                return;
            }
        }

        String url = (rcv.msg.imageDetail != null) ? rcv.msg.imageDetail.originalurl : "";

        // Logging
        switch (rcv.state) {
            // SENT returns early, so only SENDING, RECEIVED, ROUNDTRIP_COMPLETE and SEND_ERROR
            // update the list.
            case MtrxRoomMessages.NewMessage.SENDING:
                Logger.d("RCV new message state sending " + rcv.msg.id + " transaction:" + rcv.msg.transactionID + " url:" + url);
                break;
            case MtrxRoomMessages.NewMessage.SENT:
                Logger.d("RCV new message state sent " + rcv.msg.id + " transaction:" + rcv.msg.transactionID + " url:" + url);
                // Can be close, we do not force the wait of reception
                return;
            case MtrxRoomMessages.NewMessage.RECEIVED:
                Logger.d("RCV new message state received " + rcv.msg.id + " transaction " + rcv.msg.transactionID + " url:" + url);
                break;
            case MtrxRoomMessages.NewMessage.ROUNDTRIP_COMPLETE:
                // If there is no "Sending" or "Sent" events .. just catch "ReceivedState" to add the message
                Logger.d("RCV new message state roundtrip complete. sent and received from timeline " + rcv.msg.id + " transaction " + rcv.msg.transactionID + " url:" + url);
                break;
            // After the error popup the message is still stored with its error state, so the row
            // can show the failure.
            case MtrxRoomMessages.NewMessage.SEND_ERROR:
                Logger.d("RCV new message state error on sending " + rcv.msg.id + " transaction " + rcv.msg.transactionID + " reason code:" + (int) rcv.errorReason);
                switch (rcv.errorReason) {
                    case MtrxRoomMessages.NewMessage.ERROR_REASON_FILE_TOO_LARGE:
                        ErrorManager.showPopup(this, R.string.mtrx_error_send_toolarge, "", ErrorManager.ErrorLevel.ERROR, false);
                        break;
                    case MtrxRoomMessages.NewMessage.ERROR_REASON_NETWORK_ERROR:
                    case MtrxRoomMessages.NewMessage.ERROR_REASON_UNKNOWN:
                        ErrorManager.showPopup(this, R.string.mtrx_error_generic, "", ErrorManager.ErrorLevel.ERROR, false);
                        break;
                    default:
                        // NOTHING
                        break;
                }
                break;
        }

        // Scroll BOTTOM test
        int lastVisiblePosition = mLinearLayoutManager.findFirstVisibleItemPosition() + recyclerView.getChildCount();
        boolean isScrolledBottom = (lastVisiblePosition == mLinearLayoutManager.getItemCount());

        // Copies the event state onto the message, which is what the adapter renders.
        rcv.msg.state = rcv.state;

        // Check transactionID exists ?
        int index = this.adapter.getItemPositionFromTransactionID(rcv.msg.transactionID);
        if (index > 0) {
            // Force update position
            this.mtrxMessageList.set(index, rcv.msg);
            // Force update adapter!!
            this.adapter.setData(this.mtrxMessageList);
            this.adapter.notifyItemChanged(index);
        } else {
            // OK check if we had to add a separator date
            if (this.mtrxMessageList.size() == 0) {
                this.mtrxMessageList.add(new MtrxMessage(MtrxMessage.TYPE_HEADER, rcv.msg.timestamp + 1));
                this.mtrxMessageList.add(rcv.msg);
            } else if (isSameDay(this.mtrxMessageList.get(this.mtrxMessageList.size() - 1).timestamp, rcv.msg.timestamp)) {
                this.mtrxMessageList.add(rcv.msg);
            } else {
                this.mtrxMessageList.add(new MtrxMessage(MtrxMessage.TYPE_HEADER, rcv.msg.timestamp + 1));
                this.mtrxMessageList.add(rcv.msg);
            }
            this.adapter.setData(this.mtrxMessageList);
            this.adapter.notifyDataSetChanged();
        }
        // When the user had scrolled up, the new message is announced by the floating label
        // instead of moving the view.
        if (!isScrolledBottom) {
            floatingMessage.setText(R.string.mtrx_room_messages_jump_to_new_message);
            showFloatingMessage(true);
        } else {
            recyclerView.scrollToPosition(mtrxMessageList.size() - 1);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoomMessages.MtrxRoomMessagesList<MtrxMessage> rcv) {
        Logger.d("RCV messages List " + rcv.size());

        // ONLY when searching and changing mode!
        adapter.setQuery(null);

        // When show the first screen .. toogle off popup!
        if (!waitNextEventLoadImage) {
            PopupLoadInProgress.hide();
        }
        waitNextEventLoadImage = false;

        // An empty page only stops the spinner and keeps what is already shown.
        if (rcv.size() == 0) {
            Logger.d("No messages !");
            mSwipeRefreshLayout.setRefreshing(false);
            return; // No data with this count.
        }

        int index = 0;
        long ts = 0;

        int pos2go = -1;

        // ADJUST !
        if ((mtrxMessageList.size() > 0) && mtrxMessageList.get(0).type == MtrxMessage.TYPE_HEADER) {
            if (isSameDay(mtrxMessageList.get(0).timestamp, rcv.get(0).timestamp) ||
                    isSameDay(mtrxMessageList.get(0).timestamp, rcv.get(rcv.size() - 1).timestamp)) {
                mtrxMessageList.remove(0);
            }
        }

        for (MtrxMessage item : rcv) {
            // Date separator
            if (!isSameDay(ts, item.timestamp)) {
                mtrxMessageList.add(index, new MtrxMessage(MtrxMessage.TYPE_HEADER, item.timestamp + 1));
                index++;
            }
            ts = item.timestamp;
            // Data
            mtrxMessageList.add(index, item);

            // Test the 1st message (reply to)
            if (currentDisplay == ACTION_DISPLAY_SUB_THREAD) {
                if (item.id.equals(replyOnEventId)) {
                    messageToReplyOn = item;
                }
            }
            // Test sinceID
            else if (currentDisplay == ACTION_DISPLAY_SINCE_ID) {
                if (eventId.equals(item.id)) {
                    currentDisplay = ACTION_DISPLAY_ROOM; // reset
                    eventId = null;
                    pos2go = index;
                }
            }
            index++;
        }
        adapter.setData(mtrxMessageList);
        adapter.notifyDataSetChanged();
        // During a pull-to-refresh only the spinner stops and the position is kept. Otherwise the
        // view jumps to the since-id target, or to the bottom when no target was found.
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
        else {
            recyclerView.scrollToPosition((pos2go == -1) ? mtrxMessageList.size() - 1 : pos2go);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxRoom mRoom) {
        if (mRoom != null) {
            setToolBarTitle(mRoom.name);
            Ui.setRoomAvatar(this, topBarAvatar, mRoom);
        }
    }

    /**
     * Compares year, month and day in the device's default calendar and time zone, not by 24-hour
     * differences.
     */
    private boolean isSameDay(long _ts1, long _ts2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(_ts1);

        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(_ts2);

        return (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
    }

    public String getRoomId() {
        return roomId;
    }

    public void setToolBarTitle(final String _title) {
        topBarLabel.setText(_title);
    }

    /**********************************************************************************************/

    public MtrxMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Maps the stored unique id back to its current adapter position. Callers treat a negative
     * result as "no current row".
     */
    public int getCurrentRowPosition() {
        return adapter.getItemPosition(getCurrentRowUniqueID());
    }

    /**
     * A negative position clears the current row by setting its id to 0.
     */
    public void setCurrentRowPosition(int _itemPosition) {
        if (_itemPosition >= 0) {                                   // reassign values
            currentRowPosition = _itemPosition;
            setCurrentRowUniqueID(adapter.getItemId(_itemPosition)); // references to this uniqueID (always the same)
        } else setCurrentRowUniqueID(0); // -1 means invalid
    }

    public long getCurrentRowUniqueID() {
        return currentRowUniqueID;
    }

    public void setCurrentRowUniqueID(final long _id) {
        currentRowUniqueID = _id;
    }

    public void initMediaPlayer() {
        if (mMediaPlayer == null) mMediaPlayer = new MtrxMediaPlayer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMediaPlayer.ChangingEvent changingEvent) {
        if (adapter.getItemPosition(changingEvent.getId()) >= 0) {
            MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder holder = (MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder) recyclerView.findViewHolderForAdapterPosition(adapter.getItemPosition(changingEvent.getId()));

            if (holder != null) {

                // Retrieve values
                int duration = changingEvent.getDuration();
                // Durations under 1000 ms show "00:00"; otherwise whole seconds are formatted, for
                // example 125000 ms becomes getDurationOnlyNumbers(125).
                String strTime = (changingEvent.getDuration() >= 1000) ? Date.getDurationOnlyNumbers(duration / 1000) : "00:00";

                holder.maxDuration.setText(strTime);
                int position = changingEvent.getPosition();
                // Change activity
                holder.playButton.setChecked(true);
                holder.playerlBar.setVisibility(View.VISIBLE);
                holder.seekBar.setEnabled(true);
                holder.seekBar.setMax(duration);
                // Change values
                holder.seekBar.setProgress(position);
                strTime = holder.currentTime.getText().toString();
                // Positions under one second keep the time text already shown.
                if (position >= 1000) {
                    strTime = Date.getDurationOnlyNumbers(position / 1000);
                }
                holder.currentTime.setText(strTime);

                // Check end - else we get the event "ResetMedia" at the terminate time
                if (holder.seekBar.getMax() > 0 && position >= holder.seekBar.getMax()) {
                    holder.resetTimeToolBar();
                }
            }
        } else {
            // Not a listener to this media => STOP playing
            stopMedia();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMediaPlayer.MediaData mediaData) {
        Logger.d("RCV MediaData");
        if (getCurrentRowPosition() >= 0) {
            MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder holder = (MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder) recyclerView.findViewHolderForAdapterPosition(getCurrentRowPosition());
            if (holder != null) {
                holder.initTimeToolBar(mediaData.getDuration());
            }
        } else {
            // Not a listener to this media => STOP playing
            stopMedia();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMediaPlayer.ResetMedia rstMedia) {
        Logger.d("RCV ResetMedia");
        if (getCurrentRowPosition() >= 0) {
            // Reset this media
            resetMedia();
        }
    }

    /**
     * When file already downloading
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MtrxMessage.Download file) {
        // A finished audio download starts playback for the row that playMedia marked. The flow is
        // playMedia, then loadAudio, then this event, then play, then ChangingEvent updates.
        if (file.filePath != null) {
            switch (file.messageType) {
                case MtrxMessage.TYPE_AUDIO:
                    if (mMediaPlayer != null) {
                        mMediaPlayer.play(file.filePath, getCurrentRowUniqueID());
                    }
                    break;
            }
        }
    }

    /**
     * The row id must be stored before loading starts, because the download event reads it to
     * start playback.
     */
    public void playMedia(final MtrxMessage message, long selectedID) {
        setCurrentRowUniqueID(selectedID);
        MtrxMediasUtils.loadAudio(message, roomId);
    }

    public void stopMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }


    /**
     * Resets the row's controls before clearing the current row, since the holder lookup needs the
     * id that setCurrentRowPosition(-1) then erases.
     */
    public void resetMedia() {
        if (getCurrentRowPosition() >= 0) {
            MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder holder = (MtrxRoomMessagesRecyclerViewAdapter.RoomMessagesAudioViewHolder) recyclerView.findViewHolderForAdapterPosition(getCurrentRowPosition()); // -1 means position doesn't exist
            if (holder != null) {
                holder.resetTimeToolBar();
            }
            setCurrentRowPosition(-1);
        }
    }

    /******************************************************************************************/

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The request checks below are separate ifs, so each request code is matched on its own.
        super.onActivityResult(requestCode, resultCode, data);

        Logger.in();

        // Request to manage ROOM Settings
        if (requestCode == ROOM_SETTINGS_REQUEST) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }

        // Request to View Picture
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);
                if (imageUri != null) { // It seems to sometimes be null
                    // Check specifically that we have permissions to read external storage.
                    if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                        // request permissions and handle the result in onRequestPermissionsResult()
                        mCropImageUri = imageUri;
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
                    } else {
                        // NO PERMISSION required or already grunted
                        String mimeType = getContentResolver().getType(imageUri);

                        // Check Video to send it ...
                        if (mimeType != null && mimeType.startsWith("video")) {

                            new Handler().postDelayed(() -> PopupLoadInProgress.show(this), 1000);

                            MtrxRoomMessages.sendVideoMessage(roomId, imageUri, mimeType);
                        } else
                            startCropImageActivity(this, imageUri);
                    }
                }
            } catch (Exception ex) {
                Logger.w("ERROR : " + ex.getMessage());
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // retrieve to upload
                Uri imageUri = result.getUri();
                if (imageUri == null) {
                    Logger.w("Unexpected error retrieving image URL to send.");
                    return;
                }
                // The File is used only to log the image size.
                File file = new File(imageUri.getPath());
                Logger.d("File size: " + file.length());

                // Makes the next onStart keep the loading popup until the next message-list event.
                getIntent().putExtra(START_BY_ON_ACTIVITY_RESULT, true); // Prevent bad trigger for loading image
                MtrxRoomMessages.sendImageMessage(roomId, imageUri, result.getCropRect());

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Display error
                ErrorManager.showPopup(this, result.getError().getMessage(), null, ErrorManager.ErrorLevel.ERROR);
            }
        }

        // The returned type decides the path: videos are sent as video with the popup shown,
        // everything else as a file. An empty type sends nothing.
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();

            Logger.d("Pick file " + uri);

            if (uri == null) {
                return;
            }


            Logger.d("File size: " + FileUtils.getFileSizeFromUri(this, uri));

            String mimeType = getContentResolver().getType(uri);
            Logger.d("File mimeType: " + mimeType);

            if (!TextUtils.isEmpty(mimeType)) {
                getIntent().putExtra(START_BY_ON_ACTIVITY_RESULT, true); // Prevent bad trigger for loading media
                if (mimeType.startsWith("video")) {
                    PopupLoadInProgress.show(this);
                    MtrxRoomMessages.sendVideoMessage(roomId, uri, mimeType);
                } else MtrxRoomMessages.sendFileMessage(roomId, uri, mimeType);
            }
        }
    }

    /**
     * INVISIBLE, not GONE, so the label keeps its space in the layout and hiding it does not move
     * other views.
     */
    public void showFloatingMessage(boolean _show) {
        floatingMessage.setVisibility((_show) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns 0 when there is no room id or the room is not found.
     */
    public int getMyPowerLevel() {
        if (roomId != null) {
            MtrxRoom mtrxRoom = MtrxRooms.getRoom(roomId);
            return (mtrxRoom != null) ? mtrxRoom.getMyPowerLevel() : 0;
        }
        return 0;
    }

    /**
     * Built on first use and reused until onStop destroys it.
     */
    public MtrxPopupMemberActions getMtrxPopupMemberActions() {
        if(mtrxPopupMemberActions==null){
            mtrxPopupMemberActions = new MtrxPopupMemberActions();
        }
        return mtrxPopupMemberActions;
    }

    /**  Show cropping feature **/
    private static void startCropImageActivity(Context context, Uri imageUri) {
        // no permissions required or already grunted, can start crop image activity
        CropImage.activity(imageUri)
                .start((Activity) context);
    }

    /**
     * Crop permission
     */
    private static Uri mCropImageUri;
    /**
     * Static, so it uses the URI kept by the last image pick. The crop starts only when the first
     * result is PERMISSION_GRANTED.
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            if (mCropImageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // required permissions granted, start crop image activity
                startCropImageActivity(context, mCropImageUri);
            }
        }
    }

    /**
     * Reports whether any instance of this screen is between onStart and onStop.
     */
    public static boolean isActivityForeground() {
        return isActivityForeground;
    }
}
