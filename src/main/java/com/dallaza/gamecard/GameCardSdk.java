package com.dallaza.gamecard;

import android.content.Context;

import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.offer.OptInRewardOffer;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * GameCard SDK entry point.
 */

public abstract class GameCardSdk {

  /**
   * Event names all start with com.dallaza.gamecard. When one reaches QueueSender.trackEvent
   * as the action, analytics gets only the text after the last dot, e.g. AppLaunched. Keep those
   * last segments distinct or the events merge in reports.
   */
  public static final String EVENT_APP_LAUNCHED =
      "com.dallaza.gamecard.AppLaunched";
  /**
   * Same string as ACTION_PLAY_NOW (INTENT_PREFIX + "PlayNow"), so this event and that action
   * cannot be told apart by value.
   */
  public static final String EVENT_PLAY_NOW = "com.dallaza.gamecard.PlayNow";
  /**
   * Same string as ACTION_PLAY_LATER (INTENT_PREFIX + "PlayLater").
   */
  public static final String EVENT_PLAY_LATER = "com.dallaza.gamecard.PlayLater";
  public static final String EVENT_GAME_CARD_DISPLAYED =
      "com.dallaza.gamecard.GameCardDisplayed";
  public static final String EVENT_GAME_CARD_SCHEDULED =
      "com.dallaza.gamecard.GameCardScheduled";
  public static final String EVENT_GAME_CARD_RESCHEDULED =
      "com.dallaza.gamecard.GameCardReScheduled";
  public static final String EVENT_GAME_CARD_REMINDER_SCHEDULED =
      "com.dallaza.gamecard.GameCardReminderScheduled";
  public static final String EVENT_OPT_IN_STATUS_SUBSCRIBED =
      "com.dallaza.gamecard.OptInStatusSubscribed";
  public static final String EVENT_OPT_IN_STATUS_UNSUBSCRIBED =
      "com.dallaza.gamecard.OptInStatusUnSubscribed";
  public static final String EVENT_OPT_IN_STATUS_RESET =
      "com.dallaza.gamecard.OptInStatusReset";
  public static final String EVENT_VIDEO_REQUESTED =
      "com.dallaza.gamecard.VideoRequested";
  public static final String EVENT_SPINNER_GAME_PLAYED =
      "com.dallaza.gamecard.SpinnerGamePlayed";
  public static final String EVENT_VIDEO_SKIPPED =
      "com.dallaza.gamecard.VideoSkipped";
  public static final String EVENT_VIDEO_WATCHED =
      "com.dallaza.gamecard.VideoWatched";
  public static final String EVENT_GAME_CARD_DISMISSED =
      "com.dallaza.gamecard.GameCardDismissed";
  /**
   * BroadcastReceiver sends this after device boot, once init and rescheduleOffers have run.
   */
  public static final String EVENT_BOOT_COMPLETED =
      "com.dallaza.gamecard.BootCompleted";
  /**
   * BroadcastReceiver sends this after every scheduled offer's alarm has been rescheduled for the
   * new clock.
   */
  public static final String EVENT_TIME_CHANGED =
      "com.dallaza.gamecard.TimeChanged";
  /**
   * BroadcastReceiver sends this after every scheduled offer's alarm has been rescheduled for the
   * new time zone.
   */
  public static final String EVENT_TIME_ZONE_CHANGED =
      "com.dallaza.gamecard.TimeZoneChanged";
  public static final String EVENT_SETTINGS_DAILY_TIME_WINDOW_CHANGED =
      "com.dallaza.gamecard.SettingsDailyWindowChanged";

  public static final String EXTRA_EVENT = "com.dallaza.gamecard.Event";
  /**
   * QueueSender reads a serializable RewardOffer under this key. When it is present, it wins over
   * EXTRA_REWARD for the analytics reward label.
   */
  public static final String EXTRA_REWARD_OFFER = "com.dallaza.gamecard.RewardOffer";
  /**
   * Read only when EXTRA_REWARD_OFFER is absent. The label then comes from the Reward's wrapped
   * offer.
   */
  public static final String EXTRA_REWARD = "com.dallaza.gamecard.Reward";
  public static final String EXTRA_SPINNER_VALUE = "com.dallaza.gamecard.SpinnerValue";
  public static final String EXTRA_DAILY_TIME_WINDOW =
      "com.dallaza.gamecard.DailyTimeWindow";

  /**
   * Every ACTION_ constant is this prefix plus a name. Changing it changes all of them, and
   * PlayNow and PlayLater would then stop matching the EVENT_ constants.
   */
  protected static final String INTENT_PREFIX = "com.dallaza.gamecard.";

  public static final String ACTION_PLAY_NOW = INTENT_PREFIX + "PlayNow";

  public static final String ACTION_PLAY_LATER = INTENT_PREFIX + "PlayLater";

  public static final String ACTION_GAME_CARD_EVENT = INTENT_PREFIX + "GameCardEvent";

