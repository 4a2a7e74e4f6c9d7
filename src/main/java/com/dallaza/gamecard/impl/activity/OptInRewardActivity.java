/*
 * Runs the opt-in reward screen: an intro panel, a slot machine spin, a subscribe prompt and,
 * after subscribing, a final panel offering to play now or later. onCreate may init the SDK from
 * intent extras, then reads the OptInRewardOfferImpl and inflates the offer's layout. It then
 * applies drawables, sets texts through OfferTextFormatter and wires every button, and staggers
 * the first animations with Handler delays. When a spin ends, SlotMachineView calls onResult,
 * which stores the value in spinnerValue, rewardState and the offer, sends an event and reveals
 * the subscribe prompt. Each path ends with an opt-in status update or a reward action sent to the
 * SDK, and then finish.
 */
package com.dallaza.gamecard.impl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.impl.GameCardUtils;
import com.dallaza.gamecard.impl.OfferTextFormatter;
import com.dallaza.gamecard.impl.OptInRewardImpl;
import com.dallaza.gamecard.impl.OptInRewardOfferImpl;
import com.dallaza.gamecard.impl.view.AnimatedGifView;
import com.dallaza.gamecard.impl.view.SlotMachineView;

public class OptInRewardActivity extends Activity implements SlotMachineView.OnResultListener {

    /**
     * Static and shared by every instance; the appliers hold only ids and names and are applied to
     * whichever activity is passed in.
     */
    private final static DynamicDrawableApplier[] drawableAppliers;
    private String clientId;
    private String apiKey;
    /**
     * The last value reported by the slot machine; it stays 0 until onResult runs.
     */
    private int spinnerValue = 0;

    private Button introDismissButton;
    private TextView introTitle;
    private TextView introDescription;
    private Button introPrimaryButton;

    private Button spinnerSpinButton;

    private Button confirmationPrimaryButton;
    private TextView confirmationDismissButton;
    private TextView confirmationTitle;
    private TextView confirmationDescription;

    private SlotMachineView slotMachineView;
    private ImageView settingsImage;
    private AnimatedGifView sparkleView;
    private Button optInConfirmationPrimaryButton;
    private Button optInConfirmationDismissButton;

    private View slotMachinePanel;
    private View spinnerPanel;
    private View optInIntroPanel;
    private View optInConfirmationPanel;
    private View confirmationActionPanel;

    private OptInRewardOfferImpl rewardOffer;
    private OptInRewardImpl rewardState;
    private GameCardSdkImpl.CardOptions options;

    private Animation buttonsAnimation;
    private Animation panelAnimation;
    private Animation slotMachineAnimation;

    // 2 applies the drawable as background, 1 as image source
    static {
        drawableAppliers = new DynamicDrawableApplier[]{
                new DynamicDrawableApplier(2, R.id.gameCardPanelBackground, "gamecard_panel_background"),
                new DynamicDrawableApplier(2, R.id.gameCardActionPanelPrimaryButton, "gamecard_primary_button_background"),
                new DynamicDrawableApplier(2, R.id.gameCardActionPanelSecondaryButton, "gamecard_secondary_button_background"),
                new DynamicDrawableApplier(2, R.id.gameCardSlotMachineView, "gamecard_slot_machine"),
                new DynamicDrawableApplier(2, R.id.gameCardRootView, "gamecard_optin_reward_background"),

                new DynamicDrawableApplier(1, R.id.gameCardSettingsImageView, "gamecard_settings"),
                new DynamicDrawableApplier(2, R.id.gameCardPanel, "gamecard_panel_background"),
                new DynamicDrawableApplier(1, R.id.gameCardSettingsTipImageView, "gamecard_settings_tip"),

                new DynamicDrawableApplier(2, R.id.gameCardActionPanelPrimaryButton, "gamecard_primary_button_background"),
                new DynamicDrawableApplier(2, R.id.gameCardActionPanelSecondaryButton, "gamecard_secondary_button_background"),
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientId = getIntent().getStringExtra("com.dallaza.gamecard.gameCardClientId");
        apiKey = getIntent().getStringExtra("com.dallaza.gamecard.gameCardApiKey");
        // The SDK is initialised here only when both credentials arrive as extras; otherwise the
        // options cast below relies on the SDK having been set up already.
        if (clientId != null && apiKey != null)
            GameCardSdk.getInstance().init(this, clientId, apiKey);
        options = (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();

        // The extra must hold an OptInRewardOfferImpl. rewardState wraps it and is the object
        // every text lookup and reward notification uses.
        rewardOffer = (OptInRewardOfferImpl) getIntent().getSerializableExtra(GameCardSdk.EXTRA_REWARD_OFFER);

        rewardState = new OptInRewardImpl(rewardOffer);

        // Uses the offer's prefixed variant of the layout when one exists, through
        // GameCardUtils.getLayoutId.
        setContentView(GameCardUtils.getLayoutId(this, "gamecard_activity_optin_reward", rewardOffer));

        // Comes after setContentView, since each applier is given a view id from the inflated
        // layout.
        GameCardUtils.applyDynamicDrawables(this, drawableAppliers);

        sparkleView = findViewById(R.id.gifImageView);
        sparkleView.loadGif("gamecard_sparkle_animation", AnimatedGifView.ScaleType.FIT_CENTER);

        buttonsAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_buttons_animation);
        panelAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_panel_animation);
        slotMachineAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_slotmachine_animation);

