/*
 * Sets, resets and cancels the AlarmManager alarms that deliver reward offers to
 * BroadcastReceiver. Each offer maps to one broadcast PendingIntent whose data URI comes from its
 * reminder flag and key, so scheduling the same offer again replaces its alarm. Daily offers get
 * an inexact repeating alarm at a random time inside the configured daily window, and other offers
 * get a one-shot alarm. Every alarm time passes through toScaledTime, which shortens the wait by
 * the SDK's time scale.
 */
package com.dallaza.gamecard.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public final class GameCardAlarms {

    private static final String TAG = GameCardAlarms.class.getName();

    /**
     * The result is the window's start hour (8, 12 or 17) plus a random delay, counted from today
     * if the offer has a scheduled time and from tomorrow if not. Example: afternoon window at
     * 13:00 with a 30-minute delay; 12:00 plus 30 minutes has passed, so the slot moves to
     * tomorrow 12:00 and the result is tomorrow 12:30.
     */
    private static long nextDailyTime(BaseRewardOffer rewardOffer) {
        int timeWindow = GameCardSdk.getInstance().getOptions().getDailyTimeWindow();
        long minutes = randomizedDelay(timeWindow);
        Calendar calendar = Calendar.getInstance();

        if (rewardOffer.getScheduledTime() == null) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);    // increase day by one
        }

        switch (timeWindow) {
            case GameCardSdk.Options.DAILY_TIME_WINDOW_MORNING:
                calendar.set(Calendar.HOUR_OF_DAY, 8); // set 8am
                break;
            case GameCardSdk.Options.DAILY_TIME_WINDOW_AFTERNOON:
                calendar.set(Calendar.HOUR_OF_DAY, 12); // set noon
                break;
            default:
                calendar.set(Calendar.HOUR_OF_DAY, 17); // set 5pm
                break;
        }

        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // has today's slot passed? then the slot moves to the same window tomorrow
        if (calendar.getTimeInMillis() + minutes < System.currentTimeMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        }

        // is 'now' > calendar time?
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS);
        }

        return calendar.getTimeInMillis() + minutes;
    }

    static void scheduleDaily(Context context, BaseRewardOffer rewardOffer) {
        // Opt-in offers are skipped. A missing or past scheduled time is replaced by
        // nextDailyTime, and the chosen time is stored on the offer before the alarm is set.
        if (rewardOffer.getType() != Reward.TYPE_OPTIN) {
            PendingIntent pendingIntent = createPendingIntent(context, rewardOffer);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long actualTime;
            if (rewardOffer.getScheduledTime() != null) {
                // Don't set alarm time before the current time, so the next dailyTime comes
                if (rewardOffer.getScheduledTime().getTime() < System.currentTimeMillis()) {
                    actualTime = nextDailyTime(rewardOffer);
                } else {
                    actualTime = rewardOffer.getScheduledTime().getTime();
                }
            } else {
                actualTime = nextDailyTime(rewardOffer);
            }
            rewardOffer.setScheduledTime(new Date(actualTime));
            // The repeat interval is one day divided by the time scale, so with a scale of 24 the
            // alarm repeats every hour.
            alarmManager.setInexactRepeating(AlarmManager.RTC, toScaledTime(actualTime), scaleByTimeScale(DateUtils.DAY_IN_MILLIS), pendingIntent);
            Log.i(TAG, "Scheduled daily game card at " + new Date(toScaledTime(actualTime)));
        }
    }

    static void scheduleImmediate(Context context, BaseRewardOffer rewardOffer) {
        scheduleAt(context, rewardOffer, null);
    }

    static void scheduleAt(Context context, BaseRewardOffer rewardOffer, Date scheduledTime) {
        if (rewardOffer.getType() != Reward.TYPE_OPTIN) {
            PendingIntent pendingIntent = createPendingIntent(context, rewardOffer);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long actualTime;
            if (scheduledTime == null) {
                // A null time means five seconds from now, which is what scheduleImmediate relies
                // on. A past time is passed unscaled, and AlarmManager fires it at once.
                actualTime = System.currentTimeMillis() + 5 * DateUtils.SECOND_IN_MILLIS;
            } else {
                actualTime = scheduledTime.getTime();
            }
            rewardOffer.setScheduledTime(new Date(actualTime));
            alarmManager.set(AlarmManager.RTC, toScaledTime(actualTime), pendingIntent);
            Log.i(TAG, "Scheduled game card at " + new Date(toScaledTime(actualTime)));
        }
    }

    static void cancelAlarm(Context context, BaseRewardOffer rewardOffer) {
        PendingIntent pendingIntent = createPendingIntent(context, rewardOffer);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
    }

    /**
     * Re-registers alarms for the given offers. When opt-in status is unknown, the opt-in offer
     * goes first, which is why the list gets one extra slot of capacity. Every element must be a
     * BaseRewardOffer, or the casts throw ClassCastException.
     */
    public static void rescheduleAll(Context context, List<RewardOffer> rewardOfferList) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<RewardOffer> offerList = new ArrayList<RewardOffer>(rewardOfferList.size() + 1);
        if (GameCardSdk.getInstance().getOptions().getOptInStatus() == GameCardSdk.Options.OPT_IN_STATUS_UNKNOWN) {
            // Add opt-in reward offer to the list.
            offerList.add(GameCardSdk.getInstance().getOptions().getOptInRewardOffer());
        }
        offerList.addAll(rewardOfferList);
        for (RewardOffer rewardOffer : offerList) {
            long alarmTime;
            // An offer with neither a scheduled time nor the daily flag is skipped, and a daily
            // offer without a time is scheduled only if its type is TYPE_DAILY. A past TYPE_DAILY
            // time moves to the next slot; any other stored time is used as is, even if it has
            // passed.
            if (rewardOffer.getScheduledTime() != null
                    || ((BaseRewardOffer) rewardOffer).isDaily()) {
                if (rewardOffer.getScheduledTime() != null) {
                    // Don't set alarm time before the current time, so the next dailyTime comes
                    if (rewardOffer.getType() == Reward.TYPE_DAILY
                            && rewardOffer.getScheduledTime().getTime() < System.currentTimeMillis()) {
                        alarmTime = nextDailyTime((BaseRewardOffer) rewardOffer);
                    } else {
                        alarmTime = rewardOffer.getScheduledTime().getTime();
                    }
                } else if (rewardOffer.getType() == Reward.TYPE_DAILY) {
                    alarmTime = nextDailyTime((BaseRewardOffer) rewardOffer);
                } else {
                    continue;
                }
            } else {
                continue;
            }
            // The old alarm is cancelled before the new one is set. The repeating form follows
            // isDaily, so a reminder always gets a one-shot alarm.
            cancelAlarm(context, (BaseRewardOffer) rewardOffer);
            PendingIntent pendingIntent = createPendingIntent(context, (BaseRewardOffer) rewardOffer);
            if (((BaseRewardOffer) rewardOffer).isDaily()) {
                alarmManager.setInexactRepeating(AlarmManager.RTC, toScaledTime(alarmTime), scaleByTimeScale(DateUtils.DAY_IN_MILLIS), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC, toScaledTime(alarmTime), pendingIntent);
            }
            Log.i(TAG, "Scheduled corrected game card at " + new Date(toScaledTime(alarmTime)));
        }
    }

    /**
     * Acts only while opt-in status is unknown. Storing the time two hours ahead on the offer
     * makes later calls do nothing, because the offer then has a scheduled time.
     */
    static void scheduleOptInOffer(Context context) {
        GameCardSdkImpl.CardOptions options = (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();
        if (options.getOptInStatus() == GameCardSdk.Options.OPT_IN_STATUS_UNKNOWN) {
            RewardOffer optInOffer = options.getOptInRewardOffer();
            if (optInOffer.getScheduledTime() == null) {
                // setting it to trigger 2 hours later
                long time = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 2;
                ((BaseRewardOffer) optInOffer).setScheduledTime(new Date(time));
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                cancelAlarm(context, (BaseRewardOffer) optInOffer);
                PendingIntent pendingIntent = createPendingIntent(context, (BaseRewardOffer) optInOffer);
                alarmManager.set(AlarmManager.RTC, toScaledTime(time), pendingIntent);
                Log.i(TAG, "Scheduled opt-in game card at " + new Date(toScaledTime(time)));
            }
        }
    }

    /**
     * @param context     context
     * @param rewardOffer reward offer
     * @return pending intent that contains data for the card
     */
    private static PendingIntent createPendingIntent(Context context, BaseRewardOffer rewardOffer) {
        // The reminder flag picks the scheme, so a reminder and a non-reminder with the same key
        // get separate alarms. For example, name spin, type 3, as a reminder gives
        // gamecardr:spin.3. Action, component, request code and flags are the same for every
        // offer, so only this URI tells the intents apart.
        String scheme = rewardOffer.isReminder() ? "gamecardr:" : "gamecard:";
        Uri uri = Uri.parse(scheme + rewardOffer.getKey());
        return PendingIntent.getBroadcast(context, 0,
                new Intent(BroadcastReceiver.ALARM_ACTION,
                        uri, context, BroadcastReceiver.class),
                0);
    }

    /**
     * Returns a uniform delay in [0, chunk) milliseconds, where chunk is four hours for the
     * morning window and five otherwise. A nextDouble of 0.5 in the morning gives two hours,
     * 7,200,000 ms.
     */
    private static long randomizedDelay(int timeWindow) {
        double chunk = DateUtils.HOUR_IN_MILLIS * 5;
        switch (timeWindow) {
            case GameCardSdk.Options.DAILY_TIME_WINDOW_MORNING:
                chunk = DateUtils.HOUR_IN_MILLIS * 4;
                break;
            default:
                break;
        }
        Random random = new Random();
        return (long) (chunk * random.nextDouble());
    }

    /**
     * Returns the given time divided by the scaling factor, used to accelerate the alarm rate.
     *
     * @param time - the time to be divided.
     * @return given time divided by the scaling factor.
     */
    private static long scaleByTimeScale(long time) {
        GameCardSdkImpl.CardOptions options = (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();
        // Integer division, so a scale of 1 leaves times unchanged, and a scale of 0 throws
        // ArithmeticException.
        return time / options.getTimeScale();
    }

    /**
     * Returns time to be used for the alarms. This method is in charge of applying
     * the time scaling.
     *
     * @param time - the real time to be scaled.
     * @return the scaled time
     */
    private static long toScaledTime(long time) {
        long current = System.currentTimeMillis();
        long delta = time - current;
        // Only the part still in the future is shortened: an alarm two hours ahead with a scale of
        // 4 becomes now plus 30 minutes, while a past time is returned unchanged.
        return delta > 0 ? current + scaleByTimeScale(delta) : time;
    }
}
