/*
 * Tracks a resource reward's base value and whether the player watched the video, both set after
 * construction, and derives the total from them. The total adds the offer's bonus only when the
 * video was watched, so the stored offer must implement ResourceRewardOffer, as the constructor
 * requires.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.ResourceRewardOffer;
import com.dallaza.gamecard.reward.ResourceReward;

/**
 * Implements {@link ResourceReward}.
 */
public class ResourceRewardImpl extends AbstractRewardBase implements ResourceReward {

    @SuppressWarnings("unused")
    private ResourceRewardImpl() {
        // Prevent access
    }

    /**
     * Creates a reward for the given offer.
     *
     * @param offer The associated offer.
     */
    public ResourceRewardImpl(ResourceRewardOffer offer) {
        super.offer = offer;
    }

    @Override
    public boolean isWatchedVideo() {
        return watchedVideo;
    }

    public void setWatchedVideo(boolean val) {
        this.watchedVideo = val;
    }

    @Override
    public int getRewardValue() {
        return reward;
    }

    public void setReward(int val) {
        this.reward = val;
    }

    @Override
    public int getTotalRewardValue() {
        // Example: reward 20 with an offer bonus of 5 gives 25 when watched and 20 otherwise.
        return watchedVideo ? getRewardValue() + ((ResourceRewardOffer) offer).getBonusValue() : reward;
    }

    private int reward;
    private boolean watchedVideo;

    @Override
    String resolveParameter(String name) {
        if ("reward".equalsIgnoreCase(name)) {
            return String.valueOf(getRewardValue());
        } else if ("totalReward".equalsIgnoreCase(name)) {
            return String.valueOf(getTotalRewardValue());
        }

        // Names are matched case-insensitively; any other name gives this marker string.
        return "INVALID_PARAMETER_NAME";
    }

    @Override
    public int getType() {
        return Reward.TYPE_RESOURCE;
    }
}
