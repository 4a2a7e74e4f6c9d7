/*
 * Reward exposing total and plain reward values, and whether a video was watched.
 */
package com.dallaza.gamecard.reward;

import com.dallaza.gamecard.Reward;

public interface ResourceReward extends Reward {
  int getTotalRewardValue();

  int getRewardValue();

  boolean isWatchedVideo();
}
