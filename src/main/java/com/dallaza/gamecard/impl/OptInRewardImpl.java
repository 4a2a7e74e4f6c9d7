/*
 * Carries the granted value of an opt-in reward and exposes it as the "reward" parameter. The
 * value starts at zero and is set through setRewardValue; the constructor stores the offer without
 * reading any value from it.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.OptInRewardOffer;
import com.dallaza.gamecard.reward.OptInReward;

/**
 * Implements {@link OptInReward}.
 */
public final class OptInRewardImpl extends AbstractRewardBase implements OptInReward {

    @SuppressWarnings("unused")
    private OptInRewardImpl() {
        // Prevent access
    }

    /**
     * Creates a reward for the given offer.
     *
     * @param offer The associated offer.
     */
    public OptInRewardImpl(OptInRewardOffer offer) {
        super.offer = offer;
    }

    @Override
    public int getRewardValue() {
        return this.rewardValue;
    }

    public void setRewardValue(int value) {
        this.rewardValue = value;
    }

    @Override
    public int getType() {
        return Reward.TYPE_OPTIN;
    }

    private int rewardValue;

    @Override
    protected String resolveParameter(String name) {
        if ("reward".equalsIgnoreCase(name)) {
            return String.valueOf(getRewardValue());
        }

        // Any other name, matched case-insensitively, gives this marker string.
        return "INVALID_PARAMETER_NAME";
    }
}
