/*
 * Offer of type TYPE_TURN_REMINDER that keeps BaseRewardOffer's JSON form unchanged.
 */
package com.dallaza.gamecard.impl;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.TurnReminderRewardOffer;

import org.json.JSONObject;

public final class TurnReminderOffer extends BaseRewardOffer implements TurnReminderRewardOffer {

    TurnReminderOffer() {
    }

    TurnReminderOffer(String name) {
        super(name);
    }

    @Override
    public int getType() {
        return Reward.TYPE_TURN_REMINDER;
    }

    @Override
    JSONObject toJson() {
        return super.toJson();
    }

    @Override
    void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
    }

    /**
     * No parameter is known here, and TurnReminderRewardImpl resolves none either, so any
     * placeholder in this offer's text renders as the INVALID_PARAMETER_NAME sentinel.
     */
    @Override
    String resolveParameter(String parameterName) {
        return "INVALID_PARAMETER_NAME";
    }

}
