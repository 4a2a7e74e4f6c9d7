/*
 * Reward that adds only a flag telling whether a video was watched.
 */
package com.dallaza.gamecard.reward;

import com.dallaza.gamecard.Reward;

public interface TurnReminderReward extends Reward{
    boolean isWatchedVideo();
}
