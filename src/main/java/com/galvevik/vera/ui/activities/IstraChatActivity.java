/*
 * Lists the text-message conversations. Each start asks TextMessages for a fresh list, and the
 * answer comes back as a sticky TextMessages event on the main thread. That event replaces the
 * adapter's whole content and switches the empty-state view. Nothing ever loads a further range:
 * the scroll listener is only there because the adapter's constructor takes one.
 */
package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.TextMessage;
import com.galvevik.vera.core.models.TextMessages;
import com.galvevik.vera.ui.adapters.TextMessageRecyclerViewAdapter;
import com.galvevik.vera.ui.adapters.UpdatingRangeRecyclerViewScrollListener;
import com.galvevik.vera.utils.Ui;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The conversations of the text messages (the chat of a profile without the Matrix chat), the
 * latest first. A row opens the conversation (IstraChatDetailActivity). Reached from the bottom
 * bar (NavigateTo.istraChatActivity).
 */
public class IstraChatActivity extends BaseActivity {

    /**
     * Built in onCreate and filled only by onMessageEvent.
     */
    private TextMessageRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_istra_chat);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_text_messages);

        RecyclerView list = findViewById(R.id.text_messages_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        // The server gives every conversation at once: there is no further range to load.
        UpdatingRangeRecyclerViewScrollListener scrollListener = new UpdatingRangeRecyclerViewScrollListener(layoutManager, 50) {
            @Override
            public void onLoadRange(Range range) {
            }
        };
        adapter = new TextMessageRecyclerViewAdapter(scrollListener, new TextMessage());
        list.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the screen, so conversations that changed meanwhile show up.
        TextMessages.fetch(this);
    }

    /**
     * Because the subscription is sticky, the last TextMessages posted is delivered as soon as the
     * screen registers, so the previous list shows while the new fetch runs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(TextMessages textMessages) {
        // A failed fetch leaves the list and the empty view as they were, rather than blanking
        // them.
        if (textMessages.failedFetch) {
            return;
        }
        // Arrays.asList is fixed-size and backed by the event's array, so the adapter gets its own
        // resizable copy.
        adapter.setContent(new ArrayList<>(Arrays.asList(textMessages.items)));
        findViewById(R.id.text_messages_empty).setVisibility(textMessages.items.length == 0 ? View.VISIBLE : View.GONE);
    }
}
