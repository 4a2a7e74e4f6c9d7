/*
 * Computes a daily reward's total from its offer and two mutable amounts, reward and bonus, and
 * resolves named text parameters. The constructor seeds reward from the offer's reward value, and
 * setReward and setBonus can change either amount later. The offer's spinner mode decides whether
 * the stored reward or the offer's reward feeds the total. The offer must therefore be a
 * DailyRewardOfferImpl, or the casts fail.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.DailyRewardOffer;
import com.dallaza.gamecard.reward.DailyReward;

/**
 * Implements {@link DailyReward}.
 */
public final class DailyRewardImpl extends AbstractRewardBase implements DailyReward {

    @SuppressWarnings("unused")
    private DailyRewardImpl() {
        // Prevent access
    }

    /**
     * Creates a reward for the given offer.
     *
     * @param offer The associated offer.
     */
    public DailyRewardImpl(DailyRewardOffer offer) {
        super.offer = offer;
        // Seeds the stored reward so the before-video total is meaningful before setReward is
        // called.
        this.reward = offer.getRewardValue();
    }

    @Override
    public int getTotalRewardValue() {
        int totalValue;

        // Only the before-video mode uses the stored reward. An unknown mode ignores the stored
        // bonus and uses the offer's bonus instead. Example: offer reward 10 with bonus set to 5
        // in no-spinner mode gives 15.
        switch (((DailyRewardOfferImpl) offer).getSpinnerMode()) {
            case DailyRewardOffer.SPINNER_MODE_NO_SPINNER:
                totalValue = ((DailyRewardOfferImpl) offer).getRewardValue() + this.bonus;
                break;

            case DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO:
                totalValue = this.reward + this.bonus;
                break;

            case DailyRewardOffer.SPINNER_MODE_AFTER_VIDEO:
                totalValue = ((DailyRewardOfferImpl) offer).getRewardValue() + this.bonus;
                break;

            default:
                totalValue = ((DailyRewardOfferImpl) offer).getRewardValue() + ((DailyRewardOfferImpl) offer).getBonusValue();
                break;
        }

        return totalValue;
    }

    public void setReward(int val) {
        this.reward = val;
    }

    public void setBonus(int val) {
        this.bonus = val;
    }

    private int reward;
    private int bonus;

    @Override
    public int getType() {
        return Reward.TYPE_DAILY;
    }

    @Override
    protected String resolveParameter(String name) {
        DailyRewardOfferImpl rewardOffer = (DailyRewardOfferImpl) offer;

        if ("totalReward".equalsIgnoreCase(name)) {
            return String.valueOf(getTotalRewardValue());
        } else if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO) {
            if ("reward".equalsIgnoreCase(name)) {
                return String.valueOf(reward);
            } else if ("bonus".equalsIgnoreCase(name)) {
                return String.valueOf(bonus);
            }
        }

        return "INVALID_PARAMETER_NAME";
    }
}
