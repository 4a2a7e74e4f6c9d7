/*
 * Stores an opt-in offer's reward range, which defaults to 1 through 99. Each setter writes its
 * field and then saves the whole options set through PersistenceStore, using the context held by
 * the SDK options. The range is serialized under the keys rewardValue and minBonusValue, the same
 * key names the daily offer uses for its own fields.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.OptInRewardOffer;

import org.json.JSONObject;

/**
 * Implements {@link OptInRewardOffer}.
 */
public final class OptInRewardOfferImpl extends BaseRewardOffer implements OptInRewardOffer {

    OptInRewardOfferImpl() {
        // Prevent direct access
    }

    @Override
    public void setMaxRewardValue(int val) {
        this.maxRewardValue = val;

        // Relies on the SDK instance and its options context being available whenever a setter
        // runs.
        GameCardSdkImpl.CardOptions cardOptions = (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();
        PersistenceStore.getInstance().saveOptions(cardOptions.getContext());
    }

    @Override
    public int getMaxRewardValue() {
        return this.maxRewardValue;
    }

    @Override
    public void setMinRewardValue(int val) {
        this.minRewardValue = val;

        GameCardSdkImpl.CardOptions cardOptions = (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();
        PersistenceStore.getInstance().saveOptions(cardOptions.getContext());
    }

    @Override
    public int getMinRewardValue() {
        return this.minRewardValue;
    }

    private int maxRewardValue = 99;
    private int minRewardValue = 1;

    @Override
    public int getType() {
        return Reward.TYPE_OPTIN;
    }

    @Override
    JSONObject toJson() {
        try {
            JSONObject jsonObject = super.toJson();
            // maxRewardValue goes under rewardValue and minRewardValue under minBonusValue.
            // fromJson reads the same keys back, so both methods must change together.
            jsonObject.put("rewardValue", this.maxRewardValue);
            jsonObject.put("minBonusValue", this.minRewardValue);

            return jsonObject;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    void fromJson(JSONObject jsonObject) {
        try {
            super.fromJson(jsonObject);
            // Fields are assigned directly rather than through the setters, so loading does not
            // trigger a save.
            this.maxRewardValue = jsonObject.getInt("rewardValue");
            this.minRewardValue = jsonObject.getInt("minBonusValue");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    String resolveParameter(String name) {
        // Example: with the defaults, maxReward resolves to "99" and minReward to "1".
        if ("maxReward".equalsIgnoreCase(name)) {
            return String.valueOf(getMaxRewardValue());
        } else if ("minReward".equalsIgnoreCase(name)) {
            return String.valueOf(getMinRewardValue());
        }

        return "INVALID_PARAMETER_NAME";
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
