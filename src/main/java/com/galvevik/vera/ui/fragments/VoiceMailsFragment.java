package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.domain.MediaPlayerWrapper;
import com.galvevik.vera.core.models.Log;
import com.galvevik.vera.core.models.voicemail.VoicemailDetail;
import com.galvevik.vera.core.models.voicemail.Voicemails;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.ui.adapters.VoiceMailRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The voicemails page of HistoryActivity: the messages, VOICEMAIL_RESULT_NR_OF_VALUES a page, the
 * latest first (VoiceMailRecyclerViewAdapter). It owns the player: a row's play button makes its
 * VoicemailDetail post a PlayMessage, played here; the player's position moves the row's seek bar.
 */
public class VoiceMailsFragment extends EventBusSubscriberFragment {

    static final int VOICEMAIL_RESULT_NR_OF_VALUES = 50;
    /**
     * End of the last requested page: scrolling back up does not fetch again.
     */
    private int mSavedRangeEnd = VOICEMAIL_RESULT_NR_OF_VALUES;

    private RecyclerView mRecyclerView;
    private TextView mEmptyText;
    private VoiceMailRecyclerViewAdapter mAdapter;
    private UpdatingRangeRecyclerViewScrollListener mScrollListener;

    /**
     * Lives from onStart to onStop.
     */
    private MediaPlayerWrapper mPlayer;
    /**
     * VoicemailDetail.id of the message played last, null when none is playing.
     */
    private String mPlayingId;

    public VoiceMailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.history_list);
        mEmptyText = view.findViewById(R.id.history_empty);
        mEmptyText.setText(R.string.history_voicemails_empty);

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mScrollListener = new UpdatingRangeRecyclerViewScrollListener(layoutManager, VOICEMAIL_RESULT_NR_OF_VALUES, 0, 10, 0, false) {
            @Override
            public void onLoadRange(Range rangeToLoad) {
                if (mSavedRangeEnd < rangeToLoad.endIndex && getContext() != null) {
                    mSavedRangeEnd = rangeToLoad.startIndex + VOICEMAIL_RESULT_NR_OF_VALUES;
                    Voicemails.fetch(getContext(), VOICEMAIL_RESULT_NR_OF_VALUES, rangeToLoad.startIndex);
                }
            }
        };
        mAdapter = new VoiceMailRecyclerViewAdapter(mScrollListener, new VoicemailDetail());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mScrollListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPlayer == null) {
            mPlayer = new MediaPlayerWrapper();
        }
        mPlayer.subscribe();
        mSavedRangeEnd = VOICEMAIL_RESULT_NR_OF_VALUES;
        Voicemails.fetch(requireContext(), VOICEMAIL_RESULT_NR_OF_VALUES, 0);
    }

    /**
     * Leaving the page (another tab, another screen) stops the message.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mPlayingId != null) {
            EventBus.getDefault().post(new MediaPlayerWrapper.PauseAudioPlaying());
            VoiceMailRecyclerViewAdapter.ViewHolder holder = holderOf(mPlayingId);
            if (holder != null) {
                holder.mPlayButton.setChecked(false);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPlayer != null) {
            mPlayer.unSubscribe();
            mPlayer = null;
        }
        mPlayingId = null;
    }

    /**
     * The row showing the message, or null when it is not on screen.
     */
    private VoiceMailRecyclerViewAdapter.ViewHolder holderOf(String id) {
        List<VoicemailDetail> items = mAdapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) != null && items.get(i).id.equals(id)) {
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
                return holder instanceof VoiceMailRecyclerViewAdapter.ViewHolder ? (VoiceMailRecyclerViewAdapter.ViewHolder) holder : null;
            }
        }
        return null;
    }

    /**
     * Sticky: the last page fetched shows at once.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Voicemails voicemails) {
        if (!voicemails.failedFetch) {
            if (voicemails.offset == 0) {
                // A first page starts the list again, so messages deleted meanwhile go away.
                mScrollListener.reset();
                mAdapter.setContent(new ArrayList<>());
            }
            mAdapter.addContentToRange(new ArrayList<>(Arrays.asList(voicemails.items)), voicemails.count, voicemails.offset);
        }
        mEmptyText.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A message to play (its file is on the device). Another message playing is stopped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VoicemailDetail.PlayMessage message) {
        if (mPlayer == null) {
            return;
        }
        if (mPlayingId != null && !mPlayingId.equals(message.id)) {
            VoiceMailRecyclerViewAdapter.ViewHolder previous = holderOf(mPlayingId);
            if (previous != null) {
                previous.mPlayButton.setChecked(false);
            }
        }
        mPlayingId = message.id;
        mPlayer.playVoiceMail(message, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediaPlayerWrapper.ChangingEvent e) {
        VoiceMailRecyclerViewAdapter.ViewHolder holder = holderOf(e.getId());
        if (holder != null && holder.mPlayButton.isChecked()) {
            holder.changeTime(e.getPosition());
        }
    }

    /**
     * The message ended (or could not be played): its row goes back to the start. The counters
     * are fetched again, as the message is now read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MediaPlayerWrapper.CompleteAudioPlaying e) {
        if (mPlayingId != null) {
            VoiceMailRecyclerViewAdapter.ViewHolder holder = holderOf(mPlayingId);
            if (holder != null) {
                holder.mPlayButton.setChecked(false);
                holder.changeTime(0);
            }
            mPlayingId = null;
        }
        if (getContext() != null) {
            Log.fetch(getContext(), true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VoiceMailRecyclerViewAdapter.ExpandItem e) {
        mRecyclerView.smoothScrollToPosition(e.position);
    }
}
