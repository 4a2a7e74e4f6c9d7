/*
 * Feeds intents straight into impl.BroadcastReceiver.onReceive with the application context and
 * checks what follows: pending offers, started card activities, status request and response
 * broadcasts, re-armed alarms, reminder offers and launch events. Robolectric activities that are
 * set up and paused decide whether the app is in front, and the main looper is idled where a card
 * is shown after a delay. Offer alarms use data URIs gamecard:key and reminders gamecardr:key.
 */
package com.dallaza.gamecard.impl;

import static com.dallaza.gamecard.impl.SdkTestSupport.alarmFor;
import static com.dallaza.gamecard.impl.SdkTestSupport.alarms;
import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static com.dallaza.gamecard.impl.SdkTestSupport.broadcasts;
import static com.dallaza.gamecard.impl.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;
import com.dallaza.gamecard.impl.activity.DailyRewardActivity;
import com.dallaza.gamecard.impl.activity.OptInRewardActivity;
import com.dallaza.gamecard.impl.activity.TurnReminderRewardActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Android's intents reaching impl.BroadcastReceiver, reminders, app launch. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    private GameCardSdkImpl sdk;

    @Before
    public void setUp() throws Exception {
        sdk = SdkTestSupport.initBehindLicenceCheck();
        // Scheduling and the subscribed cards need the subscribed status, so every test starts
        // with it.
        sdk.getOptions().setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
    }

    private static void deliver(String action) {
        deliver(new Intent(action));
    }

    private static void deliver(Intent intent) {
        // A new receiver is built for each delivery, so nothing carries over in receiver fields
        // between deliveries.
        new BroadcastReceiver().onReceive(app(), intent);
    }

    /** Schedules a turn-reminder offer and delivers its alarm, so that it becomes pending. */
    private RewardOffer pendingTurnReminder() {
        RewardOffer offer = sdk.getRewardOffer(Reward.TYPE_TURN_REMINDER, "turn");
        sdk.scheduleGameEventRewardOffer(app(), offer);
        // Delivering the alarm action with the offer's data URI is what turns the scheduled offer
        // into a pending one.
        deliver(new Intent(BroadcastReceiver.ALARM_ACTION, Uri.parse("gamecard:turn.2")));
        return offer;
    }

    private static Intent nextStartedActivity() {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the last check.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void anAlarmMakesItsOfferPendingAndUserPresentShowsIt() {
        assertFalse(sdk.hasPendingOffers(app()));
        RewardOffer offer = pendingTurnReminder();
        assertTrue(sdk.hasPendingOffers(app()));

        deliver(Intent.ACTION_USER_PRESENT);
        // User present first broadcasts one status request to other apps before showing anything.
        assertEquals(1, broadcasts(GameCardSdk.ACTION_STATUS_REQUEST).size());
        // The card is shown only after a delay; idling the main looper 300 ms lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Intent started = nextStartedActivity();
        assertEquals(TurnReminderRewardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(offer.getName(), ((RewardOffer) started.getSerializableExtra(GameCardSdk.EXTRA_REWARD_OFFER)).getName());
        assertTrue(events().contains(GameCardSdk.EVENT_GAME_CARD_DISPLAYED));
        // Showing the card also sends the displayed event and removes the offer from the pending
        // ones.
        assertFalse(sdk.hasPendingOffers(app()));
    }

    @Test
    public void userPresentShowsNothingWhenAnotherAppAnsweredOrThisAppIsInFront() {
        pendingTurnReminder();
        deliver(Intent.ACTION_USER_PRESENT);
        // A status response arriving before the delay ends means another app answered, so nothing
        // is shown.
        deliver(GameCardSdk.ACTION_STATUS_RESPONSE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(nextStartedActivity());

        ActivityController<Activity> front = Robolectric.buildActivity(Activity.class).setup();
        deliver(Intent.ACTION_USER_PRESENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(nextStartedActivity());
        // With an activity in front nothing is shown and the offer stays pending.
        assertTrue(sdk.hasPendingOffers(app()));

        front.pause();
        deliver(Intent.ACTION_USER_PRESENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(nextStartedActivity());
    }

    @Test
    public void theWatchdogShowsThePendingOfferOrWaitsWhileTheAppIsInFront() {
        pendingTurnReminder();
        ActivityController<Activity> front = Robolectric.buildActivity(Activity.class).setup();
        deliver(BroadcastReceiver.WATCHDOG_ACTION);
        assertNull(nextStartedActivity());
        ScheduledAlarm watchdog = null;
        for (ScheduledAlarm alarm : alarms()) {
            if (BroadcastReceiver.WATCHDOG_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                watchdog = alarm;
            }
        }
        // While the app is in front the watchdog re-arms itself on ELAPSED_REALTIME 3000 ms ahead;
        // the exact equality needs the clock not to move between delivery and this read.
        assertEquals(AlarmManager.ELAPSED_REALTIME, watchdog.type);
        assertEquals(SystemClock.elapsedRealtime() + 3000, watchdog.triggerAtTime);

        front.pause();
        deliver(BroadcastReceiver.WATCHDOG_ACTION);
        // Once the front activity pauses, the next watchdog shows the pending offer.
        assertEquals(TurnReminderRewardActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /** Makes the offer under this key pending and lets the watchdog show it: the card opened, or null. */
    private String showPending(String key) {
        // The offer is made pending by its key and the watchdog delivery shows it, since no
        // activity is in front here.
        sdk.addPendingOffer(app(), key);
        deliver(BroadcastReceiver.WATCHDOG_ACTION);
        Intent started = nextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void eachCardOpensOnlyUnderItsOptInRules() {
        GameCardSdkImpl.CardOptions options = SdkTestSupport.options();
        String optInKey = ((BaseRewardOffer) options.getOptInRewardOffer()).getKey();
        RewardOffer daily = sdk.getRewardOffer(Reward.TYPE_DAILY, "daily");
        RewardOffer turn = sdk.getRewardOffer(Reward.TYPE_TURN_REMINDER, "turn");

        // the opt-in card needs the status unset
        assertNull(showPending(optInKey));
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_UNKNOWN);
        assertEquals(OptInRewardActivity.class.getName(), showPending(optInKey));

        // the daily card needs status 1 and the daily type
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        sdk.scheduleDailyRewardOffer(app(), daily);
        options.setOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY, false);
        // With the daily type status false the daily card stays closed even while subscribed;
        // setting it true lets it open.
        assertNull(showPending("daily.1"));
        options.setOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY, true);
        assertEquals(DailyRewardActivity.class.getName(), showPending("daily.1"));

        // the other cards need status 1 and the rescue type
        sdk.scheduleGameEventRewardOffer(app(), turn);
        options.setOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE, false);
        // Clearing the rescue type status keeps the turn reminder card closed.
        assertNull(showPending("turn.2"));
        options.setOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE, true);
        sdk.scheduleGameEventRewardOffer(app(), turn);
        assertEquals(TurnReminderRewardActivity.class.getName(), showPending("turn.2"));
    }

    @Test
    public void aStatusRequestIsAnsweredOnlyWhileTheAppIsInFront() {
        deliver(GameCardSdk.ACTION_STATUS_REQUEST);
        // With no activity in front the request gets no response.
        assertTrue(broadcasts(GameCardSdk.ACTION_STATUS_RESPONSE).isEmpty());

        Robolectric.buildActivity(Activity.class).setup();
        deliver(GameCardSdk.ACTION_STATUS_REQUEST);
        assertEquals(1, broadcasts(GameCardSdk.ACTION_STATUS_RESPONSE).size());
    }

    @Test
    public void bootAndClockChangesReArmTheStoredOffers() {
        RewardOffer offer = sdk.getRewardOffer(Reward.TYPE_RESOURCE, "chest");
        long at = System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS;
        sdk.scheduleGameEventRewardOffer(app(), offer, new java.util.Date(at));
        String[][] cases = {
                {Intent.ACTION_BOOT_COMPLETED, GameCardSdk.EVENT_BOOT_COMPLETED},
                {Intent.ACTION_TIME_CHANGED, GameCardSdk.EVENT_TIME_CHANGED},
                {Intent.ACTION_TIMEZONE_CHANGED, GameCardSdk.EVENT_TIME_ZONE_CHANGED}};
        for (String[] c : cases) {
            // the alarm is lost, as on a reboot
            ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarmFor("gamecard:chest.4").operation);
            assertNull(alarmFor("gamecard:chest.4"));
            deliver(c[0]);
            // Each of the three intents must re-arm the stored offer at its original time and send
            // its own event last.
            assertEquals(at, alarmFor("gamecard:chest.4").triggerAtTime);
            assertEquals(c[1], events().get(events().size() - 1));
        }
    }

    @Test
    public void aTurnReminderIsRemindedTwiceTenMinutesApartAtMost() {
        RewardOffer offer = sdk.getRewardOffer(Reward.TYPE_TURN_REMINDER, "turn");
        // A day of expiration gives the reminder room, so its expiry is capped near two hours.
        offer.setExpirationTime(new java.util.Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS));
        sdk.scheduleGameEventRewardOffer(app(), offer);

        long before = System.currentTimeMillis();
        sdk.scheduleReminderOffer(app(), offer);
        // After the reminder is scheduled, getRewardOffer returns a reminder copy with count 1
        // while the original offer stays unmarked.
        BaseRewardOffer reminder = (BaseRewardOffer) sdk.getRewardOffer(Reward.TYPE_TURN_REMINDER, "turn");
        assertTrue(reminder.isReminder());
        assertEquals(1, reminder.getReminderCount());
        assertFalse(((BaseRewardOffer) offer).isReminder());
        long trigger = alarmFor("gamecardr:turn.2").triggerAtTime;
        // The reminder alarm is bracketed ten minutes after before and after the call.
        assertTrue(trigger >= before + 10 * DateUtils.MINUTE_IN_MILLIS
                && trigger <= System.currentTimeMillis() + 10 * DateUtils.MINUTE_IN_MILLIS);
        assertTrue(reminder.getExpirationTime().getTime() <= System.currentTimeMillis() + 2 * DateUtils.HOUR_IN_MILLIS);
        assertEquals("com.dallaza.gamecard.GameCardReminderScheduled1", events().get(events().size() - 1));

        // A second reminder from the reminder itself raises the count to 2 with its own event.
        sdk.scheduleReminderOffer(app(), reminder);
        assertEquals(2, reminder.getReminderCount());
        assertEquals("com.dallaza.gamecard.GameCardReminderScheduled2", events().get(events().size() - 1));

        int eventCount = events().size();
        sdk.scheduleReminderOffer(app(), reminder);
        // A third call resets the count to 0 and sends no event, so at most two reminders follow
        // one offer.
        assertEquals(0, reminder.getReminderCount());
        assertEquals(eventCount, events().size());
    }

    @Test
    public void theLauncherActivitySendsAppLaunchedAndResumedActivitiesAreCounted() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher intent that has been created and started sends AppLaunched, but the app
        // counts as in front only after resume.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, launch).create().start();
        assertEquals(GameCardSdk.EVENT_APP_LAUNCHED, events().get(events().size() - 1));
        assertFalse(sdk.isAppInForeground());

        controller.resume();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(sdk.isAppInForeground());
        other.pause();
        // Foreground is counted across activities: it stays true while one resumed activity
        // remains and turns false when the last pauses.
        assertTrue(sdk.isAppInForeground());
        controller.pause();
        assertFalse(sdk.isAppInForeground());
        // Resuming and pausing never send AppLaunched again.
        assertEquals(1, events().stream().filter(GameCardSdk.EVENT_APP_LAUNCHED::equals).count());
    }
}
