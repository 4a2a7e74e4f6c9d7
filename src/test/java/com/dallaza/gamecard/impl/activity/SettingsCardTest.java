/*
 * Robolectric tests for the settings screen and for themed art on a card, both steered through the
 * shared card options. setUp starts the SDK and subscribes the user, and each test changes options
 * before it opens anything. openSettings opens a turn-reminder card, clicks its settings image,
 * and builds the SettingsActivity from the intent the card recorded. The tests then read back
 * through the same options object what the switches and radios wrote, and check the confirm dialog
 * and the logged events.
 */
package com.dallaza.gamecard.impl.activity;

import static com.dallaza.gamecard.impl.SdkTestSupport.app;
import static com.dallaza.gamecard.impl.SdkTestSupport.events;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.advance;
import static com.dallaza.gamecard.impl.activity.CardTestSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.impl.SdkTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, and themed art on a card. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCardTest {

    /**
     * The tests read back through this object what the settings screen set, so it must be the one
     * the screen writes to.
     */
    private GameCardSdkImpl.CardOptions options;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initBehindLicenceCheck();
        options = SdkTestSupport.options();
        // With the user subscribed, every type a test does not switch off starts switched on, as
        // rescue does in the first test.
        options.setOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED);
    }

    /** Opens a turn-reminder card and, from its settings image, the settings screen. */
    private SettingsActivity openSettings() {
        TurnReminderRewardActivity card = open(TurnReminderRewardActivity.class,
                GameCardSdk.getInstance().getRewardOffer(Reward.TYPE_TURN_REMINDER, "turn"));
        card.findViewById(R.id.gameCardSettingsImageView).performClick();
        // Robolectric records the started intent rather than launching it, so the test builds the
        // activity itself from that intent and keeps its extras.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // Gives work posted during setup time to run before callers read the views.
        advance(100);
        return settings;
    }

    @Test
    public void theSwitchesShowAndSetTheOptInAndBothOffAsksToConfirm() {
        // Daily off and rescue on gives the screen mixed states, and the disabled morning radio
        // shows that the time radios follow the daily switch.
        options.setOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_DAILY, false);
        SettingsActivity settings = openSettings();
        SwitchCompat daily = settings.findViewById(R.id.dailyRewardsSwitch);
        SwitchCompat rescue = settings.findViewById(R.id.rescueRewardsSwitch);
        assertFalse(daily.isChecked());
        assertTrue(rescue.isChecked());
        assertFalse(settings.findViewById(R.id.gameCardSettingsMorningRadioButton).isEnabled());

        // Daily on and rescue off still leaves one type on, so the overall status stays
        // subscribed, only rescue's own flag changes, and no dialog appears.
        daily.setChecked(true);
        rescue.setChecked(false);
        assertEquals(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED, options.getOptInStatus());
        assertFalse(options.getOptInStatusForGameCardType(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Turning daily off as well would leave both types off, so the screen asks before it
        // changes anything.
        daily.setChecked(false);
        advance(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling flips the switch back on and leaves the status subscribed.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(100);
        assertTrue(daily.isChecked());
        assertEquals(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED, options.getOptInStatus());

        daily.setChecked(false);
        advance(100);
        // Confirming unsubscribes the whole user and logs the settings-specific unsubscribe event.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(100);
        assertEquals(GameCardSdk.Options.OPT_IN_STATUS_UNSUBSCRIBED, options.getOptInStatus());
        assertTrue(events().contains("com.dallaza.gamecard.OptInStatusUnSubscribedSettings"));
    }

    @Test
    public void theRadiosSetTheDailyWindowAndDisabledTypesAreHidden() {
        // Disabling a type, unlike opting out of it, hides its whole panel, while daily's panel
        // stays visible.
        options.setOptInForGameCardTypeEnabled(GameCardSdk.Options.OPT_IN_GAMECARD_TYPE_RESCUE, false);
        SettingsActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.dailyRewardsSettingsPanel).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.rescueRewardsSettingsPanel).getVisibility());

        int[] radios = {R.id.gameCardSettingsMorningRadioButton, R.id.gameCardSettingsAfternoonRadioButton,
                R.id.gameCardSettingsEveningRadioButton};
        // Radios map in order to windows 1 to 3. For example, the afternoon radio at index 1 must
        // set window 2 both in options and in the extra of the latest window-changed event.
        for (int window = 1; window <= 3; window++) {
            settings.findViewById(radios[window - 1]).performClick();
            assertEquals(window, options.getDailyTimeWindow());
            assertEquals(window, SdkTestSupport.lastEvent(GameCardSdk.EVENT_SETTINGS_DAILY_TIME_WINDOW_CHANGED)
                    .getIntExtra(GameCardSdk.EXTRA_DAILY_TIME_WINDOW, 0));
        }
    }

    @Test
    public void themedArtTakesThePlaceOfThePlaceholders() throws Exception {
        // Copies the asset's bytes to a file whose name ends in .9.gif, so the same image can also
        // be offered by file path.
        File ninePatch = new File(app().getFilesDir(), "panel.9.gif");
        try (InputStream in = app().getAssets().open("gamecard_sparkle_animation.gif");
             FileOutputStream out = new FileOutputStream(ninePatch)) {
            byte[] buf = new byte[4096];
            for (int len; (len = in.read(buf)) > 0; ) {
                out.write(buf, 0, len);
            }
        }
        // One value is an asset path with an assets/ prefix and the other an absolute file path,
        // so both ways of finding art are used.
        options.setDrawableResources(new JSONObject()
                .put("gamecard_settings", "assets/gamecard_sparkle_animation.gif")
                .put("gamecard_panel_background", ninePatch.getPath()));
        TurnReminderRewardActivity card = open(TurnReminderRewardActivity.class,
                GameCardSdk.getInstance().getRewardOffer(Reward.TYPE_TURN_REMINDER, "turn"));

        ImageView settingsImage = card.findViewById(R.id.gameCardSettingsImageView);
        // The same bytes come out as a plain bitmap for the settings image and as a nine-patch for
        // the panel background.
        assertTrue(settingsImage.getDrawable() instanceof BitmapDrawable);
        assertTrue(card.findViewById(R.id.gameCardIntroPanel).findViewById(R.id.gameCardPanelBackground)
                .getBackground() instanceof NinePatchDrawable);
        // The reward item has no entry in the JSON, so it keeps its default art, which is not a
        // bitmap drawable.
        ImageView item = card.findViewById(R.id.gameCardRewardItemView);
        assertFalse(item.getDrawable() instanceof BitmapDrawable);
    }
}
