/*
 * Robolectric tests for the turn-reminder card's three exits, all from the "turn" offer with the
 * user subscribed. Watching the video leads to the confirmation panel and then to Play Now with
 * the watched flag set. Skipping with the secondary button sends Play Later without it. Dismissing
 * sends no reward broadcast at all and instead arms a reminder alarm ten minutes ahead.
 */
package com.dallaza.gamecard.impl.activity;

import static com.dallaza.gamecard.impl.SdkTestSupport.alarmFor;
import static com.dallaza.gamecard.impl.SdkTestSupport.events;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.click;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.open;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.panel;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.rewardBroadcast;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;
import android.view.View;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;
import com.dallaza.gamecard.impl.SdkTestSupport;
import com.dallaza.gamecard.reward.TurnReminderReward;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The turn-reminder card: watch, skip, or be reminded later. */
@RunWith(RobolectricTestRunner.class)
public class TurnReminderCardTest {

    private RewardOffer offer;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicenceCheck();
        GameCardSdk.getInstance().getOptions().setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
        offer = GameCardSdk.getInstance().getRewardOffer(Reward.TYPE_TURN_REMINDER, "turn");
    }

    @Test
    public void watchingTheVideoLeadsToPlayNowWithTheVideoWatched() {
        // Only the title key is overridden, and the description keeps its built-in text, so string
        // overrides apply key by key.
        GameCardSdk.getInstance().getOptions().setStringResources(
                Collections.singletonMap("turn_reminder_intro_title", "Back to the board!"));
        TurnReminderRewardActivity card = open(TurnReminderRewardActivity.class, offer);
        View intro = panel(card, R.id.gameCardIntroPanel);
        assertEquals("Back to the board!", text(intro, R.id.gameCardActionPanelTitle));
        assertEquals("Watch a video to take your turn now.", text(intro, R.id.gameCardActionPanelDescription));
        click(intro, R.id.gameCardActionPanelPrimaryButton);

        View confirmation = panel(card, R.id.gameCardConfirmationActionPanel);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        assertEquals(View.GONE, intro.getVisibility());
        assertTrue(events().contains(GameCardSdk.EVENT_VIDEO_WATCHED));
        click(confirmation, R.id.gameCardActionPanelPrimaryButton);
        assertTrue(((TurnReminderReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_NOW)).isWatchedVideo());
    }

    @Test
    public void skippingSendsPlayLaterWithoutTheVideo() {
        TurnReminderRewardActivity card = open(TurnReminderRewardActivity.class, offer);
        click(panel(card, R.id.gameCardIntroPanel), R.id.gameCardActionPanelSecondaryButton);
        // Skipping sends Play Later at once, with the flag false and the skip event logged,
        // without ever reaching the confirmation panel.
        assertFalse(((TurnReminderReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_LATER)).isWatchedVideo());
        assertTrue(events().contains(GameCardSdk.EVENT_VIDEO_SKIPPED));
        assertTrue(card.isFinishing());
    }

    @Test
    public void dismissingArmsAReminderTenMinutesAhead() {
        TurnReminderRewardActivity card = open(TurnReminderRewardActivity.class, offer);
        // The bounds are taken before and after the click, so the trigger must be ten minutes
        // after the click itself. For example, with before at 1,000 and a click at 1,005, a
        // trigger of 601,005 lies inside the range.
        long before = System.currentTimeMillis();
        click(panel(card, R.id.gameCardIntroPanel), R.id.gameCardActionPanelDismissButton);
        // The reminder alarm's key begins "gamecardr:", unlike the "gamecard:" key of a scheduled
        // offer.
        long trigger = alarmFor("gamecardr:turn.2").triggerAtTime;
        assertTrue(trigger >= before + 10 * DateUtils.MINUTE_IN_MILLIS
                && trigger <= System.currentTimeMillis() + 10 * DateUtils.MINUTE_IN_MILLIS);
        assertTrue(events().contains("com.dallaza.gamecard.GameCardReminderScheduled1"));
        assertEquals(GameCardSdk.EVENT_GAME_CARD_DISMISSED, events().get(events().size() - 1));
        assertTrue(card.isFinishing());
        // Unlike skipping, dismissing sends no Play Later.
        assertTrue(SdkTestSupport.broadcasts(GameCardSdk.ACTION_PLAY_LATER).isEmpty());
    }
}
