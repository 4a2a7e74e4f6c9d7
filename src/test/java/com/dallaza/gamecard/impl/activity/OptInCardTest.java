/*
 * Runs the opt-in card through the intro, spin, subscribe and Play Now steps, and also the decline
 * path, with rewards from 10 to 40. The spin value read from the last spinner-played event must
 * appear in the confirmation and finish texts and equal the reward value in the PlayNow broadcast.
 * Subscribing or declining sets the opt-in status in the options, which the test reads from the
 * SDK singleton.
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
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.impl.SdkTestSupport;
import com.dallaza.gamecard.offer.OptInRewardOffer;
import com.dallaza.gamecard.reward.OptInReward;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The opt-in card from its intro to Play Now. */
@RunWith(RobolectricTestRunner.class)
public class OptInCardTest {

    private OptInRewardOffer offer;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicenceCheck();
        offer = SdkTestSupport.options().getOptInRewardOffer();
        // These limits go on the offer held by the shared options, which the card then reads, and
        // they set the range the spin must fall in.
        offer.setMinRewardValue(10);
        offer.setMaxRewardValue(40);
    }

    @Test
    public void spinSubscribeAndPlayNowWithTheSpinValue() {
        OptInRewardActivity card = open(OptInRewardActivity.class, offer);
        View intro = panel(card, R.id.gameCardOptInIntroPanel);
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals("Spin to win between 10 and 40 coins.", text(intro, R.id.gameCardActionPanelDescription));

        click(intro, R.id.gameCardActionPanelPrimaryButton);
        // A minute of looper time lets the spin finish and the confirmation panel appear.
        advance(60000);
        View confirmation = panel(card, R.id.gameCardOptInConfirmationPanel);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        int spin = SdkTestSupport.lastEvent(GameCardSdk.EVENT_SPINNER_GAME_PLAYED).getIntExtra(GameCardSdk.EXTRA_SPINNER_VALUE, -1);
        assertTrue("spin " + spin, spin >= 10 && spin <= 40);
        assertEquals("Subscribe to reward cards to claim " + spin + " coins.", text(confirmation, R.id.gameCardActionPanelDescription));

        click(confirmation, R.id.gameCardActionPanelPrimaryButton);
        // The subscribe button sets the status before the finish panel shows.
        assertEquals(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED, GameCardSdk.getInstance().getOptions().getOptInStatus());
        View finish = panel(card, R.id.gameCardConfirmationActionPanel);
        assertEquals(View.VISIBLE, finish.getVisibility());
        assertEquals("Your " + spin + " coins are waiting.", text(finish, R.id.gameCardActionPanelDescription));

        click(finish, R.id.gameCardActionPanelPrimaryButton);
        OptInReward reward = (OptInReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_NOW);
        // The reward in the broadcast carries the spin value, such as 25 for a spin of 25.
        assertEquals(spin, reward.getRewardValue());
        assertTrue(card.isFinishing());
        assertTrue(events().contains(GameCardSdk.EVENT_PLAY_NOW));
    }

    @Test
    public void declineUnsubscribesAndCloses() {
        OptInRewardActivity card = open(OptInRewardActivity.class, offer);
        click(panel(card, R.id.gameCardOptInIntroPanel), R.id.gameCardActionPanelPrimaryButton);
        advance(60000);
        // Dismissing the confirmation declines the offer, sets the status to unsubscribed and
        // finishes the card.
        click(panel(card, R.id.gameCardOptInConfirmationPanel), R.id.gameCardActionPanelDismissButton);
        assertEquals(GameCardSdk.Options.OPT_IN_STATUS_UNSUBSCRIBED, GameCardSdk.getInstance().getOptions().getOptInStatus());
        assertTrue(card.isFinishing());
        assertTrue(events().contains("com.dallaza.gamecard.OptInStatusUnSubscribedSdk"));
    }
}
