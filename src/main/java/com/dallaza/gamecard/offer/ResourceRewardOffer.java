/*
 * Reward offer holding two item reward values, set together in one call, plus a bonus value.
 */
package com.dallaza.gamecard.offer;

import com.dallaza.gamecard.RewardOffer;

public interface ResourceRewardOffer extends RewardOffer{

    void setRewardValues(int item1RewardValue, int item2RewardValue);

    int getItem2RewardValue();

    int getItem1RewardValue();

    void setBonusValue(int bonus);

    int getBonusValue();

}
