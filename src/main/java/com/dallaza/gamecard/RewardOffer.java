package com.dallaza.gamecard;

import java.io.Serializable;
import java.util.Date;

/**
 * Reward offer interface.
 */
public interface RewardOffer extends Serializable {

  /**
   * Returns reward offer name.
   *
   * @return reward offer name.
   */
  String getName();

  /**
   * Returns reward offer type. Can be {@link Reward#TYPE_OPTIN},
   * {@link Reward#TYPE_DAILY}, {@link Reward#TYPE_TURN_REMINDER},
   * {@link Reward#TYPE_TIME_REDUCTION} or {@link Reward#TYPE_RESOURCE}.
   *
   * @return reward offer type.
   */
  int getType();

  /**
   * Gets expiration time as a {@link Date}.
   *
   * @return expiration time.
   */
  Date getExpirationTime();

  /**
   * Sets expiration time for the offer.
   *
   * @param date expiration time as {@link Date}.
   */
  void setExpirationTime(Date date);

  /**
   * Gets scheduled time as a {@link Date}.
   *
   * @return reward offer scheduled time {@link Date}.
   */
  Date getScheduledTime();

  /**
   * Checks if reward offer is expired.
   *
   * @return true if expired; otherwise false.
   */
  boolean isExpired();

  /**
   * Sets the layout name prefix.
   *
   * @param prefix string.
   */
  void setLayoutNamePrefix(String prefix);
}
