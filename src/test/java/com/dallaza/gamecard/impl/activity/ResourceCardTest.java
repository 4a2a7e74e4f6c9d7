/*
 * Plays the resource card, whose two face-down cards hold 20 and 30, with a video bonus of 5. pick
 * clicks one card, waits for both to be revealed and reads the drawn value from the intro text,
 * since the test does not fix which side holds which value. The tests check the PlayNow total with
 * the video (item plus 5, watched video true), the PlayLater total without it, and closing from
 * the picker. They also check that the tap sound plays only while the system sound-effects setting
 * is on.
 */
package com.dallaza.gamecard.impl.activity;

import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static com.dallaza.gamecard.impl.SdkTestSupport.events;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.advance;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.click;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.open;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.panel;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.rewardBroadcast;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.View;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.impl.SdkTestSupport;
import com.dallaza.gamecard.offer.ResourceRewardOffer;
import com.dallaza.gamecard.reward.ResourceReward;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The resource card: pick a card, draw an item, add the video's bonus. */
@RunWith(RobolectricTestRunner.class)
public class ResourceCardTest {

    private ResourceRewardOffer offer;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicenceCheck();
        offer = (ResourceRewardOffer) GameCardSdk.getInstance().getRewardOffer(Reward.TYPE_RESOURCE, "chest");
        // The two item values the cards hold; the picker text below shows both.
        offer.setRewardValues(20, 30);
        offer.setBonusValue(5);
    }

    /** Picks a card and returns the item value drawn, after both cards are revealed. */
    private int pick(ResourceRewardActivity card, int button) {
        View picker = panel(card, R.id.gameCardRewardPanel);
        assertEquals("One card holds 20, the other 30.", text(picker, R.id.gameCardActionPanelDescription));
        click(picker, button);
        // Five seconds let both cards turn over before the checks.
        advance(5000);
        assertEquals(View.VISIBLE, card.findViewById(R.id.gamecard_resource_reward_left_card_reward_image).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.gamecard_resource_reward_right_card_reward_image).getVisibility());
        assertEquals(View.GONE, picker.getVisibility());
        View intro = panel(card, R.id.gameCardIntroPanel);
        assertEquals(View.VISIBLE, intro.getVisibility());
        String drawn = text(intro, R.id.gameCardActionPanelDescription);
        assertTrue(drawn, drawn.startsWith("You drew 20.") || drawn.startsWith("You drew 30."));
        // For example, text starting "You drew 30." gives 30; the assertion above rules out any
        // other value.
        return drawn.startsWith("You drew 20.") ? 20 : 30;
    }

    @Test
    public void theLeftCardAndTheVideoGiveTheItemPlusTheBonus() {
        ResourceRewardActivity card = open(ResourceRewardActivity.class, offer);
        int item = pick(card, R.id.gameCardActionPanelPrimaryButton);

        click(panel(card, R.id.gameCardIntroPanel), R.id.gameCardActionPanelPrimaryButton);
        View confirmation = panel(card, R.id.gameCardConfirmationActionPanel);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        // For a drawn 20 the text reads "You get 25."
        assertEquals("You get " + (item + 5) + ".", text(confirmation, R.id.gameCardActionPanelDescription));
        assertTrue(events().contains(GameCardSdk.EVENT_VIDEO_WATCHED));
        click(confirmation, R.id.gameCardActionPanelPrimaryButton);
        ResourceReward reward = (ResourceReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_NOW);
        assertEquals(item + 5, reward.getTotalRewardValue());
        assertTrue(reward.isWatchedVideo());
    }

    @Test
    public void theRightCardWithoutTheVideoGivesTheItemAlone() {
        ResourceRewardActivity card = open(ResourceRewardActivity.class, offer);
        int item = pick(card, R.id.gameCardActionPanelSecondaryButton);

        // Dismissing the intro skips the video and sends PlayLater with the item alone.
        click(panel(card, R.id.gameCardIntroPanel), R.id.gameCardActionPanelDismissButton);
        ResourceReward reward = (ResourceReward) rewardBroadcast(GameCardSdk.ACTION_PLAY_LATER);
        assertEquals(item, reward.getTotalRewardValue());
        assertFalse(reward.isWatchedVideo());
    }

    @Test
    public void dismissingTheCardPickerClosesTheCard() {
        ResourceRewardActivity card = open(ResourceRewardActivity.class, offer);
        click(panel(card, R.id.gameCardRewardPanel), R.id.gameCardActionPanelDismissButton);
        assertTrue(card.isFinishing());
        // Closing from the picker starts no other activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(GameCardSdk.EVENT_GAME_CARD_DISMISSED, events().get(events().size() - 1));
    }

    @Test
    public void theTapSoundPlaysOnlyWhileSystemSoundEffectsAreOn() {
        String tap = "/sounds/tap.mp3";
        // Registers the path with ShadowMediaPlayer, with a duration of 100 ms, so a player built
        // on it can load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tap), new ShadowMediaPlayer.MediaInfo(100, 0));
        SdkTestSupport.options().setSoundResources(Collections.singletonMap("gamecard_button_tap", tap));
        View settings = open(ResourceRewardActivity.class, offer).findViewById(R.id.gameCardSettingsImageView);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registered after the card opens, so only players created by the settings clicks are
        // counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // With sound effects off, the click creates no player.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
        settings.performClick();
        assertTrue(players.isEmpty());

        Settings.System.putInt(app().getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
        settings.performClick();
        // With sound effects on, exactly one player is created, and it uses the mapped tap path.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(tap), players.get(0).getDataSource());
    }
}
