/*
 * Robolectric tests for the time-reduction card: its countdown text, watching the video through to
 * Play Now, dismissing, and an offer that expires while shown. setUp builds one "wait" offer that
 * expires just under two hours ahead, and tests shorten that expiry or change the default time
 * zone as they need. Expiry follows the wall clock, so tests sleep for real before they advance
 * the scheduler. restoreZone puts the default zone back after each test so that later tests are
 * not affected.
 */
package com.dallaza.gamecard.impl.activity;

import static com.dallaza.gamecard.impl.SdkTestSupport.alarmFor;
import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static com.dallaza.gamecard.impl.SdkTestSupport.events;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.advance;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.click;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.open;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.panel;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.rewardBroadcast;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;
import com.dallaza.gamecard.impl.SdkTestSupport;
import com.dallaza.gamecard.reward.TimeReductionReward;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time-reduction card: countdown, video, dismiss, expiry. */
@RunWith(RobolectricTestRunner.class)
public class TimeReductionCardTest {

    /**
     * Captured when the test object is built, before any test sets Berlin, so restoreZone returns
     * the real default.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private RewardOffer offer;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicenceCheck();
        GameCardSdk.getInstance().getOptions().setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        offer = GameCardSdk.getInstance().getRewardOffer(Reward.TYPE_TIME_REDUCTION, "wait");
        // Two hours less one second is 7,199,000 ms, or 01:59:59, so after the few milliseconds
        // spent opening the card it reads 01:59:59 or 01:59:58.
        offer.setExpirationTime(new Date(System.currentTimeMillis() + 2 * DateUtils.HOUR_IN_MILLIS - 1000));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void theRemainingTimeCountsDownAndTheVideoLeadsToTheConfirmation() throws Exception {
        // The expected 01: prefix holds only if the remaining time is shown as a duration, without
        // this zone's offset added.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        TimeReductionRewardActivity card = open(TimeReductionRewardActivity.class, offer);
        TextView remaining = card.findViewById(R.id.gameCardRewardRangeTextView);
        String first = remaining.getText().toString();
        assertTrue(first, first.matches("01:59:5\\d"));
        // The sleep lets real time pass, because expiry is wall-clock based, and advance then runs
        // the card's pending tick. One second on, 01:59:58 becomes 01:59:57, which still matches
        // the prefix.
        Thread.sleep(1100);
        advance(1000);
        assertNotEquals(first, remaining.getText().toString());
        assertTrue(remaining.getText().toString().startsWith("01:59:5"));

        click(panel(card, R.id.gameCardIntroPanel), R.id.gameCardActionPanelPrimaryButton);
        View confirmation = panel(card, R.id.gameCardConfirmationActionPanel);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        assertTrue(events().contains(GameCardSdk.EVENT_VIDEO_WATCHED));
        click(confirmation, R.id.gameCardActionPanelPrimaryButton);
        // The cast also checks that the Play Now broadcast carries a TimeReductionReward.
        assertNotNull((TimeReductionReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_NOW));
    }

    @Test
    public void dismissingTheIntroCancelsTheOffer() {
        // Scheduling first gives both an alarm and a stored scheduled offer, and dismissing must
        // remove both.
        GameCardSdk.getInstance().scheduleGameEventRewardOffer(app(), offer);
        assertNotNull(alarmFor("gamecard:wait.3"));
        TimeReductionRewardActivity card = open(TimeReductionRewardActivity.class, offer);
        click(panel(card, R.id.gameCardIntroPanel), R.id.gameCardActionPanelDismissButton);
        assertNull(alarmFor("gamecard:wait.3"));
        assertTrue(GameCardSdk.getInstance().getScheduledRewardOffers(app()).isEmpty());
        // The dismissed event must be the last one logged, after anything dismissal itself logs.
        assertEquals(GameCardSdk.EVENT_GAME_CARD_DISMISSED, events().get(events().size() - 1));
        assertTrue(card.isFinishing());
    }

    @Test
    public void anOfferThatExpiresWhileShownSwitchesToTheConfirmationAndBackPlaysLater() throws Exception {
        // The offer expires 1.5 s ahead, so a 1.6 s sleep is past expiry and the 2 s advance runs
        // the card's check.
        offer.setExpirationTime(new Date(System.currentTimeMillis() + 1500));
        TimeReductionRewardActivity card = open(TimeReductionRewardActivity.class, offer);
        View confirmation = panel(card, R.id.gameCardConfirmationActionPanel);
        assertEquals(View.INVISIBLE, confirmation.getVisibility());
        Thread.sleep(1600);
        advance(2000);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        assertEquals(View.GONE, panel(card, R.id.gameCardIntroPanel).getVisibility());

        // Back on the confirmation panel after expiry sends Play Later and closes the card.
        card.onBackPressed();
        assertNotNull(rewardBroadcast(GameCardSdk.ACTION_PLAY_LATER));
        assertTrue(card.isFinishing());
    }
}
