/*
 * Marks a reward kind that adds no members beyond Reward.
 */
package com.dallaza.gamecard.reward;

import com.dallaza.gamecard.Reward;

public interface TimeReductionReward extends Reward{
}
