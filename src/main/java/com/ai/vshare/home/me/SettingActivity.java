/*
 * Settings screen. It wires click rows for language, feedback, privacy and a prompt dialog. It
 * shows the parent folder of the manager's file path, the current language and a switch for
 * mobile-data reminders. The switch writes its inverse to the stored "mobile_remind" flag on each
 * change. onDestroy logs the final switch state only when it differs from the state loaded in
 * onCreate. A language picked in the popup arrives through accept, which applies and stores the
 * locale and restarts the home screen in a new task.
 */
package com.ai.vshare.home.me;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseLayoutActivity;
import com.ai.vshare.dialog.DialogListener;
import com.ai.vshare.dialog.PromptDialog;
import com.ai.vshare.events.listener.ResultCallback;
import com.ai.vshare.home.HomeActivity;
import com.ai.vshare.home.me.feedback.FeedbackActivity;
import com.ai.vshare.util.AppConfig;
import com.ai.vshare.util.LocaleHelper;
import com.ai.vshare.util.PrefsHelper;
import com.ai.vshare.widget.LanguagePopup;
import com.dorrorex.SwofManager;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;

import java.io.File;

public class SettingActivity extends BaseLayoutActivity implements CompoundButton.OnCheckedChangeListener, ResultCallback {

  private LanguagePopup languagePopup;
  private TextView languageView;
  private TextView savePathView;
  private TextView detailView;
  private Switch mobileRemindSwitch;
  /**
   * Holds the switch state loaded in onCreate; onDestroy compares it with the final state to
   * decide whether to log a change.
   */
  private boolean initialRemindChecked;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    findViewById(R.id.g4).setOnClickListener(this);
    findViewById(R.id.cf).setOnClickListener(this);
    findViewById(R.id.fb).setOnClickListener(this);
    findViewById(R.id.j8).setOnClickListener(this);
    findViewById(R.id.ja).setOnClickListener(this);
    ((TextView) findViewById(R.id.jw)).setText("2.0.0.0");

    savePathView = (TextView) findViewById(R.id.jd);
    String path = SwofManager.getInstance().getFilePathFor((String) null);
    // show the parent folder of the returned path
    String folder = path.substring(0, path.lastIndexOf(File.separator));
    savePathView.setText(folder);

    languageView = (TextView) findViewById(R.id.j9);
    detailView = (TextView) findViewById(R.id.j_);
    mobileRemindSwitch = (Switch) findViewById(R.id.gx);
    mobileRemindSwitch.setOnCheckedChangeListener(this);
    // Runs only on API levels 16 to 20; setThumbTextPadding needs API 16.
    if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
      mobileRemindSwitch.setThumbTextPadding(CommonUtils.dpToPx(-16.0F));
    }
    setTitle(R.string.be);

    // the stored flag is the inverse of the switch state
    if (SettingsPrefs.getBoolean("mobile_remind")) {
      // The listener is already attached, so if setChecked fires it, it writes back the same
      // inverse value and loading leaves the stored flag unchanged.
      mobileRemindSwitch.setChecked(false);
      initialRemindChecked = false;
    } else {
      mobileRemindSwitch.setChecked(true);
      initialRemindChecked = true;
    }
    languageView.setText(AppConfig.appLanguage);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Hidden on every resume, whatever the layout sets.
    findViewById(R.id.g6).setVisibility(View.GONE);
  }

  @Override
  protected final int getLayoutId() {
    return R.layout.p;
  }

  @Override
  protected final String getPageName() {
    return "set";
  }

  @Override
  protected final String getPageCategory() {
    return "set";
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.cf: {
        startActivity(new Intent(this, FeedbackActivity.class));

        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "ck";
        builder.module = "set";
        builder.page = "set";
        builder.ckUrl = "h";
        builder.send();
        break;
      }
      case R.id.fb: {
        startActivity(new Intent(this, PrivacyActivity.class));

        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "ck";
        builder.module = "set";
        builder.page = "set";
        builder.ckUrl = "p_y";
        builder.send();
        break;
      }
      case R.id.g4: {
        // Created once; its listener is this activity, so a picked language reaches accept.
        if (languagePopup == null) {
          languagePopup = new LanguagePopup(this, AppConfig.LANGUAGES);
          languagePopup.listener = this;
        }
        LanguagePopup popup = languagePopup;
        View anchor = findViewById(R.id.k);
        // With bottom gravity, the y offset places the popup 20 dp above the bottom edge of the
        // window.
        popup.popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, CommonUtils.dpToPx(20.0F));

        // dim the activity behind the popup
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.alpha = 0.7F;
        getWindow().setAttributes(attributes);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "ck";
        builder.module = "set";
        builder.page = "set";
        builder.ckUrl = "c_l";
        builder.send();
        break;
      }
      case R.id.j8: {
        // Only confirm is logged, as "cso"; the click that opens the dialog is logged as "c_s"
        // whichever button is chosen later.
        new PromptDialog(this, new DialogListener() {
          @Override
          public final void onConfirm() {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "ck";
            builder.module = "set";
            builder.page = "set";
            builder.ckUrl = "cso";
            builder.send();
          }

          @Override
          public final void onCancel() {
          }
        }).show();

        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "ck";
        builder.module = "set";
        builder.page = "set";
        builder.ckUrl = "c_s";
        builder.send();
        break;
      }
      default:
        break;
    }
  }

  @Override
  public final void accept(Object item) {
    // Expects the popup to deliver a String language value; any other type fails on these casts.
    LocaleHelper.applyLocale(this, (String) item);
    AppConfig.appLanguage = (String) item;
    PrefsHelper.putString("keyLanguageLocal", (String) item);

    // restart the home screen so the new language takes effect
    Intent intent = new Intent(this, HomeActivity.class);
    // NEW_TASK with CLEAR_TASK finishes the activities in the current task, this one included, so
    // every screen is rebuilt under the new locale.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clears the popup's listener so it no longer refers to this destroyed activity.
    if (languagePopup != null) {
      languagePopup.listener = null;
    }
    // Logs only a net change, so turning the switch off and back on sends nothing. The kms extra
    // is the final switch state as "true" or "false".
    if (initialRemindChecked != mobileRemindSwitch.isChecked()) {
      WaLog.Builder builder = new WaLog.Builder();
      builder.logType = "ck";
      builder.module = "set";
      builder.page = "set";
      builder.ckUrl = "m_d";
      builder.putExtra("kms", String.valueOf(mobileRemindSwitch.isChecked())).send();
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    // Stores the inverse of the switch, so turning reminders on writes mobile_remind = false and
    // turning them off writes true.
    SettingsPrefs.putBoolean("mobile_remind", !isChecked);
  }
}