        TextView appTitle = findViewById(R.id.gameCardAppTitle);
        appTitle.setText(OfferTextFormatter.format(this, "gamecard_app_title", rewardState));

        optInIntroPanel = findViewById(R.id.gameCardOptInIntroPanel);
        // The intro panel and its primary button start hidden; animatePanel later shows the panel
        // and reveals the button when the panel animation ends.
        optInIntroPanel.setVisibility(View.INVISIBLE);
        introPrimaryButton = optInIntroPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        introPrimaryButton.setVisibility(View.INVISIBLE);
        introDismissButton = optInIntroPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        introTitle = optInIntroPanel.findViewById(R.id.gameCardActionPanelTitle);
        introDescription = optInIntroPanel.findViewById(R.id.gameCardActionPanelDescription);

        introTitle.setText(OfferTextFormatter.format(this, "opt_in_card_intro_title", rewardState));
        introDescription.setText(OfferTextFormatter.format(this, "opt_in_card_intro_description", rewardState));
        introPrimaryButton.setText(OfferTextFormatter.format(this, "opt_in_card_intro_action", rewardState));
        introDismissButton.setText(OfferTextFormatter.format(this, "opt_in_card_intro_dismiss", rewardState));

        View introSecondaryButton = optInIntroPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        introSecondaryButton.setVisibility(View.GONE);

        slotMachinePanel = findViewById(R.id.gameCardSlotMachinePanel);

        spinnerPanel = findViewById(R.id.gameCardSpinnerPanel);
        spinnerSpinButton = spinnerPanel.findViewById(R.id.gameCardSpinnerPanelSpinButton);
        // The spin button is hidden here and set GONE again below. Only animateSlotMachine(true)
        // would show it, and this class calls animateSlotMachine(false), so spins start from the
        // intro primary button instead.
        spinnerSpinButton.setVisibility(View.INVISIBLE);
        spinnerSpinButton.setText(OfferTextFormatter.format(this, "spinner_action", rewardState));

        optInConfirmationPanel = findViewById(R.id.gameCardOptInConfirmationPanel);

        optInConfirmationPrimaryButton = optInConfirmationPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        // Hidden until animatePanel reveals it when the opt-in confirmation panel finishes
        // animating.
        optInConfirmationPrimaryButton.setVisibility(View.INVISIBLE);
        optInConfirmationDismissButton = optInConfirmationPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        TextView optInConfirmationTitle = optInConfirmationPanel.findViewById(R.id.gameCardActionPanelTitle);
        TextView optInConfirmationDescription = optInConfirmationPanel.findViewById(R.id.gameCardActionPanelDescription);

        optInConfirmationTitle.setText(OfferTextFormatter.format(this, "opt_in_card_confirmation_title", rewardState));
        optInConfirmationDescription.setText(OfferTextFormatter.format(this, "opt_in_card_confirmation_description", rewardState));
        optInConfirmationPrimaryButton.setText(OfferTextFormatter.format(this, "opt_in_card_confirmation_action", rewardState));
        optInConfirmationDismissButton.setText(OfferTextFormatter.format(this, "opt_in_card_confirmation_dismiss", rewardState));

        View optInConfirmationSecondaryButton = optInConfirmationPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        optInConfirmationSecondaryButton.setVisibility(View.GONE);

        confirmationActionPanel = findViewById(R.id.gameCardConfirmationActionPanel);
        confirmationPrimaryButton = confirmationActionPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        confirmationPrimaryButton.setVisibility(View.INVISIBLE);
        confirmationDismissButton = (Button) confirmationActionPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        confirmationTitle = confirmationActionPanel.findViewById(R.id.gameCardActionPanelTitle);
        confirmationDescription = confirmationActionPanel.findViewById(R.id.gameCardActionPanelDescription);

        View confirmationSecondaryButton = confirmationActionPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        confirmationSecondaryButton.setVisibility(View.GONE);
        // Looks up the same id as confirmationDismissButton, so this hides that very button until
        // the subscribe handler sets it VISIBLE again.
        View confirmationAltDismissButton = confirmationActionPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        confirmationAltDismissButton.setVisibility(View.GONE);

        slotMachineView = findViewById(R.id.gameCardSlotMachineView);

