/*
 * Reward that adds a single total reward value as an integer.
 */
package com.dallaza.gamecard.reward;

import com.dallaza.gamecard.Reward;

public interface DailyReward extends Reward {

    int getTotalRewardValue();
}
