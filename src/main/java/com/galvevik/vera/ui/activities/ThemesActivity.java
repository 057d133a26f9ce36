package com.galvevik.vera.ui.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galvevik.vera.R;
import com.galvevik.vera.core.models.Settings;
import com.galvevik.vera.utils.Ui;

/**
 * The theme choice, reached from a settings row that is always hidden. The first commit shows
 * nothing of this screen; it offers the two themes Settings knows (1 default, 2 black) and
 * recreates itself in the one chosen. Its views are built here, as it has no layout.
 */
public class ThemesActivity extends BaseActivity {

    private static final int THEME_DEFAULT = 1;
    private static final int THEME_BLACK = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        getLayoutInflater().inflate(R.layout.toolbar_subpage, root, true);
        setContentView(root);
        Ui.setupToolBar(this, R.id.toolbar_subpage);
        ((TextView) findViewById(R.id.toolbar_title)).setText("Theme");

        RadioGroup group = new RadioGroup(this);
        int padding = Ui.dpToPx(this, 16);
        group.setPadding(padding, padding, padding, padding);
        RadioButton light = new RadioButton(this);
        light.setId(THEME_DEFAULT);
        light.setText("Default");
        RadioButton black = new RadioButton(this);
        black.setId(THEME_BLACK);
        black.setText("Black");
        group.addView(light);
        group.addView(black);
        root.addView(group);

        // Checked before the listener is set, so showing the current theme changes nothing.
        group.check(Settings.getPreferedTheme(this) == THEME_BLACK ? THEME_BLACK : THEME_DEFAULT);
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            Settings.setPreferedTheme(getApplicationContext(), checkedId);
            recreate();
        });
    }
}
