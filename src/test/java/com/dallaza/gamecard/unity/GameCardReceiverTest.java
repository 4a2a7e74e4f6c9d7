/*
 * Robolectric tests for GameCardReceiver, which stores in SharedPreferences what the cards
 * broadcast. playTurnReminder drives a real turn-reminder card from displayOffer through its
 * buttons. values reads every string in a preferences file, and decode turns a stored reward back
 * into an object. hasMetric looks for a metric entry by name. Play Now stores the reward and a
 * metric and launches the game, while Play Later stores them without launching.
 */
package com.dallaza.gamecard.unity;

import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.impl.SdkTestSupport;
import com.dallaza.gamecard.impl.activity.TurnReminderRewardActivity;
import com.dallaza.gamecard.reward.TurnReminderReward;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Unity bridge stores what the cards broadcast. */
@RunWith(RobolectricTestRunner.class)
public class GameCardReceiverTest {

    @Before
    public void setUp() throws Exception {
        GameCardSdkImpl sdk = SdkTestSupport.initBehindLicenceCheck();
        sdk.getOptions().setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
    }

    /** Shows a turn-reminder card and presses the given intro button, then Play Now if the video was watched. */
    private void playTurnReminder(boolean watch) {
        GameCardSdkImpl sdk = (GameCardSdkImpl) GameCardSdk.getInstance();
        // displayOffer starts the card, and the test builds it from the recorded intent, which
        // also takes that intent off the queue.
        sdk.displayOffer(app(), sdk.getRewardOffer(Reward.TYPE_TURN_REMINDER, "turn"));
        TurnReminderRewardActivity card = Robolectric.buildActivity(TurnReminderRewardActivity.class,
                shadowOf(app()).getNextStartedActivity()).setup().get();
        // Each step is followed by idle, so the work it queued, the broadcasts included, has run
        // before the next press or the assertions.
        SdkTestSupport.idle();
        card.findViewById(R.id.gameCardIntroPanel).findViewById(watch ? R.id.gameCardActionPanelPrimaryButton
                : R.id.gameCardActionPanelSecondaryButton).performClick();
        SdkTestSupport.idle();
        // Only a watched video reaches the confirmation panel; skipping ends the card from the
        // intro.
        if (watch) {
            card.findViewById(R.id.gameCardConfirmationActionPanel).findViewById(R.id.gameCardActionPanelPrimaryButton).performClick();
        }
        SdkTestSupport.idle();
    }

    private static List<String> values(String preferences) {
        SharedPreferences stored = app().getSharedPreferences(preferences, Context.MODE_PRIVATE);
        List<String> values = new ArrayList<>();
        // Every stored value is cast to String, so a non-string entry in the file would throw
        // ClassCastException.
        for (Object value : stored.getAll().values()) {
            values.add((String) value);
        }
        return values;
    }

    private static Reward decode(String stored) throws Exception {
        // The stored reward is Base64 text of a Java-serialized Reward; readObject rebuilds it,
        // and the cast fails for any other class.
        byte[] bytes = Base64.decode(stored, Base64.NO_PADDING | Base64.NO_WRAP);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (Reward) in.readObject();
        }
    }

    private static boolean hasMetric(String name) {
        for (String metric : values(GameCardReceiver.SHARED_PREFERENCE_ID_METRICS)) {
            // The limit of 2 splits only at the first comma, so "1700,com.x.y" gives the number
            // "1700" and the name "com.x.y". A metric counts only if that number is above zero.
            String[] parts = metric.split(",", 2);
            if (parts[1].equals(name) && Long.parseLong(parts[0]) > 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playNowStoresTheRewardAndAMetricAndLaunchesTheGame() throws Exception {
        // Clears whatever setUp started, so once playTurnReminder has taken the card's intent, the
        // next started activity is the one the receiver launched.
        shadowOf(app()).clearNextStartedActivities();
        playTurnReminder(true);

        List<String> rewards = values(GameCardReceiver.SHARED_PREFERENCE_ID_REWARDS);
        // Exactly one reward is stored for one card.
        assertEquals(1, rewards.size());
        TurnReminderReward reward = (TurnReminderReward) decode(rewards.get(0));
        assertTrue(reward.isWatchedVideo());
        assertEquals("turn", reward.getRewardOffer().getName());
        assertTrue(hasMetric(GameCardSdk.ACTION_PLAY_NOW));
        assertEquals(SdkTestSupport.gameLauncher(), shadowOf(app()).getNextStartedActivity().getComponent());
    }

    @Test
    public void playLaterStoresTheRewardWithoutLaunchingAndEventsStoreMetrics() throws Exception {
        playTurnReminder(false);

        List<String> rewards = values(GameCardReceiver.SHARED_PREFERENCE_ID_REWARDS);
        assertEquals(1, rewards.size());
        assertEquals(Reward.TYPE_TURN_REMINDER, decode(rewards.get(0)).getType());
        assertTrue(hasMetric(GameCardSdk.ACTION_PLAY_LATER));
        assertTrue(hasMetric(GameCardSdk.EVENT_VIDEO_SKIPPED));
        // Events such as card displayed are stored as metrics too, not only the Play Now and Play
        // Later actions.
        assertTrue(hasMetric(GameCardSdk.EVENT_GAME_CARD_DISPLAYED));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertNull(started);
    }
}
