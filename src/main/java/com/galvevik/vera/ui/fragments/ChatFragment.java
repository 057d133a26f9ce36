package com.galvevik.vera.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ChatMessages;
import com.galvevik.vera.ui.adapters.ChatRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.EndlessRecyclerViewScrollListener;
import com.galvevik.vera.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The messages of one conversation, newest at the bottom; scrolling up loads the older ones, a
 * page at a time. Hosted by IstraChatDetailActivity (static fragment), which names the
 * conversation with init.
 */
public class ChatFragment extends EventBusSubscriberFragment {

    private static final int PAGE_LENGTH = 40;

    private String threadID;
    private RecyclerView chatList;
    private View emptyView;
    private ChatRecyclerViewAdapter adapter;

    /**
     * Constructor public mandatory.
     */
    public ChatFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        chatList = view.findViewById(R.id.chat_list);
        emptyView = view.findViewById(R.id.chat_empty);

        // The pages come newest first: the list is drawn from the bottom up.
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, true);
        chatList.setLayoutManager(layoutManager);
        EndlessRecyclerViewScrollListener scrollListener = new EndlessRecyclerViewScrollListener(layoutManager, 5) {
            @Override
            public void onLoadMore(int offset) {
                if (threadID != null && getContext() != null) {
                    ChatMessages.fetchThread(getContext(), threadID, PAGE_LENGTH, offset);
                } else {
                    setLoading(false);
                }
            }
        };
        adapter = new ChatRecyclerViewAdapter(scrollListener);
        chatList.setAdapter(adapter);
        chatList.addOnScrollListener(scrollListener);
    }

    /**
     * Shows the conversation: its newest messages are fetched.
     *
     * @param threadID the conversation (the contact id of the other party)
     */
    public void init(String threadID) {
        this.threadID = threadID;
        // The page of another conversation, kept sticky, must not show here.
        EventBus.getDefault().removeStickyEvent(ChatMessages.class);
        if (getContext() == null || threadID == null) {
            Logger.w("No conversation to show.");
            return;
        }
        ChatMessages.fetchThread(getContext(), threadID, PAGE_LENGTH, 0);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ChatMessages chatMessages) {
        if (adapter == null || (threadID != null && !threadID.equals(chatMessages.threadID))) {
            return;
        }
        if (chatMessages.failedFetch) {
            adapter.dontAddContent();
            return;
        }
        // The conversation the server answered for: the activity, too, sends to it from now on.
        threadID = chatMessages.threadID;
        adapter.setRemotes(chatMessages.remotes);
        if (chatMessages.offset > 0 && chatMessages.items.length == 0) {
            adapter.dontAddContent();
            return;
        }
        adapter.addContent(chatMessages);
        if (chatMessages.offset == 0) {
            chatList.scrollToPosition(0);
        }
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
