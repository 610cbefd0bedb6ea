/*
 * Lets the user edit the display name, with the field prefilled and the cursor placed at the end.
 * The save button is shown only while the text is non-blank and differs from the name the screen
 * opened with. Saving persists the name to UserStore and AppConfig, notifies UserInfoBus listeners
 * when the name really changed, and returns.
 */
package com.ai.vshare.home.me.profile;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseActivity;
import com.ai.vshare.model.user.UserInfo;
import com.ai.vshare.event.UserInfoBus;
import com.ai.vshare.utils.ShareUtils;
import com.dorrorex.bean.UserProfile;
import com.dorrorex.storage.UserStore;
import com.dorrorex.config.AppConfig;

public class NameActivity extends BaseActivity implements TextWatcher {
    private EditText nameInput;
    private UserProfile user;
    private TextView saveButton;
    private ImageView clearButton;
    /**
     * The name the screen opened with; afterTextChanged compares against it to decide whether the
     * save button is shown.
     */
    private String originalName;

    @Override
    protected final String getPageName() {
        return "p_n";
    }

    @Override
    protected final String getParentPageName() {
        return "me";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.r);

        saveButton = (TextView) findViewById(R.id.b7);
        saveButton.setOnClickListener(this);
        nameInput = (EditText) findViewById(R.id.j0);
        nameInput.requestFocus();

        user = AppConfig.getInstance().getUser();
        originalName = user.name;
        nameInput.setText(originalName);

        // move cursor
        nameInput.setSelection(nameInput.getText().length());
        clearButton = (ImageView) findViewById(R.id.dc);
        clearButton.setOnClickListener(this);
        findViewById(R.id.rj).setOnClickListener(this);

        nameInput.addTextChangedListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.dc:
                // Clearing the text triggers afterTextChanged, which hides the save button because
                // the field is empty.
                nameInput.setText("");
                break;
            case R.id.b7:
                String newName = nameInput.getText().toString();
                if (null != newName) {
                    boolean updateAll = false;
                    String oldName = user.name;
                    // The new text is compared with the old name after trimming the old name only.
                    // For example, old "Ann " and new "Ann" count as equal, so no bus event is
                    // sent, though "Ann" is still saved.
                    if (!newName.equals(oldName.trim())) {
                        updateAll = true;
                    }
                    user.setName(newName);
                    UserStore.save(user);
                    AppConfig.getInstance().setUser(user);

                    // Listeners such as the side panel are notified only when the name changed and
                    // the user type is not 1. The event carries the name alone, so its avatar is
                    // null.
                    if (updateAll && user.type != 1) {
                        UserInfo userInfo = new UserInfo();
                        userInfo.name = user.name;
                        UserInfoBus.notifyUserInfoChanged(userInfo);
                    }
                }
                onBackPressed();
                break;
            case R.id.rj:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The button becomes INVISIBLE rather than GONE, so the layout keeps its space while
        // hidden.
        if (TextUtils.isEmpty(s)
                || s.toString().equals(originalName)
                || s.toString().trim().equals("")) {
            if (saveButton.getVisibility() == View.VISIBLE) {
                saveButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (saveButton.getVisibility() != View.VISIBLE) {
                saveButton.setVisibility(View.VISIBLE);
            }
        }

        // Text longer than 20 characters is cut to its first 20 and a toast is shown. The setText
        // call fires this method again with 20 characters, which does not pass this check, so the
        // recursion ends after one pass.
        if (s.length() > 20) {
            nameInput.setText(s.toString().substring(0, 20));
            nameInput.setSelection(20);
            ShareUtils.showToast(this, getString(R.string.f3));
        }
    }
}
