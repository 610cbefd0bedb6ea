/*
 * Edits the user's display name. The current name is loaded into the input with the cursor at its
 * end. A text watcher shows the save button only for non-blank text that differs from the loaded
 * name, and cuts input longer than 20 characters. Save stores the name, sends the user info and,
 * when the name changed, dispatches an ImageInfo so listeners such as the drawer panel refresh. It
 * then returns RESULT_OK with a "name" extra and closes.
 */
package com.ai.vshare.home.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.data.model.ImageInfo;
import com.ai.vshare.events.ShareEventBus;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.SwofManager;
import com.dorrorex.database.UserPreferences;
import com.dorrorex.model.UserInfo;

/**
 * Modify username
 */

public class NameActivity extends BaseStatActivity implements TextWatcher {
    private TextView saveButton;

    private EditText nameInput;
    private ImageView clearButton;
    /**
     * Snapshot taken on open; afterTextChanged compares the untrimmed text with it.
     */
    private String originalName;

    private UserInfo user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.j);

        saveButton = (TextView) findViewById(R.id.aj);
        saveButton.setOnClickListener(this);

        nameInput = (EditText) findViewById(R.id.eb);
        nameInput.requestFocus();
        user = SwofManager.getInstance().getUserInfo();
        originalName = user.name;
        nameInput.setText(originalName);
        nameInput.setSelection(nameInput.getText().length());

        clearButton = (ImageView) findViewById(R.id.bm);
        clearButton.setOnClickListener(this);
        findViewById(R.id.j7).setOnClickListener(this);

        // The watcher is added after setText, so filling in the current name does not run it.
        nameInput.addTextChangedListener(this);
    }

    @Override
    protected final String getPageName() {
        return "p_n";
    }

    @Override
    protected final String getPageCategory() {
        return "me";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first, then the ids below.
        super.onClick(view);

        switch (view.getId()) {
            case R.id.bm:
                // Clearing fires the watcher, which hides the save button.
                nameInput.setText("");
                break;
            case R.id.j7:
                onBackPressed();
                break;
            case R.id.aj:

                String name = nameInput.getText().toString();
                // toString never returns null, so this branch always runs.
                if (name != null) {
                    // Compares the new text untrimmed with the trimmed stored name; for example, a
                    // stored "Ann " and new "Ann" count as unchanged.
                    boolean nameChanged = !name.equals(user.name.trim());
                    user.setName(name);
                    UserPreferences.saveUserInfo(user);
                    SwofManager.getInstance().sendUserInfo(user);

                    // No event is sent when the name is unchanged or avatarIndex is 1.
                    if (nameChanged && user.avatarIndex != 1) {
                        ImageInfo shareInfo = new ImageInfo();
                        shareInfo.title = user.name;
                        ShareEventBus.dispatch(shareInfo);
                    }
                    // The result is set before onBackPressed, so the caller receives it.
                    setResult(RESULT_OK, new Intent().putExtra("name", user.name));
                }

                // The screen closes even when nothing was saved.
                onBackPressed();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The button shows only when the text is non-empty, not all spaces and different from the
        // loaded name; otherwise it becomes invisible.
        if (!TextUtils.isEmpty(editable) && !editable.toString().equals(originalName) && !editable.toString().trim().equals("")) {
            if (saveButton.getVisibility() != View.VISIBLE) {
                saveButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (saveButton.getVisibility() == View.VISIBLE) {
                saveButton.setVisibility(View.INVISIBLE);
            }
        }

        // Input past 20 characters is cut to the first 20, for example 25 pasted characters become
        // 20. setText runs this method again with 20 characters, which updates the button without
        // cutting again.
        if (editable.length() > 20) {
            nameInput.setText(editable.toString().substring(0, 20));
            nameInput.setSelection(20);
            UiHelper.showToast(this, getString(R.string.cd));
        }
    }
}