  /**
   * BroadcastReceiver sends this on ACTION_USER_PRESENT. A receiver answers it with
   * ACTION_STATUS_RESPONSE only where GameCardUtils.isAppInForeground is true.
   */
  public static final String ACTION_STATUS_REQUEST = INTENT_PREFIX + "StatusRequestEvent";

  /**
   * Receiving this sets BroadcastReceiver.statusResponded. That stops the 300 ms delayed check
   * from showing a pending offer in this app.
   */
  public static final String ACTION_STATUS_RESPONSE = INTENT_PREFIX + "StatusResponseEvent";

  /**
   * Created on first use and kept for the life of the process. It is read and written only under
   * the class lock held by getInstance.
   */
  private static GameCardSdk instance;

  /**
   * Gets the singleton instance of the SDK.
   *
   * @return the {@link GameCardSdk} instance.
   */
  synchronized public static GameCardSdk getInstance() {
    if (instance == null) {
      // This is the only assignment, so the instance is always a GameCardSdkImpl.
      // BroadcastReceiver and QueueSender cast to that class and depend on it.
      instance = new GameCardSdkImpl();
    }
    return instance;
  }

  /**
   * Initializes the SDK.
   *
   * @param context The application context.
   */
  public abstract void init(Context context);

  /**
   * Initializes the SDK.
   *
   * @param context  The application context.
   * @param clientId The client id.
   * @param apiKey   The api key.
   */
  public abstract void init(Context context, String clientId, String apiKey);

  /**
   * Gets pending reward offer by type.
   *
   * @param type gets a particular type of reward
   * @return {@link RewardOffer}.
   */
  public abstract RewardOffer getRewardOffer(int type);

  /**
   * Gets pending reward offer by name.
   *
   * @param type gets a particular type of reward
   * @param name reward offer name
   * @return {@link RewardOffer}.
   */
  public abstract RewardOffer getRewardOffer(int type, String name);

  /**
   * Presents reward card to the user.
   *
   * @param context the context from within a component of the client app is running.
   * @param offer reward offer to be presented.
   */
  public abstract void presentRewardOffer(Context context, RewardOffer offer);

  /**
   * Cancels reward card.
   *
   * @param context the context from within a component of the client app is running.
   * @param offer reward offer to be canceled.
   */
  public abstract void cancelRewardOffer(Context context, RewardOffer offer);

  /**
   * Schedules game event reward card.
   *
   * @param context the context from within a component of the client app is running.
   * @param offer reward offer to be scheduled.
   */
  public abstract void scheduleGameEventRewardOffer(Context context, RewardOffer offer);

  /**
   * Schedules daily reward card.
   *
   * @param context the context from within a component of the client app is running.
   * @param offer reward offer to be scheduled.
   */
  public abstract void scheduleDailyRewardOffer(Context context, RewardOffer offer);

  /**
   * Schedules reward card for specific date.
   *
   * @param context the context from within a component of the client app is running.
   * @param offer reward offer to be scheduled.
   * @param time date for new reward offer to be scheduled for.
   */
  public abstract void scheduleGameEventRewardOffer(Context context, RewardOffer offer, Date time);

  /**
   * Gets all pending reward offers.
   *
   * @param context the context from within a component of the client app is running.
   * @return list of all the pending {@link RewardOffer} instances.
   */
  public abstract List<RewardOffer> getScheduledRewardOffers(Context context);

  /**
   * Clears scheduled daily offers.
   *
   * @param context the context from within a component of the client app is running.
   */
  public abstract void clearDailyRewardOffers(Context context);

  /**
   * Clears all scheduled game event offers.
   *
   * @param context the context from within a component of the client app is running.
   */
  public abstract void clearGameEventRewardOffers(Context context);

  /**
   * Gets the SDK options.
   *
   * @return {@link Options} instance.
   */
  public abstract Options getOptions();

  /**
   * SDK options
   */
  public static abstract class Options {

    /**
     * Defines Morning time window option.
     */
    public static final int DAILY_TIME_WINDOW_MORNING = 1;

    /**
     * Default daily time window option value.
     */
    public static final int DAILY_TIME_WINDOW_DEFAULT = Options.DAILY_TIME_WINDOW_AFTERNOON;

    /**
     * Defines Afternoon time-window option.
     */
    public static final int DAILY_TIME_WINDOW_AFTERNOON = 2;

    /**
     * Defines Evening time window option.
     */
    public static final int DAILY_TIME_WINDOW_EVENING = 3;

    /**
     * Defines unknown opt-in state.
     */
    public static final int OPT_IN_STATUS_UNKNOWN = 2;

    /**
     * Defines subscribed opt-in state.
     */
    public static final int OPT_IN_STATUS_SUBSCRIBED = 1;

    /**
     * Defines unsubscribed opt-in state.
     */
    public static final int OPT_IN_STATUS_UNSUBSCRIBED = 0;

    /**
     * Time scale that disables time scaling.
     */
    public static final int TIME_SCALE_DISABLED = 1;

    /**
     * Time scale that enables game cards arriving with a period of one hour.
     */
    public static final int TIME_SCALE_1_HOUR = 24;

