package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.ApplicationCapabilities;
import com.galvevik.vera.core.models.ForwardingRules;
import com.galvevik.vera.ui.adapters.ForwardingRuleRecyclerViewAdapter;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The user's call forwarding rules. Each row expands to delete, open or switch its rule; the add
 * button (when the server lets the user create rules) opens the rule wizard.
 */
public class ForwardingRulesActivity extends BaseActivity {

    private final ForwardingRuleRecyclerViewAdapter adapter = new ForwardingRuleRecyclerViewAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forwarding_rules);

        Ui.setupToolBar(this, R.id.toolbar_subpage);
        Ui.setToolbarTitle(this, R.string.title_activity_forwarding_rules);

        RecyclerView list = findViewById(R.id.forwarding_rules_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        View add = findViewById(R.id.button_add_forwarding_rule);
        add.setVisibility(new ApplicationCapabilities(this).isForwardingCRUDSupported() ? View.VISIBLE : View.GONE);
        // No extra: the wizard opens in creation mode.
        add.setOnClickListener(v -> NavigateTo.forwardingRuleCreationActivity(v.getContext(), null));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read again on every return, so a rule created, changed or deleted in the wizard shows.
        ForwardingRules.fetch(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ForwardingRules rules) {
        findViewById(R.id.forwarding_rules_loader).setVisibility(View.GONE);
        findViewById(R.id.forwarding_rules_empty).setVisibility(rules.results.length == 0 ? View.VISIBLE : View.GONE);
        adapter.setValues(rules);
    }
}
