/*
 * Holds a resource offer's two item reward values and a bonus on top of the shared offer fields,
 * and round-trips them through JSON. toJson adds three keys to the base output, and fromJson reads
 * the same keys back after the base fields. A missing key makes getInt throw, and the error is
 * rethrown unchecked. resolveParameter exposes the three values by name, matched
 * case-insensitively.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.ResourceRewardOffer;

import org.json.JSONObject;

public class ResourceRewardOfferImpl extends BaseRewardOffer implements ResourceRewardOffer {

    /**
     * Used by PersistenceStore.parseOffer; the fields stay zero until fromJson fills them.
     */
    ResourceRewardOfferImpl() {
        // Prevent direct access
    }

    ResourceRewardOfferImpl(String name) {
        super(name);
    }

    @Override
    public void setRewardValues(int item1RewardValue, int item2RewardValue) {
        // Both item values are set together; neither can be changed on its own.
        this.item1RewardValue = item1RewardValue;
        this.item2RewardValue = item2RewardValue;
    }

    @Override
    public int getItem1RewardValue() {
        return item1RewardValue;
    }

    @Override
    public int getItem2RewardValue() {
        return item2RewardValue;
    }

    @Override
    public void setBonusValue(int val) {
        bonusValue = val;
    }

    @Override
    public int getBonusValue() {
        return bonusValue;
    }

    private int item1RewardValue;
    private int item2RewardValue;
    private int bonusValue;

    @Override
    JSONObject toJson() {
        try {
            JSONObject jsonObject = super.toJson();

            jsonObject.put("item1RewardValue", item1RewardValue);
            jsonObject.put("item2RewardValue", item2RewardValue);
            jsonObject.put("bonusValue", bonusValue);
            return jsonObject;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    void fromJson(JSONObject jsonObject) {
        try {
            super.fromJson(jsonObject);
            item1RewardValue = jsonObject.getInt("item1RewardValue");
            item2RewardValue = jsonObject.getInt("item2RewardValue");
            bonusValue = jsonObject.getInt("bonusValue");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    String resolveParameter(String name) {
        if ("item1Reward".equalsIgnoreCase(name)) {
            return String.valueOf(getItem1RewardValue());
        } else if ("item2Reward".equalsIgnoreCase(name)) {
            return String.valueOf(getItem2RewardValue());
        } else if ("bonus".equalsIgnoreCase(name)) {
            return String.valueOf(getBonusValue());
        }

        // Any unknown name, including null, gives this marker string.
        return "INVALID_PARAMETER_NAME";
    }

    @Override
    public int getType() {
        return Reward.TYPE_RESOURCE;
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
