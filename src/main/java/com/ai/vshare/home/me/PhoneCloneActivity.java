/*
 * Four-question survey about phone cloning. Submit checks that each question has at least one
 * answer and shows a toast if one does not. Otherwise it builds an answer string and sets the flag
 * the drawer panel checks to block reopening. It then logs an event with the answers under "kpa"
 * and goes back. The base class supplies the layout from getLayoutId.
 */
package com.ai.vshare.home.me;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseLayoutActivity;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.stats.WaLog;

public class PhoneCloneActivity extends BaseLayoutActivity {
    /**
     * Question one has four options, two has two, three has three, and four has six check boxes.
     * The builder below handles any number checked in each.
     */
    private RadioButton oneHalfRadio, oneOneRadio, oneTwoRadio, oneMoreRadio;
    private RadioButton twoYesRadio, twoNoRadio;
    private RadioButton threeComputerRadio, threePhoneRadio, threeNotKnowRadio;
    private CheckBox fourContactsBox, fourSmsBox, fourCallHistoryBox, fourPicBox, fourVideoBox, fourAppBox;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bb);

        oneHalfRadio = (RadioButton) findViewById(R.id.ey);
        oneOneRadio = (RadioButton) findViewById(R.id.f0);
        oneTwoRadio = (RadioButton) findViewById(R.id.ez);
        oneMoreRadio = (RadioButton) findViewById(R.id.ex);

        twoYesRadio = (RadioButton) findViewById(R.id.f4);
        twoNoRadio = (RadioButton) findViewById(R.id.f5);

        threeComputerRadio = (RadioButton) findViewById(R.id.f1);
        threePhoneRadio = (RadioButton) findViewById(R.id.f3);
        threeNotKnowRadio = (RadioButton) findViewById(R.id.f2);

        fourContactsBox = (CheckBox) findViewById(R.id.et);
        fourSmsBox = (CheckBox) findViewById(R.id.ew);
        fourCallHistoryBox = (CheckBox) findViewById(R.id.ev);
        fourPicBox = (CheckBox) findViewById(R.id.es);
        fourVideoBox = (CheckBox) findViewById(R.id.er);
        fourAppBox = (CheckBox) findViewById(R.id.eu);

        submitButton = (Button) findViewById(R.id.gw);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // every question needs at least one answer
                if ((!oneHalfRadio.isChecked() && !oneOneRadio.isChecked() && !oneTwoRadio.isChecked() && !oneMoreRadio.isChecked()) ||
                        (!twoYesRadio.isChecked() && !twoNoRadio.isChecked()) ||
                        (!threeComputerRadio.isChecked() && !threePhoneRadio.isChecked() && !threeNotKnowRadio.isChecked()) ||
                        (!fourContactsBox.isChecked() && !fourSmsBox.isChecked() && !fourCallHistoryBox.isChecked() && !fourPicBox.isChecked()
                        && !fourVideoBox.isChecked() && !fourAppBox.isChecked())) {
                    Toast.makeText(PhoneCloneActivity.this, R.string.cz, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Format is "one>" answers ";two>" answers ";three>" answers ";four>" answers.
                // Each question's first option has no leading comma and the others do, so a list
                // starts with a comma when the first option is unchecked. For example, two, yes,
                // phone, pic and app give "one>,two;two>yes;three>,phone;four>,pic,app".
                StringBuilder sb = new StringBuilder("one>");
                if (oneHalfRadio.isChecked()) {
                    sb.append("half");
                }
                if (oneOneRadio.isChecked()) {
                    sb.append(",one");
                }
                if (oneTwoRadio.isChecked()) {
                    sb.append(",two");
                }
                if (oneMoreRadio.isChecked()) {
                    sb.append(",more");
                }
                sb.append(";two>");
                if (twoYesRadio.isChecked()) {
                    sb.append("yes");
                }
                if (twoNoRadio.isChecked()) {
                    sb.append(",no");
                }
                sb.append(";three>");
                if (threeComputerRadio.isChecked()) {
                    sb.append("computer");
                }
                if (threePhoneRadio.isChecked()) {
                    sb.append(",phone");
                }
                if (threeNotKnowRadio.isChecked()) {
                    sb.append(",notknow");
                }
                sb.append(";four>");
                if (fourContactsBox.isChecked()) {
                    sb.append("contacts");
                }
                if (fourSmsBox.isChecked()) {
                    sb.append(",sms");
                }
                if (fourCallHistoryBox.isChecked()) {
                    sb.append(",callhistory");
                }
                if (fourPicBox.isChecked()) {
                    sb.append(",pic");
                }
                if (fourVideoBox.isChecked()) {
                    sb.append(",video");
                }
                if (fourAppBox.isChecked()) {
                    sb.append(",app");
                }

                // collect user-filled answer log
                String answerResult = sb.toString();

                // The flag is stored before logging; after it is set, the drawer shows a toast
                // instead of this screen.
                PrefsHelper.setBooleanTrue("keyHasPhoneAnswerd");
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "event";
                builder.module = "share";
                builder.page = "me";
                builder.putExtra("kpa", answerResult).send();

                // Closes the screen after a successful submit.
                onBackPressed();
            }
        });
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.k;
    }

    @Override
    protected final String getPageName() {
        return "pclone";
    }

    @Override
    protected final String getPageCategory() {
        return "me";
    }
}