        settingsImage = findViewById(R.id.gameCardSettingsImageView);

        // Gives the slot machine the offer's reward range; onResult later reports a value from the
        // spin.
        slotMachineView.setValue(rewardOffer.getMinRewardValue(), rewardOffer.getMaxRewardValue());

        // Each slot uses a drawable loaded by name when one is found, else the bundled resource
        // id, so the arguments mix Drawable objects and Integer ids.
        slotMachineView.setSlotsValues(
                resolveResource("gamecard_slot0", R.drawable.gamecard_slot0),
                resolveResource("gamecard_slot1", R.drawable.gamecard_slot1),
                resolveResource("gamecard_slot2", R.drawable.gamecard_slot2),
                resolveResource("gamecard_slot3", R.drawable.gamecard_slot3),
                resolveResource("gamecard_slot4", R.drawable.gamecard_slot4),
                resolveResource("gamecard_slot5", R.drawable.gamecard_slot5),
                resolveResource("gamecard_slot6", R.drawable.gamecard_slot6),
                resolveResource("gamecard_slot7", R.drawable.gamecard_slot7),
                resolveResource("gamecard_slot8", R.drawable.gamecard_slot8),
                resolveResource("gamecard_slot9", R.drawable.gamecard_slot9));

        slotMachineView.setSpinnerEventListener(this);

        settingsImage.setVisibility(View.GONE);

