package com.dallaza.gamecard;

import java.io.Serializable;

/**
 * Reward container.
 */
public interface Reward extends Serializable {

  /**
   * Defines opt-in reward.
   */
  int TYPE_OPTIN = 0;

  /**
   * Defines daily reward.
   */
  int TYPE_DAILY = 1;

  /**
   * Defines turn reminder reward.
   */
  int TYPE_TURN_REMINDER = 2;

  /**
   * Defines time reduction reward.
   */
  int TYPE_TIME_REDUCTION = 3;

  /**
   * Defines resource.
   */
  int TYPE_RESOURCE = 4;

  /**
   * Gets wrapped reward offer instance.
   *
   * @return {@link RewardOffer} instance.
   */
  RewardOffer getRewardOffer();

  /**
   * Gets reward type.
   * Can be {@link #TYPE_OPTIN}, {@link #TYPE_DAILY}, {@link #TYPE_TURN_REMINDER},
   * {@link #TYPE_TIME_REDUCTION} or {@link #TYPE_RESOURCE}.
   *
   * @return reward type.
   */
  int getType();
}
