/*
 * Binds one JunkCardModel into a card inflated from a layout. onFinishInflate looks up the text
 * and action views, and bindData fills them from three string arrays indexed by the model's type;
 * binding also makes the card its own click listener. A tap goes to the subclass's onCardClick,
 * which can open the card's category list through launchJunkClean.
 */
package com.ai.vshare.function.clean.view.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.function.clean.model.CardTypes;
import com.ai.vshare.function.clean.model.JunkCardModel;
import com.ai.vshare.function.clean.view.activity.JunkDetailActivity;
import com.dorrorex.util.FileUtils;

/**
 * Base of the junk cards: a title, a description (the junk's size) and an action; a tap opens the
 * card's category through onCardClick.
 */
public abstract class JunkCardView extends LinearLayout implements View.OnClickListener {
    protected JunkCardModel model;
    protected TextView titleView;
    protected TextView descriptionView;
    protected TextView actionTextView;
    protected View actionContainer;

    public JunkCardView(Context context) {
        super(context);
    }

    public JunkCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A layout may lack any of these views. setDescription and setActionText skip an absent
        // view, but bindData uses the title without a check.
        titleView = (TextView) findViewById(R.id.junk_card_title);
        descriptionView = (TextView) findViewById(R.id.junk_card_desc);
        actionTextView = (TextView) findViewById(R.id.junk_card_action_text);
        actionContainer = findViewById(R.id.junk_card_action);
    }

    public void bindData(JunkCardModel model) {
        this.model = model;
        String[] titles = getResources().getStringArray(R.array.junk_card_titles);
        // model.type indexes junk_card_titles, junk_card_hints and junk_card_actions, so each
        // array needs an entry for every type a card can have, up to 6 for USAGE.
        titleView.setText(titles[model.type]);
        // While junkData is null, the card shows its hint instead of a size.
        if (model.junkData != null) {
            setDescription(getResources().getString(R.string.junk_card_size, FileUtils.formatSize(model.junkData.size)));
        } else {
            setDescription(getResources().getStringArray(R.array.junk_card_hints)[model.type]);
        }
        setActionText(model);
    }

    public void setDescription(String text) {
        if (descriptionView != null) {
            descriptionView.setText(text);
        }
    }

    public void setActionText(JunkCardModel model) {
        // The card answers taps only once it has been bound.
        setOnClickListener(this);
        if (actionTextView != null) {
            actionTextView.setText(getResources().getStringArray(R.array.junk_card_actions)[model.type]);
        }
        if (actionContainer != null) {
            actionContainer.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        onCardClick();
    }

    protected abstract void onCardClick();

    protected String statKey(int type) {
        // Gives "card_3" for type 3.
        return "card_" + type;
    }

    /** Opens the card's junk list; the entry the clean screen was opened from goes along. */
    protected void launchJunkClean(JunkCardModel model) {
        Intent intent = new Intent(getContext(), JunkDetailActivity.class);
        // Card types without a junk category, such as STORAGE or SHARE, send -1.
        intent.putExtra("category", CardTypes.toCategory(model.type));
        // The entry is forwarded only when the card lives in an Activity's context.
        if (getContext() instanceof Activity) {
            intent.putExtra("clean_entry", ((Activity) getContext()).getIntent().getStringExtra("clean_entry"));
        }
        getContext().startActivity(intent);
    }
}
