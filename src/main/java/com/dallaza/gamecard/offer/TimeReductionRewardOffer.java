/*
 * Marks a reward offer kind that adds no members beyond RewardOffer.
 */
package com.dallaza.gamecard.offer;

import com.dallaza.gamecard.RewardOffer;

public interface TimeReductionRewardOffer extends RewardOffer {
}
