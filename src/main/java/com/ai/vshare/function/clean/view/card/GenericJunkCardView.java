/*
 * Extends the base junk card so that a type-2 card behaves differently from the rest. A click on
 * that card opens the share screen with the argument "3", and its description is built from a size
 * read from preferences. Every other type reports the click and starts the junk clean, and keeps
 * the base description.
 */
package com.ai.vshare.function.clean.view.card;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;

import com.ai.vshare.R;
import com.ai.vshare.function.clean.model.JunkCardModel;
import com.ai.vshare.home.ShareActivity;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.junkclean.stats.JunkCleanStats;
import com.dorrorex.util.FileUtils;

public class GenericJunkCardView extends JunkCardView implements View.OnClickListener {
    public GenericJunkCardView(Context context) {
        super(context);
    }

    public GenericJunkCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void onCardClick() {
        JunkCleanStats.report(statKey(model.type));
        if (model.type == 2) {
            ShareActivity.start(getContext(), "3");
        } else {
            launchJunkClean(model);
        }
    }

    @Override
    public void setDescription(String text) {
        if (model.type == 2) {
            if (descriptionView != null) {
                // The size comes from the stored "keyJunkCleanSize" value rather than from the
                // passed text, and is parsed as HTML once inserted into the string resource.
                String size = FileUtils.formatSize(PrefsHelper.getLong("keyJunkCleanSize"));
                descriptionView.setText(Html.fromHtml(getResources().getString(R.string.ao, size)));
            }
        } else {
            super.setDescription(text);
        }
    }

    @Override
    public final void bindData(JunkCardModel junkCardModel) {
        super.bindData(junkCardModel);
    }
}
