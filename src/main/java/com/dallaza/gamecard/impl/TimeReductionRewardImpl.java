/*
 * Reward for a time-reduction offer, reporting TYPE_TIME_REDUCTION through the inherited offer
 * field.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.TimeReductionRewardOffer;
import com.dallaza.gamecard.reward.TimeReductionReward;

public final class TimeReductionRewardImpl extends AbstractRewardBase implements TimeReductionReward {

    private TimeReductionRewardImpl() {
    }

    public TimeReductionRewardImpl(TimeReductionRewardOffer offer) {
        this.offer = offer;
    }

    @Override
    public int getType() {
        return Reward.TYPE_TIME_REDUCTION;
    }

    /**
     * Resolves nothing itself, so OfferTextFormatter falls through to the offer, which handles
     * remainingTime.
     */
    @Override
    protected String resolveParameter(String parameterName) {
        return "INVALID_PARAMETER_NAME";
    }
}
