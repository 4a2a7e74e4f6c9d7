/*
 * Reward that adds one integer reward value and nothing else.
 */
package com.dallaza.gamecard.reward;

import com.dallaza.gamecard.Reward;

public interface OptInReward extends Reward{
    int getRewardValue();
}
