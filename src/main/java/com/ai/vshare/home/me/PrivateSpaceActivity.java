/*
 * Runs a survey of three questions answered with radio buttons. The submit click first checks that
 * each question has a checked option. If so, it builds a text summary of the checked options,
 * marks in preferences that the survey was answered, logs the summary as an event and closes the
 * screen. If any question is unanswered it shows a toast instead. The buttons are looked up once
 * in onCreate for the check, while the summary looks them up again by the same ids.
 */
package com.ai.vshare.home.me;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseLayoutActivity;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.stats.WaLog;

public class PrivateSpaceActivity extends BaseLayoutActivity {

  @Override
  protected final int getLayoutId() {
    return R.layout.m;
  }

  @Override
  protected final String getPageName() {
    return "private";
  }

  @Override
  protected final String getPageCategory() {
    return "me";
  }

  /**
   * The first three answer question one, the next three question two and the last two question
   * three, matching the groups checked in the submit handler.
   */
  private RadioButton coolRadio, notInterestedRadio, hardToSayRadio, yesRadio, sometimesRadio, noRadio, blurRadio, notBlurRadio;
  private Button submitButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.bc);
    coolRadio = (RadioButton) findViewById(R.id.u);
    notInterestedRadio = (RadioButton) findViewById(R.id.w);
    hardToSayRadio = (RadioButton) findViewById(R.id.v);
    yesRadio = (RadioButton) findViewById(R.id.z);
    sometimesRadio = (RadioButton) findViewById(R.id.a1);
    noRadio = (RadioButton) findViewById(R.id.a0);
    blurRadio = (RadioButton) findViewById(R.id.x);
    notBlurRadio = (RadioButton) findViewById(R.id.y);

    submitButton = (Button) findViewById(R.id.gw);
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // every question needs at least one answer before submitting
        boolean oneChecked = coolRadio.isChecked() || notInterestedRadio.isChecked() || hardToSayRadio.isChecked();
        boolean twoChecked = yesRadio.isChecked() || sometimesRadio.isChecked() || noRadio.isChecked();
        boolean threeChecked = blurRadio.isChecked() || notBlurRadio.isChecked();
        if (oneChecked && twoChecked && threeChecked) {
          // Each section is a label and ">" followed by its checked options, with sections joined
          // by ";". For example, with cool, no and blur checked the result is
          // "one>cool;two>no;three>blur".
          StringBuilder sb = new StringBuilder();
          sb.append("one>");
          if (((RadioButton) findViewById(R.id.u)).isChecked()) {
            sb.append("cool");
          }
          if (((RadioButton) findViewById(R.id.w)).isChecked()) {
            // Every option after the first in a section carries a leading comma, so a lone later
            // choice yields text such as "one>,not interested".
            sb.append(",not interested");
          }
          if (((RadioButton) findViewById(R.id.v)).isChecked()) {
            sb.append(",hard to say");
          }

          sb.append(";two>");
          if (((RadioButton) findViewById(R.id.z)).isChecked()) {
            sb.append("yes");
          }
          if (((RadioButton) findViewById(R.id.a1)).isChecked()) {
            sb.append(",sometimes");
          }
          if (((RadioButton) findViewById(R.id.a0)).isChecked()) {
            sb.append(",no");
          }

          sb.append(";three>");
          if (((RadioButton) findViewById(R.id.x)).isChecked()) {
            sb.append("blur");
          }
          if (((RadioButton) findViewById(R.id.y)).isChecked()) {
            sb.append(",notblur");
          }

          String answer = sb.toString();
          // Stored under this exact key spelling, so any reader of the flag must use the same
          // string.
          PrefsHelper.setBooleanTrue("keyHasPrivateAnswerd");
          WaLog.Builder builder = new WaLog.Builder();
          builder.logType = "event";
          builder.module = "share";
          builder.page = "me";
          builder.putExtra("pra", answer).send();

          // The screen closes only after a complete submission; the toast branch keeps it open for
          // another try.
          onBackPressed();
        } else {
          Toast.makeText(PrivateSpaceActivity.this, R.string.cz, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }
}
