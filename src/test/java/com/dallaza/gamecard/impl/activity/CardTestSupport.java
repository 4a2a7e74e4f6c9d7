/*
 * Drives the card activities the way the SDK starts them. open calls displayOffer, takes the
 * Intent it started and builds that activity with Robolectric. It then advances the main looper's
 * clock so delayed UI steps settle. The other helpers find panels and text by id, click with the
 * same one-second settle, and read the single reward broadcast a card sent.
 */
package com.dallaza.gamecard.impl.activity;

import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;
import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.impl.SdkTestSupport;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;

/** Opens a card the way the SDK does and reads what it shows and sends. */
final class CardTestSupport {

    private CardTestSupport() {
    }

    /** displayOffer starts the card; Robolectric then runs the activity it started. */
    static <T extends Activity> T open(Class<T> type, RewardOffer offer) {
        ((GameCardSdkImpl) GameCardSdk.getInstance()).displayOffer(app(), offer);
        Intent started = shadowOf(app()).getNextStartedActivity();
        // Fails the test if displayOffer started a different activity class than the one expected.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume with the Intent the SDK built.
        T activity = Robolectric.buildActivity(type, started).setup().get();
        // One second of looper time lets tasks the card posts with a delay run before the test
        // inspects it.
        advance(1000);
        return activity;
    }

    static void advance(long millis) {
        // Moves the main looper's clock forward and runs every task that becomes due in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static View panel(Activity activity, int panelId) {
        return activity.findViewById(panelId);
    }

    static String text(View panel, int viewId) {
        // Throws ClassCastException if the id does not name a TextView.
        return ((TextView) panel.findViewById(viewId)).getText().toString();
    }

    static void click(View panel, int buttonId) {
        panel.findViewById(buttonId).performClick();
        advance(1000);
    }

    /** The reward of the only PlayNow or PlayLater broadcast sent so far. */
    static Reward rewardBroadcast(String action) {
        List<Intent> sent = SdkTestSupport.broadcasts(action);
        // Exactly one broadcast of this action must have been sent, and it must target the app's
        // own package.
        assertEquals(1, sent.size());
        assertEquals(app().getPackageName(), sent.get(0).getPackage());
        return (Reward) sent.get(0).getSerializableExtra(GameCardSdk.EXTRA_REWARD);
    }
}
