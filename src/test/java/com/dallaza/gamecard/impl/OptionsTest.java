/*
 * Drives GameCardSdkImpl.CardOptions setters and checks their side effects: alarms armed or
 * cancelled, stored offers cleared, broadcast events, queued analytics payloads, and the encrypted
 * .options file that a fresh init reads back. setUp initialises the SDK and takes its options
 * object, so every test starts from the state init leaves, which already includes the opt-in offer
 * alarm under gamecard:default.0. queuedHit searches the stored analytics queue for a payload.
 */
package com.dallaza.gamecard.impl;

import static com.dallaza.gamecard.impl.SdkTestSupport.alarmFor;
import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static com.dallaza.gamecard.impl.SdkTestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The options, their effects and events, and their encrypted file. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    private GameCardSdkImpl sdk;
    private GameCardSdkImpl.CardOptions options;

    @Before
    public void setUp() throws Exception {
        sdk = SdkTestSupport.initBehindLicenceCheck();
        options = SdkTestSupport.options();
    }

    @Test
    public void subscribingSendsSubscribedOnceAndUnsubscribingClearsEverything() throws Exception {
        // Init arms the opt-in offer under default.0 before any status is set.
        assertNotNull(alarmFor("gamecard:default.0"));
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        // Setting the same status twice must still send the subscribed event only once.
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        assertEquals(Collections.singletonList("com.dallaza.gamecard.OptInStatusSubscribedGame"), events());

        sdk.scheduleDailyRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_DAILY, "d"));
        sdk.scheduleGameEventRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_RESOURCE, "e"));
        // subscribed two and a half minutes ago
        SdkTestSupport.setField(GameCardSdkImpl.CardOptions.class, options, "optInStatusSubscribedTimestamp",
                System.currentTimeMillis() - 150_000);
        // Unsubscribing cancels the opt-in alarm as well as every scheduled offer and empties the
        // stored offers.
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_UNSUBSCRIBED);

        assertNull(alarmFor("gamecard:default.0"));
        assertNull(alarmFor("gamecard:d.1"));
        assertNull(alarmFor("gamecard:e.4"));
        assertTrue(sdk.getScheduledRewardOffers(app()).isEmpty());
        assertEquals("com.dallaza.gamecard.OptInStatusUnSubscribedGame", events().get(events().size() - 1));
        // The unsubscribe hit carries an ev field, which must equal 2 given the subscription
        // timestamp set 150000 ms back.
        assertTrue(queuedHit("ea=OptInStatusUnSubscribedGame").contains("&ev=2&"));
    }

    @Test
    public void anyOtherStatusResetsWithANewOptInOfferTwoHoursAhead() {
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        sdk.scheduleDailyRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_DAILY, "d"));
        RewardOffer oldOptIn = options.getOptInRewardOffer();

        long before = System.currentTimeMillis();
        // Any status other than subscribed or unsubscribed takes the reset path.
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_UNKNOWN);

        assertNull(alarmFor("gamecard:d.1"));
        assertTrue(sdk.getScheduledRewardOffers(app()).isEmpty());
        assertTrue(events().contains("com.dallaza.gamecard.OptInStatusResetGame"));
        // The reset replaces the opt-in offer object.
        assertTrue(options.getOptInRewardOffer() != oldOptIn);
        long trigger = alarmFor("gamecard:default.0").triggerAtTime;
        // The new opt-in alarm is bracketed by two hours after before and two hours after now,
        // allowing for the time the call took.
        assertTrue(trigger >= before + 2 * DateUtils.HOUR_IN_MILLIS
                && trigger <= System.currentTimeMillis() + 2 * DateUtils.HOUR_IN_MILLIS);
    }

    @Test
    public void cardTypeFlagsDefaultToTrue() {
        for (String type : new String[]{GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY, GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE}) {
            assertTrue(options.getOptInStatusForGameCardType(type));
            assertTrue(options.isOptInForGameCardTypeEnabled(type));
        }
        // The status and enabled flags are stored per card type and apart from each other:
        // clearing daily status leaves rescue status true.
        options.setOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY, false);
        options.setOptInForGameCardTypeEnabled(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE, false);
        assertFalse(options.getOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY));
        assertTrue(options.getOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE));
        assertFalse(options.isOptInForGameCardTypeEnabled(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE));
    }

    @Test
    public void aNewDailyWindowReArmsDueDailyOffersInsideIt() throws Exception {
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        DailyRewardOfferImpl offer = (DailyRewardOfferImpl) sdk.getRewardOffer(Reward.TYPE_DAILY, "d");
        sdk.scheduleDailyRewardOffer(app(), offer);
        // the offer fired yesterday, so its next slot is due
        offer.setScheduledTime(new Date(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS));
        // The backdated offer is written to the .daily-offers store so the window change works
        // from an offer already due.
        PersistenceStore.getInstance().saveOffers(app(), ".daily-offers", Collections.singletonMap("d.1", offer));

        options.setDailyTimeWindow(app(), GameCardSdk.Options.DAILY_TIME_WINDOW_MORNING);
        ScheduledAlarm alarm = alarmFor("gamecard:d.1");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The morning window must re-arm the due offer between 8 and 12, still repeating daily,
        // and the change event carries the window as an int extra.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 8 && at.get(Calendar.HOUR_OF_DAY) < 12);
        assertEquals(DateUtils.DAY_IN_MILLIS, alarm.interval);
        assertEquals(GameCardSdk.Options.DAILY_TIME_WINDOW_MORNING,
                SdkTestSupport.lastEvent(GameCardSdk.EVENT_SETTINGS_DAILY_TIME_WINDOW_CHANGED)
                        .getIntExtra(GameCardSdk.EXTRA_DAILY_TIME_WINDOW, 0));

        // Setting the same window again keeps the trigger where it was but still broadcasts the
        // change, hence a count of 2.
        options.setDailyTimeWindow(app(), GameCardSdk.Options.DAILY_TIME_WINDOW_MORNING);
        assertEquals(alarm.triggerAtTime, alarmFor("gamecard:d.1").triggerAtTime);
        assertEquals(2, SdkTestSupport.broadcasts(GameCardSdk.ACTION_GAME_CARD_EVENT).stream()
                .filter(i -> GameCardSdk.EVENT_SETTINGS_DAILY_TIME_WINDOW_CHANGED.equals(i.getStringExtra(GameCardSdk.EXTRA_EVENT)))
                .count());
    }

    @Test
    public void aTimeScaleReArmsTheAlarmsScaledOnce() {
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        long dayAhead = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
        sdk.scheduleGameEventRewardOffer(app(), sdk.getRewardOffer(Reward.TYPE_TURN_REMINDER, "t"), new Date(dayAhead));
        assertEquals(dayAhead, alarmFor("gamecard:t.2").triggerAtTime);

        // After the scale, the day-ahead trigger must sit about one hour ahead; the 5 s tolerance
        // covers time spent in the test, and a value of about an hour shows the scale was applied
        // once.
        options.setTestModeTimeScale(GameCardSdk.Options.TIME_SCALE_1_HOUR);
        long ahead = alarmFor("gamecard:t.2").triggerAtTime - System.currentTimeMillis();
        assertTrue("re-armed " + ahead + " ms ahead", Math.abs(ahead - DateUtils.HOUR_IN_MILLIS) < 5000);
    }

    @Test
    public void optionsSurviveAFreshSetUpThroughTheEncryptedFile() throws Exception {
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        options.setDailyTimeWindow(app(), GameCardSdk.Options.DAILY_TIME_WINDOW_EVENING);
        options.setTestModeTimeScale(GameCardSdk.Options.TIME_SCALE_10_MINUTES);
        options.setOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE, false);
        options.setOptInForGameCardTypeEnabled(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY, false);
        options.getOptInRewardOffer().setMinRewardValue(5);
        options.getOptInRewardOffer().setMaxRewardValue(50);
        options.setStringResources(Collections.singletonMap("gamecard_app_title", "My Game"));
        options.setDrawableResources(new JSONObject().put("gamecard_settings", "assets/s.png"));
        options.setSoundResources(Collections.singletonMap("gamecard_chime", "raw/chime"));
        File file = GameCardUtils.getGameCardFile(app(), ".options");
        // ISO-8859-1 maps each byte to one char, so finding dailyTimeWindow would mean the options
        // file holds plain JSON.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("dailyTimeWindow"));

        SdkTestSupport.initBehindLicenceCheck();
        GameCardSdkImpl.CardOptions read = SdkTestSupport.options();
        assertEquals(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED, read.getOptInStatus());
        assertEquals(GameCardSdk.Options.DAILY_TIME_WINDOW_EVENING, read.getDailyTimeWindow());
        assertEquals(50, read.getOptInRewardOffer().getMaxRewardValue());
        // Comparing the full JSON checks every option set above, including flags and resources,
        // survives the round trip.
        assertEquals(options.toJson().toString(), read.toJson().toString());
    }

    @Test
    public void aPlainJsonOptionsFileIsStillRead() throws Exception {
        try (FileOutputStream out = new FileOutputStream(GameCardUtils.getGameCardFile(app(), ".options"))) {
            // An options file written as plain JSON must still be read, with each field taken as
            // written.
            out.write("{\"dailyTimeWindow\":1,\"optInStatus\":0,\"timeScale\":48}".getBytes(StandardCharsets.UTF_8));
        }
        SdkTestSupport.initBehindLicenceCheck();
        assertEquals(1, SdkTestSupport.options().getDailyTimeWindow());
        assertEquals(0, SdkTestSupport.options().getOptInStatus());
        assertEquals(48, SdkTestSupport.options().getTimeScale());
    }

    /** The queued analytics payload that contains the given text. */
    static String queuedHit(String part) throws Exception {
        JSONArray queue = PersistenceStore.getInstance().loadQueue(app()).getJSONArray("queue");
        for (int i = 0; i < queue.length(); i++) {
            String payload = queue.getJSONObject(i).getString("payload");
            if (payload.contains(part)) {
                // The added trailing & lets a check such as &ev=2& match a field even when it is
                // the last one in the payload.
                return payload + "&";
            }
        }
        throw new AssertionError("no queued hit with " + part);
    }
}
