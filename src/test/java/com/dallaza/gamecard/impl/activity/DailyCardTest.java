/*
 * Walks the daily card through its three spinner modes with a reward of 100, a bonus of 50 and a
 * minimum bonus of 10. It checks which panel shows, its text, the events sent and the total in the
 * final PlayNow or PlayLater broadcast. Without a spinner the video adds the whole 50. In both
 * spinner modes the spin value replaces the bonus, and skipping the video after a spin leaves the
 * spin alone as the total.
 */
package com.dallaza.gamecard.impl.activity;

import static com.dallaza.gamecard.impl.SdkTestSupport.events;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.advance;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.click;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.open;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.panel;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.rewardBroadcast;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.impl.SdkTestSupport;
import com.dallaza.gamecard.offer.DailyRewardOffer;
import com.dallaza.gamecard.reward.DailyReward;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily card in each spinner mode. */
@RunWith(RobolectricTestRunner.class)
public class DailyCardTest {

    private DailyRewardOffer offer;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicenceCheck();
        offer = (DailyRewardOffer) GameCardSdk.getInstance().getRewardOffer(Reward.TYPE_DAILY, "daily");
        // Set before the card opens, so the card reads these values.
        offer.setRewardValue(100);
        offer.setBonusValue(50);
        offer.setMinBonusValue(10);
    }

    private int lastSpin() {
        // The default of -1 applies when the extra is missing and fails the range check; the range
        // runs from the minimum bonus of 10 to the bonus of 50.
        int spin = SdkTestSupport.lastEvent(GameCardSdk.EVENT_SPINNER_GAME_PLAYED).getIntExtra(GameCardSdk.EXTRA_SPINNER_VALUE, -1);
        assertTrue("spin " + spin, spin >= 10 && spin <= 50);
        return spin;
    }

    @Test
    public void modeZeroWatchesTheVideoForTheWholeBonus() {
        offer.setSpinnerMode(DailyRewardOffer.SPINNER_MODE_NO_SPINNER);
        DailyRewardActivity card = open(DailyRewardActivity.class, offer);
        View intro = panel(card, R.id.gameCardNoSpinnerActionPanel);
        assertEquals(View.VISIBLE, intro.getVisibility());
        // The intro shows the reward of 100 and the bonus of 50.
        assertEquals("Collect 100 coins, or watch a video for 50 more.", text(intro, R.id.gameCardActionPanelDescription));

        click(intro, R.id.gameCardActionPanelPrimaryButton);
        View confirmation = panel(card, R.id.gameCardConfirmationActionPanel);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        // 100 + 50 = 150 once the video is watched.
        assertEquals("You get 150 coins.", text(confirmation, R.id.gameCardActionPanelDescription));
        assertTrue(events().containsAll(Arrays.asList(GameCardSdk.EVENT_VIDEO_REQUESTED, GameCardSdk.EVENT_VIDEO_WATCHED)));

        click(confirmation, R.id.gameCardActionPanelPrimaryButton);
        // The confirmation's primary button sends PlayNow with the total and finishes the card.
        assertEquals(150, ((DailyReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_NOW)).getTotalRewardValue());
        assertTrue(card.isFinishing());
    }

    @Test
    public void modeZeroSkippingTheVideoKeepsTheRewardAlone() {
        offer.setSpinnerMode(DailyRewardOffer.SPINNER_MODE_NO_SPINNER);
        DailyRewardActivity card = open(DailyRewardActivity.class, offer);
        // The secondary button skips the video, so no watched event is sent.
        click(panel(card, R.id.gameCardNoSpinnerActionPanel), R.id.gameCardActionPanelSecondaryButton);
        assertTrue(events().contains(GameCardSdk.EVENT_VIDEO_SKIPPED));
        assertFalse(events().contains(GameCardSdk.EVENT_VIDEO_WATCHED));

        // Dismissing the confirmation sends PlayLater with the reward of 100 alone.
        click(panel(card, R.id.gameCardConfirmationActionPanel), R.id.gameCardActionPanelDismissButton);
        assertEquals(100, ((DailyReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_LATER)).getTotalRewardValue());
    }

    @Test
    public void modeOneSpinsThenWatchesTheVideo() {
        offer.setSpinnerMode(DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO);
        DailyRewardActivity card = open(DailyRewardActivity.class, offer);
        // In this mode the reward info panel stays hidden.
        assertEquals(View.GONE, card.findViewById(R.id.gameCardRewardInfoPanel).getVisibility());
        click(panel(card, R.id.gameCardOptInIntroPanel), R.id.gameCardActionPanelPrimaryButton);
        // A minute of looper time lets the spinner finish and send its played event.
        advance(60000);
        int spin = lastSpin();
        View bonus = panel(card, R.id.gameCardBonusPanel);
        assertEquals(View.VISIBLE, bonus.getVisibility());
        // For a spin of 23 the title reads "Bonus: 23 coins", and after the video the total
        // becomes 123.
        assertEquals("Bonus: " + spin + " coins", text(bonus, R.id.gameCardActionPanelTitle));

        click(bonus, R.id.gameCardActionPanelPrimaryButton);
        assertTrue(events().contains(GameCardSdk.EVENT_VIDEO_WATCHED));
        View confirmation = panel(card, R.id.gameCardConfirmationActionPanel);
        assertEquals("You get " + (100 + spin) + " coins.", text(confirmation, R.id.gameCardActionPanelDescription));
        click(confirmation, R.id.gameCardActionPanelPrimaryButton);
        assertEquals(100 + spin, ((DailyReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_NOW)).getTotalRewardValue());
    }

    @Test
    public void modeOneSkippingTheVideoKeepsTheSpinAloneAndDismissCloses() {
        offer.setSpinnerMode(DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO);
        DailyRewardActivity card = open(DailyRewardActivity.class, offer);
        click(panel(card, R.id.gameCardOptInIntroPanel), R.id.gameCardActionPanelPrimaryButton);
        advance(60000);
        int spin = lastSpin();
        click(panel(card, R.id.gameCardBonusPanel), R.id.gameCardActionPanelSecondaryButton);
        click(panel(card, R.id.gameCardConfirmationActionPanel), R.id.gameCardActionPanelPrimaryButton);
        // Without the video the total is the spin alone, without the reward of 100.
        assertEquals(spin, ((DailyReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_NOW)).getTotalRewardValue());

        // The same offer opens a second time after the first card has finished.
        DailyRewardActivity second = open(DailyRewardActivity.class, offer);
        click(panel(second, R.id.gameCardOptInIntroPanel), R.id.gameCardActionPanelPrimaryButton);
        advance(60000);
        click(panel(second, R.id.gameCardBonusPanel), R.id.gameCardActionPanelDismissButton);
        // Dismissing from the bonus panel makes the dismissed event the last one sent.
        assertEquals(GameCardSdk.EVENT_GAME_CARD_DISMISSED, events().get(events().size() - 1));
        assertTrue(second.isFinishing());
    }

    @Test
    public void modeTwoWatchesTheVideoThenSpins() {
        offer.setSpinnerMode(DailyRewardOffer.SPINNER_MODE_AFTER_VIDEO);
        DailyRewardActivity card = open(DailyRewardActivity.class, offer);
        View intro = panel(card, R.id.gameCardOptInIntroPanel);
        // The intro shows the spin range from the minimum bonus of 10 to the bonus of 50.
        assertEquals("Watch a video, then spin for a bonus of 10 to 50 coins.", text(intro, R.id.gameCardActionPanelDescription));

        click(intro, R.id.gameCardActionPanelPrimaryButton);
        assertTrue(events().contains(GameCardSdk.EVENT_VIDEO_WATCHED));
        assertEquals(View.VISIBLE, card.findViewById(R.id.gameCardSlotMachinePanel).getVisibility());
        View spinButton = card.findViewById(R.id.gameCardSpinnerPanelSpinButton);
        assertEquals(View.VISIBLE, spinButton.getVisibility());
        // The spin button is clicked directly rather than through click, so the time is advanced
        // explicitly below.
        spinButton.performClick();
        advance(60000);
        int spin = lastSpin();

        View confirmation = panel(card, R.id.gameCardConfirmationActionPanel);
        assertEquals("You get " + (100 + spin) + " coins.", text(confirmation, R.id.gameCardActionPanelDescription));
        click(confirmation, R.id.gameCardActionPanelPrimaryButton);
        assertEquals(100 + spin, ((DailyReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_NOW)).getTotalRewardValue());
    }
}
