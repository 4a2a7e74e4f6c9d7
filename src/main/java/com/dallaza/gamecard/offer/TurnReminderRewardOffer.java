/*
 * Marks another reward offer kind with no members beyond RewardOffer.
 */
package com.dallaza.gamecard.offer;

import com.dallaza.gamecard.RewardOffer;

public interface TurnReminderRewardOffer extends RewardOffer {
}
