/*
 * Exercises GameCardSdkImpl's reward-offer lifecycle: getRewardOffer builds or returns offers, the
 * schedule calls arm alarms and store the offers, getScheduledRewardOffers reads them back, and
 * cancel and clear undo both. Alarms are looked up through SdkTestSupport.alarmFor by a data URI
 * of the form gamecard:name.type, where the number after the dot follows the reward type, for
 * example 1 for daily, 2 for turn reminders, 3 for time reduction and 4 for resources. Scheduling
 * events are read from the broadcasts SdkTestSupport records.
 */
package com.dallaza.gamecard.impl;

import static com.dallaza.gamecard.impl.SdkTestSupport.alarmFor;
import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static com.dallaza.gamecard.impl.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Getting, scheduling, listing and cancelling offers. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    private GameCardSdkImpl sdk;

    @Before
    public void setUp() throws Exception {
        sdk = SdkTestSupport.initBehindLicenceCheck();
        // Scheduling only takes effect while subscribed, as offersAreDiscardedUnlessOptedIn shows,
        // so every test starts subscribed.
        sdk.getOptions().setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
    }

    @Test
    public void getRewardOfferBuildsEachTypeAndRefusesOthers() {
        assertTrue(sdk.getRewardOffer(Reward.TYPE_DAILY, "a") instanceof DailyRewardOfferImpl);
        assertTrue(sdk.getRewardOffer(Reward.TYPE_TURN_REMINDER, "a") instanceof TurnReminderOffer);
        assertTrue(sdk.getRewardOffer(Reward.TYPE_TIME_REDUCTION, "a") instanceof TimeReductionOffer);
        assertTrue(sdk.getRewardOffer(Reward.TYPE_RESOURCE, "a") instanceof ResourceRewardOfferImpl);
        assertEquals("a", sdk.getRewardOffer(Reward.TYPE_RESOURCE, "a").getName());
        // The one-argument form names the offer default.
        assertEquals("default", sdk.getRewardOffer(Reward.TYPE_DAILY).getName());
        // getRewardOffer refuses the opt-in type as well as a number that is no reward type, such
        // as 7.
        assertThrows(IllegalArgumentException.class, () -> sdk.getRewardOffer(Reward.TYPE_OPTIN, "a"));
        assertThrows(IllegalArgumentException.class, () -> sdk.getRewardOffer(7));
    }

    @Test
    public void aScheduledOfferIsFoundAgainByTypeAndName() {
        RewardOffer bonus = sdk.getRewardOffer(Reward.TYPE_DAILY, "bonus");
        sdk.scheduleDailyRewardOffer(app(), bonus);
        RewardOffer plain = sdk.getRewardOffer(Reward.TYPE_DAILY);
        sdk.scheduleDailyRewardOffer(app(), plain);
        RewardOffer event = sdk.getRewardOffer(Reward.TYPE_RESOURCE, "chest");
        sdk.scheduleGameEventRewardOffer(app(), event);

        // Once scheduled, an offer is returned again as the same instance for the same type and
        // name; an unscheduled name such as other still gets a new object.
        assertSame(bonus, sdk.getRewardOffer(Reward.TYPE_DAILY, "bonus"));
        assertSame(plain, sdk.getRewardOffer(Reward.TYPE_DAILY));
        assertSame(event, sdk.getRewardOffer(Reward.TYPE_RESOURCE, "chest"));
        assertNotSame(bonus, sdk.getRewardOffer(Reward.TYPE_DAILY, "other"));
        // The unnamed daily offer is armed under the key default.1.
        assertNotNull(alarmFor("gamecard:default.1"));
    }

    @Test
    public void aDailyOfferRepeatsDailyInsideItsTimeWindow() {
        // Each row is window, first hour, end hour: window 1 must fire from 8 up to 12, window 2
        // from 12 up to 17, window 3 from 17 up to 22.
        int[][] windows = {{1, 8, 12}, {2, 12, 17}, {3, 17, 22}};
        for (int[] window : windows) {
            sdk.getOptions().setDailyTimeWindow(app(), window[0]);
            RewardOffer offer = sdk.getRewardOffer(Reward.TYPE_DAILY, "window" + window[0]);
            sdk.scheduleDailyRewardOffer(app(), offer);

            ScheduledAlarm alarm = alarmFor("gamecard:window" + window[0] + ".1");
            // A daily offer repeats with an interval of exactly one day and its first trigger lies
            // in the future.
            assertEquals(DateUtils.DAY_IN_MILLIS, alarm.interval);
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            int hour = at.get(Calendar.HOUR_OF_DAY);
            assertTrue("window " + window[0] + " fired at hour " + hour, hour >= window[1] && hour < window[2]);
            // The offer's scheduled time is set to the same instant the alarm fires.
            assertEquals(alarm.triggerAtTime, offer.getScheduledTime().getTime());
        }
    }

    @Test
    public void schedulingSendsScheduledThenReScheduled() {
        RewardOffer offer = sdk.getRewardOffer(Reward.TYPE_DAILY, "bonus");
        sdk.scheduleDailyRewardOffer(app(), offer);
        long firstTime = offer.getScheduledTime().getTime();
        // Scheduling the same offer a second time sends the rescheduled event instead and keeps
        // the first trigger time.
        sdk.scheduleDailyRewardOffer(app(), offer);

        assertEquals(Arrays.asList(GameCardSdk.EVENT_GAME_CARD_SCHEDULED, GameCardSdk.EVENT_GAME_CARD_RESCHEDULED),
                scheduleEvents());
        assertEquals(firstTime, offer.getScheduledTime().getTime());
        // The rescheduled broadcast carries the offer itself as a serializable extra.
        assertEquals(offer, SdkTestSupport.lastEvent(GameCardSdk.EVENT_GAME_CARD_RESCHEDULED)
                .getSerializableExtra(GameCardSdk.EXTRA_REWARD_OFFER));
    }

    @Test
    public void anEventOfferFiresInFiveSecondsOrAtTheGivenTime() {
        long before = System.currentTimeMillis();
        sdk.scheduleGameEventRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_TURN_REMINDER, "now"));
        long after = System.currentTimeMillis();
        Date later = new Date(before + 3 * DateUtils.HOUR_IN_MILLIS);
        sdk.scheduleGameEventRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_TIME_REDUCTION, "later"), later);

        ScheduledAlarm now = alarmFor("gamecard:now.2");
        // before and after bracket the call, so a trigger 5000 ms after the call lies between
        // before plus 5000 and after plus 5000; interval 0 means the alarm does not repeat.
        assertTrue(now.triggerAtTime >= before + 5000 && now.triggerAtTime <= after + 5000);
        assertEquals(0, now.interval);
        // With an explicit date the alarm fires exactly then, and both event offers send one
        // scheduling event each.
        assertEquals(later.getTime(), alarmFor("gamecard:later.3").triggerAtTime);
        assertEquals(2, scheduleEvents().size());
    }

    @Test
    public void offersAreDiscardedUnlessOptedIn() {
        // Both unsubscribed and unknown must discard all three schedule calls.
        for (int status : new int[]{GameCardSdk.Options.OPT_IN_STATUS_UNSUBSCRIBED, GameCardSdk.Options.OPT_IN_STATUS_UNKNOWN}) {
            sdk.getOptions().setOptInStatus(status);
            sdk.scheduleDailyRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_DAILY, "d"));
            sdk.scheduleGameEventRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_RESOURCE, "e"));
            sdk.scheduleGameEventRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_RESOURCE, "f"), new Date());
        }
        assertNull(alarmFor("gamecard:d.1"));
        // e and f share type 4, so their keys end in .4.
        assertNull(alarmFor("gamecard:e.4"));
        assertNull(alarmFor("gamecard:f.4"));
        assertTrue(scheduleEvents().isEmpty());
        assertTrue(sdk.getScheduledRewardOffers(app()).isEmpty());
    }

    @Test
    public void theScheduledOffersAreReadBackFromTheStoredFiles() throws Exception {
        DailyRewardOfferImpl daily = (DailyRewardOfferImpl) sdk.getRewardOffer(Reward.TYPE_DAILY, "bonus");
        daily.setRewardValue(40);
        daily.setSpinnerMode(2);
        sdk.scheduleDailyRewardOffer(app(), daily);
        sdk.scheduleGameEventRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_RESOURCE, "chest"));

        // A second init builds a new SDK that has only the stored files to go on, so keys, reward
        // value, spinner mode, daily flag and scheduled time must all come back from them.
        GameCardSdkImpl restarted = SdkTestSupport.initBehindLicenceCheck();
        List<String> keys = new ArrayList<>();
        for (RewardOffer offer : restarted.getScheduledRewardOffers(app())) {
            keys.add(((BaseRewardOffer) offer).getKey());
        }
        // Stored offers come back daily ones first, then event ones.
        assertEquals(Arrays.asList("bonus.1", "chest.4"), keys);
        DailyRewardOfferImpl stored = (DailyRewardOfferImpl) restarted.getRewardOffer(Reward.TYPE_DAILY, "bonus");
        assertEquals(40, stored.getRewardValue());
        assertEquals(2, stored.getSpinnerMode());
        assertTrue(stored.isDaily());
        assertEquals(daily.getScheduledTime(), stored.getScheduledTime());
    }

    @Test
    public void cancelAndClearRemoveTheAlarmsAndStoredEntries() {
        RewardOffer first = sdk.getRewardOffer(Reward.TYPE_DAILY, "first");
        sdk.scheduleDailyRewardOffer(app(), first);
        sdk.scheduleDailyRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_DAILY, "second"));
        sdk.scheduleGameEventRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_RESOURCE, "chest"));
        RewardOffer event = sdk.getRewardOffer(Reward.TYPE_TURN_REMINDER, "turn");
        sdk.scheduleGameEventRewardOffer(app(), event);

        sdk.cancelRewardOffer(app(), first);
        sdk.cancelRewardOffer(app(), event);
        assertNull(alarmFor("gamecard:first.1"));
        assertNull(alarmFor("gamecard:turn.2"));
        // Cancelling removes both the alarm and the stored entry, leaving the other daily and the
        // resource offer.
        assertEquals(Arrays.asList("second.1", "chest.4"), storedKeys());

        // Clearing daily offers leaves event offers stored and armed, and the next clear removes
        // the rest.
        sdk.clearDailyRewardOffers(app());
        assertNull(alarmFor("gamecard:second.1"));
        assertEquals(Arrays.asList("chest.4"), storedKeys());

        sdk.clearGameEventRewardOffers(app());
        assertNull(alarmFor("gamecard:chest.4"));
        assertTrue(storedKeys().isEmpty());
    }

    private List<String> storedKeys() {
        List<String> keys = new ArrayList<>();
        for (RewardOffer offer : sdk.getScheduledRewardOffers(app())) {
            keys.add(((BaseRewardOffer) offer).getKey());
        }
        return keys;
    }

    private static List<String> scheduleEvents() {
        List<String> found = new ArrayList<>();
        for (String event : events()) {
            // Keeps GameCard events whose names contain Scheduled; the rescheduling test expects
            // both its scheduled and rescheduled events through this filter, so both names must
            // contain it.
            if (event.startsWith("com.dallaza.gamecard.GameCard") && event.contains("Scheduled")) {
                found.add(event);
            }
        }
        return found;
    }
}
