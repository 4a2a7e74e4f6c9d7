/*
 * Reward for a turn-reminder offer that reports TYPE_TURN_REMINDER, keeps a watched-video flag and
 * resolves no template parameters.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.TurnReminderRewardOffer;
import com.dallaza.gamecard.reward.TurnReminderReward;

public final class TurnReminderRewardImpl extends AbstractRewardBase implements TurnReminderReward {

    /**
     * False until setWatchedVideo is called; nothing else in this class changes it.
     */
    private boolean watchedVideo;

    private TurnReminderRewardImpl() {
    }

    public TurnReminderRewardImpl(TurnReminderRewardOffer offer) {
        this.offer = offer;
    }

    @Override
    public boolean isWatchedVideo() {
        return watchedVideo;
    }

    public void setWatchedVideo(boolean watchedVideo) {
        this.watchedVideo = watchedVideo;
    }

    @Override
    public int getType() {
        return Reward.TYPE_TURN_REMINDER;
    }

    /**
     * Always the sentinel, so OfferTextFormatter asks the offer instead, and TurnReminderOffer
     * knows no parameters either.
     */
    @Override
    protected String resolveParameter(String parameterName) {
        return "INVALID_PARAMETER_NAME";
    }
}