        // The slot machine animates 200 ms after onCreate and the intro panel about 200 ms after
        // that, so the two animations start one after the other rather than together.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateSlotMachine(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animatePanel(optInIntroPanel, false);
                    }
                }, 200);
            }
        }, 200);

        spinnerSpinButton.setVisibility(View.GONE);

        // Dismissing the intro passes the same offer to startOptInRewardActivity and then finishes
        // this screen.
        introDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();
                ((GameCardSdkImpl)GameCardSdk.getInstance()).startOptInRewardActivity(OptInRewardActivity.this, rewardOffer);
                finish();
            }
        });

        // Declining the subscription records OPT_IN_STATUS_UNSUBSCRIBED with source "Sdk" and
        // closes without a reward action.
        optInConfirmationDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();
                options.updateOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_UNSUBSCRIBED, "Sdk");
                finish();
            }
        });

        // Choosing later reports ACTION_PLAY_LATER with the current rewardState, which holds the
        // spun value set in onResult.
        confirmationDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();
                ((GameCardSdkImpl)GameCardSdk.getInstance()).notifyRewardAction(OptInRewardActivity.this, GameCardSdk.ACTION_PLAY_LATER, rewardState);
                finish();
            }
        });

        // Subscribing records OPT_IN_STATUS_SUBSCRIBED and shows the settings icon. It then swaps
        // the opt-in prompt for the final action panel and rewrites that panel's texts with the
        // finish strings.
        optInConfirmationPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();
                options.updateOptInStatus(GameCardSdk.Options.OPT_IN_STATUS_SUBSCRIBED, "Sdk");
                settingsImage.setVisibility(View.VISIBLE);
                optInConfirmationPanel.setVisibility(View.GONE);
                animatePanel(confirmationActionPanel, false);
                confirmationDismissButton.setVisibility(View.VISIBLE);
                confirmationDismissButton.setText(OfferTextFormatter.format(OptInRewardActivity.this, "opt_in_card_finish_dismiss", rewardState));
                confirmationPrimaryButton.setText(OfferTextFormatter.format(OptInRewardActivity.this, "opt_in_card_finish_action", rewardState));
                confirmationTitle.setText(OfferTextFormatter.format(OptInRewardActivity.this, "opt_in_card_finish_title", rewardState));
                confirmationDescription.setText(OfferTextFormatter.format(OptInRewardActivity.this, "opt_in_card_finish_description", rewardState));
            }
        });

        settingsImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();
                openSettings(false);
            }
        });

        // Starting from the intro hides it, shows the slot machine panel and spins 200 ms later;
        // the result comes back through onResult.
        introPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();
                optInIntroPanel.setVisibility(View.GONE);

                slotMachinePanel.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        spinnerSpinButton.setVisibility(View.GONE);
                        slotMachineView.spin();
                    }
                }, 200);
            }
        });

        spinnerSpinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();
                spinnerSpinButton.setVisibility(View.GONE);
                slotMachineView.spin();
            }
        });

        // Playing now writes spinnerValue into rewardState again, then reports ACTION_PLAY_NOW and
        // closes the screen.
        confirmationPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();
                rewardState.setRewardValue(spinnerValue);
                ((GameCardSdkImpl)GameCardSdk.getInstance()).notifyRewardAction(OptInRewardActivity.this, GameCardSdk.ACTION_PLAY_NOW, rewardState);
                finish();
            }
        });
    }

    /**
     * Returns the drawable loaded by name, or the boxed fallback id when loading yields null.
     */
    private Object resolveResource(String resource, int def) {
        Object drawable = DynamicDrawableApplier.loadDrawable(this, resource);
        return drawable != null ? drawable : def;
    }

    /**
     * slotMachineAnimation is one shared object, so each call replaces its listener. The flag
     * decides whether the spin button fades in 300 ms after the animation ends.
     */
    private void animateSlotMachine(final boolean isSpinnerButtonVisible) {
        slotMachinePanel.setVisibility(View.VISIBLE);

        slotMachineAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (isSpinnerButtonVisible) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            spinnerSpinButton.setVisibility(View.VISIBLE);
                            spinnerSpinButton.startAnimation(buttonsAnimation);
                        }
                    }, 300);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        slotMachineView.startAnimation(slotMachineAnimation);
    }

    /**
     * The panel must contain a gameCardActionPanelPrimaryButton, which is revealed and animated
     * when the panel animation ends. The secondary button follows 200 ms later only when the flag
     * is set. panelAnimation is shared, so each call replaces the previous listener.
     */
    private void animatePanel(final View panel, final boolean isSecondaryButtonVisible) {
        if (panel != null) {
            panel.setVisibility(View.INVISIBLE);

            panelAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}

                public void onAnimationEnd(Animation animation) {
                    panel.findViewById(R.id.gameCardActionPanelPrimaryButton).setVisibility(View.VISIBLE);
                    panel.findViewById(R.id.gameCardActionPanelPrimaryButton).startAnimation(buttonsAnimation);

                    if (isSecondaryButtonVisible) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                panel.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.VISIBLE);
                                panel.findViewById(R.id.gameCardActionPanelSecondaryButton).startAnimation(buttonsAnimation);
                            }
                        }, 200);
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });

            // The listener is attached before the animation starts so its end callback is not
            // missed.
            panel.setVisibility(View.VISIBLE);
            panel.startAnimation(panelAnimation);
        }
    }

    /**
     * Forwards the credentials received by this activity, so the settings screen can init the SDK
     * itself. With waitForResult it starts for a result with request code 2, which
     * onActivityResult handles.
     */
    public void openSettings(boolean waitForResult) {
        Intent intent = new Intent(this, SettingsActivity.class);
        if (clientId != null && apiKey != null) {
            intent.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
            intent.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        }
        if (waitForResult) {
            startActivityForResult(intent, 2);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onResult(int value) {
        showSparkle();
        spinnerValue = value;
        Bundle data = new Bundle();
        data.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
        data.putInt(GameCardSdk.EXTRA_SPINNER_VALUE, value);
        ((GameCardSdkImpl)GameCardSdk.getInstance()).sendEvent(this, GameCardSdk.EVENT_SPINNER_GAME_PLAYED, data);

        rewardState.setRewardValue(spinnerValue);
        // The offer's max is overwritten with the won value, so later reads of rewardOffer in this
        // activity see it as the maximum; for example, a 10..50 offer spun to 30 now has max 30.
        rewardOffer.setMaxRewardValue(spinnerValue);
        TextView optInConfirmationDescription = optInConfirmationPanel.findViewById(R.id.gameCardActionPanelDescription);
        optInConfirmationDescription.setText(OfferTextFormatter.format(this, "opt_in_card_confirmation_description", rewardState));
        spinnerSpinButton.setVisibility(View.GONE);
        animatePanel(optInConfirmationPanel, false);
    }

    // Plays the tap sound only while system sound effects are on
    private void playButtonTapSound() {
        boolean isSoundEnabled = true;
        try {
            // A missing setting defaults to 1, which counts as on, while a failed read counts as
            // off.
            isSoundEnabled = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0;
        } catch (Exception e) {
            e.printStackTrace();
            isSoundEnabled = false;
        }
        if (isSoundEnabled) {
            GameCardUtils.playSound("gamecard_button_tap");
        }
    }

    private void showSparkle() {
        // Shows the sparkle overlay and plays the chime, then hides the overlay again 5000 ms
        // later.
        sparkleView.setVisibility(View.VISIBLE);
        GameCardUtils.playSound("gamecard_chime");
        new Handler().postDelayed(new Runnable() {
            public void run() {
                sparkleView.setVisibility(View.INVISIBLE);
            }
        }, 5000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so any returning activity that reports 2 closes this
        // screen.
        if (resultCode == 2) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while either confirmation panel is showing. Otherwise the offer goes
        // to startOptInRewardActivity before the default back handling closes this screen.
        if (confirmationActionPanel.getVisibility() == View.VISIBLE || optInConfirmationPanel.getVisibility() == View.VISIBLE)
            return;
        ((GameCardSdkImpl)GameCardSdk.getInstance()).startOptInRewardActivity(this, rewardOffer);
        super.onBackPressed();
    }

}
