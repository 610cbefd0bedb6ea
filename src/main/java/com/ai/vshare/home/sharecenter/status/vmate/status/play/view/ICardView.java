/*
 * Declares what every card view provides: creation from a Context, its root View and card type,
 * binding and unbinding against a CardModel and PlayController, and window attach and detach
 * callbacks.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play.view;

import android.content.Context;
import android.support.annotation.Keep;
import android.view.View;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.PlayController;

/**
 * 卡片接口.
 */
@Keep
public interface ICardView {
    void onCreate(Context context);

    View getView();

    int getCardType();

    void onUnbind(PlayController util);

    void onBind(CardModel model, PlayController util);

    void onViewAttachedToWindow();

    void onViewDetachedFromWindow();
}
