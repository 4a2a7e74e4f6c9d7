/*
 * Reward offer with a settable minimum and maximum reward value.
 */
package com.dallaza.gamecard.offer;

import com.dallaza.gamecard.RewardOffer;

public interface OptInRewardOffer extends RewardOffer{

    void setMinRewardValue(int min);

    int getMinRewardValue();

    void setMaxRewardValue(int max);

    int getMaxRewardValue();
}