    /**
     * Time scale that enables game cards arriving with a period of 30 minutes.
     */
    public static final int TIME_SCALE_30_MINUTES = 48;

    /**
     * Time scale that enables game cards arriving with a period of 10 minutes.
     */
    public static final int TIME_SCALE_10_MINUTES = 144;

    /**
     * Time scale that enables game cards arriving with a period of 1 minute.
     */
    public static final int TIME_SCALE_1_MINUTE = 1440;

    /**
     * Game card type for daily reward offer. Should be used as a parameter for
     * {@link #setOptInForGameCardTypeEnabled(String, boolean)} and with
     * {@link #setOptInStatusForGameCardType(String, boolean)}.
     */
    public static final String OPT_IN_GAMECARD_TYPE_DAILY = "optInTypeDaily";

    /**
     * Game card type for rescue reward offer. Should be used as a parameter for
     * {@link #setOptInForGameCardTypeEnabled(String, boolean)} and with
     * {@link #setOptInStatusForGameCardType(String, boolean)}.
     */
    public static final String OPT_IN_GAMECARD_TYPE_RESCUE = "optInTypeRescue";

    /**
     * Enables opt-in reward offer for target game card type.
     */
    public abstract void setOptInForGameCardTypeEnabled(String gameCardType, boolean enabled);

    /**
     * Returns enabled state value for target game card type.
     */
    public abstract boolean isOptInForGameCardTypeEnabled(String gameCardType);

    /**
     * Sets opt-in status for particular game card type.
     */
    public abstract void setOptInStatusForGameCardType(String gameCardType, boolean optIn);

    /**
     * Takes the same game card type keys as the setters, OPT_IN_GAMECARD_TYPE_DAILY or
     * OPT_IN_GAMECARD_TYPE_RESCUE.
     */
    public abstract boolean getOptInStatusForGameCardType(String gameCardType);

    /**
     * Gets opt-in status.
     *
     * @return {@link #OPT_IN_STATUS_SUBSCRIBED}, {@link #OPT_IN_STATUS_UNSUBSCRIBED}
     * or {@link #OPT_IN_STATUS_UNKNOWN}.
     */
    public abstract int getOptInStatus();

    /**
     * Sets opt-in status.
     *
     * @param optInStatus can be {@link #OPT_IN_STATUS_SUBSCRIBED},
     *                    {@link #OPT_IN_STATUS_UNSUBSCRIBED} or
     *                    {@link #OPT_IN_STATUS_UNKNOWN}.
     */
    public abstract void setOptInStatus(int optInStatus);

    /**
     * Sets GUI strings map to be used in game cards.
     *
     * @param map {@link String} map of strings which will be used in game card.
     */
    public abstract void setStringResources(Map<String, String> map);

    /**
     * Sets GUI string JSON object to be used in game cards.
     *
     * @param json {@link JSONObject} which will be used in game card.
     */
    public abstract void setStringResources(JSONObject json);

    /**
     * Sets GUI images map to be used in game cards.
     *
     * @param map {@link String} map of strings representing images which will be used in game card.
     */
    public abstract void setDrawableResources(Map<String, String> map);

    /**
     * Sets GUI images JSON object to be used in game cards.
     *
     * @param json {@link JSONObject} representing images which will be used in game card.
     */
    public abstract void setDrawableResources(JSONObject json);

    /**
     * Sets GUI sounds map to be used in game cards.
     *
     * @param map {@link String} map of strings representing sounds which will be used in game card.
     */
    public abstract void setSoundResources(Map<String, String> map);

    /**
     * Sets GUI sounds JSON object to be used in game cards.
     *
     * @param json {@link JSONObject} representing sounds which will be used in game card.
     */
    public abstract void setSoundResources(JSONObject json);

    /**
     * Gets opt-in  {@link OptInRewardOffer} instance.
     *
     * @return {@link OptInRewardOffer} instance.
     */
    public abstract OptInRewardOffer getOptInRewardOffer();

    /**
     * Sets test mode time scale.
     *
     * @param scale time scale value.
     */
    public abstract void setTestModeTimeScale(int scale);

    /**
     * Gets actual time scale.
     *
     * @return time scale.
     */
    public abstract int getTimeScale();

    /**
     * Updates daily time window.
     *
     * @param context {@link Context} application context.
     * @param dailyTimeWindow time window integer. Can be {@link #DAILY_TIME_WINDOW_MORNING},
     *                          {@link #DAILY_TIME_WINDOW_AFTERNOON} or
     *                          {@link #DAILY_TIME_WINDOW_EVENING}.
     */
    public abstract void setDailyTimeWindow(Context context, int dailyTimeWindow);

    /**
     * Gets current daily time window.
     *
     * @return daily time window integer. Can be {@link #DAILY_TIME_WINDOW_MORNING},
     *                          {@link #DAILY_TIME_WINDOW_AFTERNOON} or
     *                          {@link #DAILY_TIME_WINDOW_EVENING}.
     */
    public abstract int getDailyTimeWindow();
  }
}
