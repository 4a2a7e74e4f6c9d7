/*
 * Holds the four integer settings of a daily offer (reward, bonus, minimum bonus and spinner mode)
 * on top of the shared offer fields, and converts them to and from JSON. toJson and fromJson
 * extend the base class with matching keys, so a saved offer reloads with the same values.
 * resolveParameter maps template names, matched case-insensitively, to these values.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.DailyRewardOffer;

import org.json.JSONObject;

/**
 * Implements {@link DailyRewardOffer}.
 */
public final class DailyRewardOfferImpl extends BaseRewardOffer implements DailyRewardOffer {

    /**
     * Used by PersistenceStore.parseOffer; all fields stay zero until fromJson runs.
     */
    DailyRewardOfferImpl() {
        // Prevent direct access
    }

    DailyRewardOfferImpl(String name) {
        super(name);
    }

    @Override
    public void setRewardValue(int val) {
        this.rewardValue = val;
    }

    @Override
    public int getRewardValue() {
        return this.rewardValue;
    }

    @Override
    public void setBonusValue(int val) {
        this.bonusValue = val;
    }

    @Override
    public int getBonusValue() {
        return this.bonusValue;
    }

    @Override
    public void setMinBonusValue(int val) {
        this.minBonusValue = val;
    }

    @Override
    public int getMinBonusValue() {
        return this.minBonusValue;
    }

    @Override
    public void setSpinnerMode(int mode) {
        this.spinnerMode = mode;
    }

    @Override
    public int getSpinnerMode() {
        return this.spinnerMode;
    }

    private int rewardValue;
    private int bonusValue;
    private int minBonusValue;
    private int spinnerMode;

    @Override
    public int getType() {
        return Reward.TYPE_DAILY;
    }

    @Override
    JSONObject toJson() {
        try {
            // Base fields are written first, then these four keys; any JSON error is rethrown
            // unchecked.
            JSONObject jsonObject = super.toJson();

            jsonObject.put("rewardValue", this.rewardValue);
            jsonObject.put("bonusValue", this.bonusValue);
            jsonObject.put("minBonusValue", this.minBonusValue);
            jsonObject.put("spinnerMode", this.spinnerMode);
            return jsonObject;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    void fromJson(JSONObject jsonObject) {
        try {
            super.fromJson(jsonObject);
            // getInt throws when a key is absent, so data missing any of these four keys fails to
            // load rather than defaulting to zero.
            this.rewardValue = jsonObject.getInt("rewardValue");
            this.bonusValue = jsonObject.getInt("bonusValue");
            this.minBonusValue = jsonObject.getInt("minBonusValue");
            this.spinnerMode = jsonObject.getInt("spinnerMode");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    String resolveParameter(String name) {
        if ("reward".equalsIgnoreCase(name)) {
            return String.valueOf(getRewardValue());
        } else if ("bonus".equalsIgnoreCase(name)) {
            return String.valueOf(getBonusValue());
        } else if ("minBonus".equalsIgnoreCase(name)) {
            return String.valueOf(getMinBonusValue());
        } else if ("maxReward".equalsIgnoreCase(name)) {
            // maxReward is the sum of reward and bonus; for example, 10 and 5 give "15".
            return String.valueOf(getRewardValue() + getBonusValue());
        }

        // Reached for any unknown name, including null, since equalsIgnoreCase(null) is false.
        return "INVALID_PARAMETER_NAME";
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged; the
        // declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
