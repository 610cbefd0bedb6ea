package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the cards of the list the user tapped to the player it starts.
 */
public final class PlayDataHolder {
    /**
     * Static, so the cards outlive the step from the list's tap to the player's start.
     */
    private static final List<CardModel> cards = new ArrayList<>();

    private PlayDataHolder() {
    }

    public static void setCards(List<CardModel> list) {
        cards.clear();
        if (list != null) {
            cards.addAll(list);
        }
    }

    /** A copy of the cards last set. */
    public static List<CardModel> getCards() {
        // The list is copied but the cards are not, so flags the player sets show in the list's
        // cards too.
        return new ArrayList<>(cards);
    }
}
