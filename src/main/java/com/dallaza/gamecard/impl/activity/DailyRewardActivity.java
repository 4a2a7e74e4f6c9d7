/*
 * Runs a full-screen daily reward flow that, depending on the offer's spinner mode, combines a
 * slot-machine spin with a rewarded video ad. onCreate reads the offer from the launching intent,
 * builds the reward state, themes and hides the panels, and then plays a timed entry sequence: a
 * slot-machine or reward reveal followed by an intro or no-spin panel. Button taps move the user
 * through bonus, video and confirmation panels, while requestOrShowAd and the ad listener
 * callbacks load and show the video. onResult and onRewarded pick the next panel from the spinner
 * mode. Each path ends by notifying the SDK of play now, play later or dismissal and then
 * finishing.
 */
package com.dallaza.gamecard.impl.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.R;
import com.dallaza.gamecard.impl.DailyRewardImpl;
import com.dallaza.gamecard.impl.DailyRewardOfferImpl;
import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.impl.GameCardUtils;
import com.dallaza.gamecard.impl.OfferTextFormatter;
import com.dallaza.gamecard.impl.view.AnimatedGifView;
import com.dallaza.gamecard.impl.view.SlotMachineView;
import com.dallaza.gamecard.offer.DailyRewardOffer;

/**
 * Two kinds of callback drive the flow: the rewarded video callbacks report ad load, failure and
 * reward, and the slot machine reports the spun value through onResult. All of them read and
 * change the same fields: bonusValue, videoRequested, rewardState and the panel views.
 */
public class DailyRewardActivity extends Activity implements RewardedVideoAdListener, SlotMachineView.OnResultListener {
    /**
     * Each entry pairs a view id from the inflated layout with a themable drawable name. For that
     * reason the bindings are applied only after setContentView in onCreate.
     */
    private static final DynamicDrawableApplier[] themeBindings = {
            new DynamicDrawableApplier(2, R.id.gameCardPanelBackground, "gamecard_panel_background"),
            new DynamicDrawableApplier(2, R.id.gameCardActionPanelPrimaryButton, "gamecard_primary_button_background"),
            new DynamicDrawableApplier(2, R.id.gameCardActionPanelSecondaryButton, "gamecard_secondary_button_background"),
            new DynamicDrawableApplier(2, R.id.gameCardSlotMachineView, "gamecard_slot_machine"),
            new DynamicDrawableApplier(2, R.id.gameCardSpinnerPanelSpinButton, "gamecard_primary_button_background"),
            new DynamicDrawableApplier(2, R.id.gameCardRootView, "gamecard_daily_reward_background"),
            new DynamicDrawableApplier(1, R.id.gameCardSettingsImageView, "gamecard_settings"),
            new DynamicDrawableApplier(1, R.id.gameCardRewardItemView, "gamecard_daily_reward_item"),
            new DynamicDrawableApplier(1, R.id.gameCardRewardItemBackgroundView, "gamecard_daily_reward_item_background"),
            new DynamicDrawableApplier(1, R.id.gameCardRewardRangeTextBackgroundView, "gamecard_daily_reward_range_background"),
    };

    /**
     * A single Animation instance is reused for every panel, so animatePanelIn replaces its
     * listener on each call.
     */
    private Animation panelAnimation;
    /**
     * Shared by panel buttons and the spin button. Starting it on one view while it runs on
     * another restarts the same Animation object.
     */
    private Animation buttonsAnimation;
    private Animation slotMachineAnimation;
    private Animation rewardRangeTextAnimation;
    private Animation rewardItemBackgroundAnimation;
    private Animation rewardRangeTextBackgroundAnimation;
    private Animation rewardItemAnimation;
    /**
     * Kept so that openSettings can pass the same credentials on to the settings screen, but only
     * when both are non-null.
     */
    private String clientId;
    private String apiKey;
    /**
     * Mutable reward built from the offer. setBonus and setReward change it, the text formatter
     * reads it for every label, and the SDK receives it when the screen ends.
     */
    private DailyRewardImpl rewardState;
    private DailyRewardOfferImpl rewardOffer;
    private GameCardSdkImpl.CardOptions gameCardOptions;
    private AnimatedGifView gifImageView;
    /**
     * Non-null only while a load that the user asked for is in progress. dismissProgressDialog
     * resets it to null.
     */
    protected ProgressDialog progressDialog;
    private View slotMachinePanel;
    private View spinnerPanel;
    private View bonusPanel;
    private View confirmationActionPanel;
    private View optInIntroPanel;
    private Button confirmationPrimaryButton;
    private TextView confirmationDismissButton;
    private TextView confirmationTitleView;
    private TextView confirmationDescriptionView;
    private ImageView settingsImageView;
    private Button spinButton;
    private View noSpinPanel;
    private Button introPrimaryButton;
    private TextView introDismissButton;
    private TextView introTitleView;
    private TextView introDescriptionView;
    private Button bonusPrimaryButton;
    private Button bonusSecondaryButton;
    private Button bonusDismissButton;
    private TextView bonusTitleView;
    private TextView bonusDescriptionView;
    private Button noSpinPrimaryButton;
    private Button noSpinSecondaryButton;
    private Button noSpinDismissButton;
    private RewardedVideoAd rewardedVideoAd;
    private View rewardItemView;
    private View rewardRangeTextBackgroundView;
    private TextView rewardRangeTextView;
    private SlotMachineView slotMachineView;
    private View rewardItemBackgroundView;
    /**
     * Last value chosen by the spinner, or the offer's bonus value after a rewarded no-spinner
     * video. It stays 0 on paths that set neither, and the confirmation's primary button copies it
     * into rewardState.
     */
    private int bonusValue = 0;
    /**
     * True between a user's tap for a video and the moment onRewardedVideoAdLoaded shows it. It
     * decides whether a load shows a dialog, sends the requested event and shows the ad.
     */
    private boolean videoRequested = false;
    /**
     * Counts automatic reloads after failures for the life of this screen and is never reset.
     * Failures of the silent preload use up the same budget of two.
     */
    private int adLoadRetries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are optional. When either is missing, the SDK is used as it is, without
        // re-initialising.
        clientId = getIntent().getStringExtra("com.dallaza.gamecard.gameCardClientId");
        apiKey = getIntent().getStringExtra("com.dallaza.gamecard.gameCardApiKey");
        if (clientId != null && apiKey != null) {
            GameCardSdk.getInstance().init(this, clientId, apiKey);
        }

        gameCardOptions = (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();
        // The offer must be present. Later lines such as the slot-machine range setup call its
        // getters without a null check.
        rewardOffer = (DailyRewardOfferImpl) getIntent().getSerializableExtra(GameCardSdk.EXTRA_REWARD_OFFER);
        rewardState = new DailyRewardImpl(rewardOffer);

        // The listener is set before the first loadAd at the end of onCreate, so the load
        // callbacks of that preload reach this screen.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        // The layout resource is chosen through the offer, so different offers can inflate
        // different layouts under the same base name.
        int layoutId = GameCardUtils.getLayoutId(this, "gamecard_activity_daily_reward", rewardOffer);
        setContentView(layoutId);
        GameCardUtils.applyDynamicDrawables(this, themeBindings);

        gifImageView = findViewById(R.id.gifImageView);
        // Loaded once here. showChimeAndHideGif later makes it visible for five seconds after each
        // spin.
        gifImageView.loadGif("gamecard_sparkle_animation", AnimatedGifView.ScaleType.FIT_CENTER);

        // All animations are loaded once and reused. A second start on the same instance therefore
        // restarts it rather than running two copies.
        buttonsAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_buttons_animation);
        panelAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_panel_animation);
        slotMachineAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_slotmachine_animation);
        rewardRangeTextAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_range_text_animation);
        rewardItemBackgroundAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_item_background_animation);
        rewardRangeTextBackgroundAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_range_text_background_animation);
        rewardItemAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_item_animation);

        TextView titleView = findViewById(R.id.gameCardAppTitle);
        titleView.setText(OfferTextFormatter.format(this, "gamecard_app_title", rewardState));

        optInIntroPanel = findViewById(R.id.gameCardOptInIntroPanel);
        // The panels start hidden, and their primary buttons are INVISIBLE rather than GONE. The
        // layout keeps their space while animatePanelIn reveals them only when the panel's entry
        // animation ends.
        optInIntroPanel.setVisibility(View.GONE);
        introPrimaryButton = optInIntroPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        introPrimaryButton.setVisibility(View.INVISIBLE);
        introDismissButton = (Button) optInIntroPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        introTitleView = optInIntroPanel.findViewById(R.id.gameCardActionPanelTitle);
        introDescriptionView = optInIntroPanel.findViewById(R.id.gameCardActionPanelDescription);
        View introSecondaryButton = optInIntroPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        introSecondaryButton.setVisibility(View.GONE);

        bonusPanel = findViewById(R.id.gameCardBonusPanel);
        bonusPanel.setVisibility(View.GONE);
        bonusPrimaryButton = bonusPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        bonusSecondaryButton = bonusPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        bonusDismissButton = bonusPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        bonusTitleView = bonusPanel.findViewById(R.id.gameCardActionPanelTitle);
        bonusDescriptionView = bonusPanel.findViewById(R.id.gameCardActionPanelDescription);
        bonusPrimaryButton.setVisibility(View.INVISIBLE);
        bonusSecondaryButton.setVisibility(View.INVISIBLE);
        // These texts are formatted from the reward state before any spin. onResult formats them
        // again after setBonus so that they use the spun value.
        bonusTitleView.setText(OfferTextFormatter.format(this, "daily_spin_before_video_bonus_title", rewardState));
        bonusDescriptionView.setText(OfferTextFormatter.format(this, "daily_spin_before_video_bonus_description", rewardState));
        bonusPrimaryButton.setText(OfferTextFormatter.format(this, "daily_spin_before_video_bonus_action", rewardState));
        bonusSecondaryButton.setText(OfferTextFormatter.format(this, "daily_spin_before_video_bonus_secondary_action", rewardState));
        bonusDismissButton.setText(OfferTextFormatter.format(this, "daily_spin_before_video_bonus_dismiss", rewardState));

        slotMachinePanel = findViewById(R.id.gameCardSlotMachinePanel);
        spinnerPanel = findViewById(R.id.gameCardSpinnerPanel);
        spinButton = spinnerPanel.findViewById(R.id.gameCardSpinnerPanelSpinButton);
        // Hidden until animateSlotMachine(true) reveals it after the after-video reward. In
        // before-video mode the spin starts without it.
        spinButton.setVisibility(View.INVISIBLE);
        spinButton.setText(OfferTextFormatter.format(this, "spinner_action", rewardState));


        confirmationActionPanel = findViewById(R.id.gameCardConfirmationActionPanel);
        confirmationPrimaryButton = confirmationActionPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        confirmationPrimaryButton.setVisibility(View.INVISIBLE);
        confirmationDismissButton = (Button) confirmationActionPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        confirmationTitleView = confirmationActionPanel.findViewById(R.id.gameCardActionPanelTitle);
        confirmationDescriptionView = confirmationActionPanel.findViewById(R.id.gameCardActionPanelDescription);
        View confirmationSecondaryButton = confirmationActionPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        confirmationSecondaryButton.setVisibility(View.GONE);
        // The confirmation's dismiss button starts hidden. Each path that fills in the
        // confirmation texts makes it visible again.
        confirmationActionPanel.findViewById(R.id.gameCardActionPanelDismissButton).setVisibility(View.GONE);

        noSpinPanel = findViewById(R.id.gameCardNoSpinnerActionPanel);
        noSpinPanel.setVisibility(View.GONE);
        noSpinPrimaryButton = noSpinPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        noSpinSecondaryButton = noSpinPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        noSpinDismissButton = noSpinPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        noSpinPrimaryButton.setVisibility(View.INVISIBLE);
        noSpinSecondaryButton.setVisibility(View.INVISIBLE);
        ((TextView) noSpinPanel.findViewById(R.id.gameCardActionPanelTitle)).setText(OfferTextFormatter.format(this, "daily_no_spin_intro_title", rewardState));
        ((TextView) noSpinPanel.findViewById(R.id.gameCardActionPanelDescription)).setText(OfferTextFormatter.format(this, "daily_no_spin_intro_description", rewardState));
        noSpinPrimaryButton.setText(OfferTextFormatter.format(this, "daily_no_spin_intro_action", rewardState));
        noSpinSecondaryButton.setText(OfferTextFormatter.format(this, "daily_no_spin_intro_secondary_action", rewardState));
        noSpinDismissButton.setText(OfferTextFormatter.format(this, "daily_no_spin_intro_dismiss", rewardState));
        // Only no-spinner mode turns this back on in onCreate. In other modes the no-spin panel
        // keeps no dismiss button.
        noSpinDismissButton.setVisibility(View.GONE);

        slotMachineView = findViewById(R.id.gameCardSlotMachineView);

        rewardRangeTextView = findViewById(R.id.gameCardRewardRangeTextView);
        rewardItemBackgroundView = findViewById(R.id.gameCardRewardItemBackgroundView);
        rewardRangeTextBackgroundView = findViewById(R.id.gameCardRewardRangeTextBackgroundView);
        rewardItemView = findViewById(R.id.gameCardRewardItemView);

        rewardRangeTextView.setVisibility(View.INVISIBLE);
        rewardItemBackgroundView.setVisibility(View.INVISIBLE);
        rewardRangeTextBackgroundView.setVisibility(View.INVISIBLE);
        rewardItemView.setVisibility(View.INVISIBLE);

        settingsImageView = findViewById(R.id.gameCardSettingsImageView);

        // set slot machine range from the offer's minimum to its bonus value
        slotMachineView.setValue(rewardOffer.getMinBonusValue(), rewardOffer.getBonusValue());
        // Ten slot images, slot0 to slot9, are passed in order. Each one is a themed drawable when
        // one resolves, otherwise the bundled resource id, so the list may mix both types.
        slotMachineView.setSlotsValues(
                resolveSlotDrawable("gamecard_slot0", R.drawable.gamecard_slot0),
                resolveSlotDrawable("gamecard_slot1", R.drawable.gamecard_slot1),
                resolveSlotDrawable("gamecard_slot2", R.drawable.gamecard_slot2),
                resolveSlotDrawable("gamecard_slot3", R.drawable.gamecard_slot3),
                resolveSlotDrawable("gamecard_slot4", R.drawable.gamecard_slot4),
                resolveSlotDrawable("gamecard_slot5", R.drawable.gamecard_slot5),
                resolveSlotDrawable("gamecard_slot6", R.drawable.gamecard_slot6),
                resolveSlotDrawable("gamecard_slot7", R.drawable.gamecard_slot7),
                resolveSlotDrawable("gamecard_slot8", R.drawable.gamecard_slot8),
                resolveSlotDrawable("gamecard_slot9", R.drawable.gamecard_slot9)
        );
        // The slot machine reports its final value through onResult on this activity.
        slotMachineView.setSpinnerEventListener(this);

        // show spinner UI
        if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO) {
            // In before-video mode the reward info panel is hidden and the slot machine is shown
            // first. The user spins before deciding whether to watch the video.
            View rewardInfoPanel = findViewById(R.id.gameCardRewardInfoPanel);
            rewardInfoPanel.setVisibility(View.GONE);

            // Timeline: at 200 ms the slot machine animates in without revealing the spin button,
            // and at 400 ms the intro panel slides in showing only its primary button.
            final Handler animRewardsHandler = new Handler();
            animRewardsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateSlotMachine(false);

                    final Handler animSpinHandler = new Handler();
                    animSpinHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animatePanelIn(optInIntroPanel, false);
                        }
                    }, 200);
                }
            }, 200);

            // The spin button stays hidden in this mode, because the intro's primary button starts
            // the spin directly.
            spinButton.setVisibility(View.GONE);
            introTitleView.setText(OfferTextFormatter.format(this, "daily_spin_before_video_intro_title", rewardState));
            introDescriptionView.setText(OfferTextFormatter.format(this, "daily_spin_before_video_intro_description", rewardState));
            introPrimaryButton.setText(OfferTextFormatter.format(this, "daily_spin_before_video_intro_action", rewardState));
            introDismissButton.setText(OfferTextFormatter.format(this, "daily_spin_before_video_intro_dismiss", rewardState));
            rewardRangeTextView.setText(OfferTextFormatter.format(this, "daily_spin_before_video_intro_reward_range_label", rewardState));
        } else if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_AFTER_VIDEO) {
            // In after-video mode the reward item is revealed first and the intro panel follows
            // 200 ms later. The slot machine only appears after the video rewards the user.
            final Handler animRewardsHandler = new Handler();
            animRewardsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateRewardReveal();

                    final Handler animSpinHandler = new Handler();
                    animSpinHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animatePanelIn(optInIntroPanel, false);
                        }
                    }, 200);
                }
            }, 200);

            introTitleView.setText(OfferTextFormatter.format(this, "daily_spin_after_video_intro_title", rewardState));
            introDescriptionView.setText(OfferTextFormatter.format(this, "daily_spin_after_video_intro_description", rewardState));
            introPrimaryButton.setText(OfferTextFormatter.format(this, "daily_spin_after_video_intro_action", rewardState));
            introDismissButton.setText(OfferTextFormatter.format(this, "daily_spin_after_video_intro_dismiss", rewardState));
            rewardRangeTextView.setText(OfferTextFormatter.format(this, "daily_spin_after_video_intro_reward_range_label", rewardState));
        } else if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_NO_SPINNER) {

            // With no spinner the same reveal runs, but the no-spin panel follows with both
            // primary and secondary buttons, and the intro panel is never shown.
            final Handler animRewardsHandler = new Handler();
            animRewardsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateRewardReveal();

                    final Handler animSpinHandler = new Handler();
                    animSpinHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animatePanelIn(noSpinPanel, true);
                        }
                    }, 200);
                }
            }, 200);
            optInIntroPanel.setVisibility(View.GONE);
            noSpinDismissButton.setVisibility(View.VISIBLE);
            rewardRangeTextView.setText(OfferTextFormatter.format(this, "daily_no_spin_intro_reward_range_label", rewardState));
        }

        // The settings icon is made visible in every mode.
        settingsImageView.setVisibility(View.VISIBLE);

        // Marks the video as asked for by the user, so requestOrShowAd sends the requested event
        // and either shows the ad at once or loads it behind a progress dialog.
        bonusPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                videoRequested = true;
                requestOrShowAd();
            }
        });
        // Declining the video sets the reward to 0 but keeps bonusValue from the spin. The
        // confirmation's primary button then still stores that spun value as the bonus.
        bonusSecondaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                rewardState.setReward(0);
                bonusPanel.setVisibility(View.GONE);
                animatePanelIn(confirmationActionPanel, false);
                confirmationDismissButton.setVisibility(View.VISIBLE);
                confirmationDismissButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_confirmation_dismiss", rewardState));
                confirmationPrimaryButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_confirmation_action", rewardState));
                confirmationTitleView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_confirmation_title", rewardState));
                confirmationDescriptionView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_confirmation_description", rewardState));

            }
        });
        // Same video request as the bonus panel's primary button, used in no-spinner mode.
        noSpinPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                videoRequested = true;
                requestOrShowAd();
            }
        });
        // Skipping the video in no-spinner mode leads to the confirmation without any setBonus.
        // bonusValue stays at its initial 0, so a later tap on play-now stores a bonus of 0.
        noSpinSecondaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                noSpinPanel.setVisibility(View.GONE);
                animatePanelIn(confirmationActionPanel, false);
                confirmationDismissButton.setVisibility(View.VISIBLE);
                confirmationDismissButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_no_spin_confirmation_dismiss", rewardState));
                confirmationPrimaryButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_no_spin_confirmation_action", rewardState));
                confirmationTitleView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_no_spin_confirmation_title", rewardState));
                confirmationDescriptionView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_no_spin_confirmation_description", rewardState));

                Bundle args = new Bundle();
                args.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
                ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(DailyRewardActivity.this, GameCardSdk.EVENT_VIDEO_SKIPPED, args);
            }
        });
        // Sends the dismissed event with the offer and closes the screen without notifying any
        // reward action.
        bonusDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                Bundle args = new Bundle();
                args.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
                ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(DailyRewardActivity.this, GameCardSdk.EVENT_GAME_CARD_DISMISSED, args);
                finish();
            }
        });
        // Calls the SDK's startDailyRewardActivity with the same offer and then closes this
        // instance.
        noSpinDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                ((GameCardSdkImpl) GameCardSdk.getInstance()).startDailyRewardActivity(DailyRewardActivity.this, rewardOffer);
                finish();
            }
        });
        // Behaves like the no-spin dismiss: it hands the same offer back to
        // startDailyRewardActivity and finishes.
        introDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                ((GameCardSdkImpl) GameCardSdk.getInstance()).startDailyRewardActivity(DailyRewardActivity.this, rewardOffer);
                finish();
            }
        });
        // Reports the play-later action with the current reward state, which may already hold a
        // spun bonus, and then closes.
        confirmationDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                ((GameCardSdkImpl) GameCardSdk.getInstance()).notifyRewardAction(DailyRewardActivity.this, GameCardSdk.ACTION_PLAY_LATER, rewardState);
                finish();
            }
        });
        settingsImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                openSettings(false);
            }
        });

        // The intro panel hides itself and then continues by mode. After-video requests the ad,
        // before-video starts the spin 200 ms after showing the slot-machine panel, and no-spinner
        // shows the no-spin panel.
        introPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonTapSound();

                optInIntroPanel.setVisibility(View.GONE);

                if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_AFTER_VIDEO) {
                    videoRequested = true;
                    requestOrShowAd();
                } else if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO) {
                    View rewardInfoPanel = findViewById(R.id.gameCardRewardInfoPanel);
                    rewardInfoPanel.setVisibility(View.GONE);

                    slotMachinePanel.setVisibility(View.VISIBLE);

                    // The delay lets the newly visible slot-machine panel lay out before the spin
                    // starts. The spin button is hidden again in case it was revealed.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spinButton.setVisibility(View.GONE);
                            slotMachineView.spin();
                        }
                    }, 200);
                } else if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_NO_SPINNER) {
                    animatePanelIn(noSpinPanel, true);
                }
            }
        });

        // The button hides itself before spinning so that it cannot be tapped again while the
        // reels run.
        spinButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                playButtonTapSound();

                spinButton.setVisibility(View.GONE);
                slotMachineView.spin();
            }
        });

        // Copies the last spun or granted value into the reward state, overwriting any earlier
        // setBonus. It then reports play-now and closes.
        confirmationPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                playButtonTapSound();

                rewardState.setBonus(bonusValue);
                ((GameCardSdkImpl) GameCardSdk.getInstance()).notifyRewardAction(DailyRewardActivity.this, GameCardSdk.ACTION_PLAY_NOW, rewardState);
                finish();
            }
        });
        // Preloads the ad silently, with no dialog, no event and no show. A later user request can
        // then show it at once if the load has finished.
        videoRequested = false;
        requestOrShowAd();
    }

    /**
     * Reveals the slot-machine panel and animates the machine in. With autoAdvance set, the spin
     * button fades in 300 ms after that animation ends, which is only used after an after-video
     * reward.
     */
    private void animateSlotMachine(final boolean autoAdvance) {
        slotMachinePanel.setVisibility(View.VISIBLE);

        slotMachineAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without autoAdvance the spin button stays hidden, because the caller starts the
                // spin itself.
                if (autoAdvance) {
                    final Handler animSpinHandler = new Handler();
                    animSpinHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            spinButton.setVisibility(View.VISIBLE);
                            spinButton.startAnimation(buttonsAnimation);
                        }
                    }, 300);
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
        });
        slotMachineView.startAnimation(slotMachineAnimation);
    }

    /**
     * Two-step reveal: after 200 ms the item and its background animate in together, and the range
     * text and its background appear only when the item animation ends.
     */
    private void animateRewardReveal() {
        rewardItemAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rewardRangeTextView.setVisibility(View.VISIBLE);
                rewardRangeTextView.startAnimation(rewardRangeTextAnimation);

                rewardRangeTextBackgroundView.setVisibility(View.VISIBLE);
                rewardRangeTextBackgroundView.startAnimation(rewardRangeTextBackgroundAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        final Handler animRewardsHandler = new Handler();
        animRewardsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardItemBackgroundView.setVisibility(View.VISIBLE);
                rewardItemBackgroundView.startAnimation(rewardItemBackgroundAnimation);

                rewardItemView.setVisibility(View.VISIBLE);
                rewardItemView.startAnimation(rewardItemAnimation);
            }
        }, 200);
    }

    /**
     * Slides a panel in and, once the slide ends, fades in its primary button and optionally its
     * secondary button. A null view is ignored.
     */
    private void animatePanelIn(final View view, final boolean showSecondary) {
        if (view != null) {
            // The panel is hidden first, then made visible and animated only after the listener is
            // attached. The end callback therefore belongs to this call.
            view.setVisibility(View.GONE);

            // Because panelAnimation is shared, a second call before this one ends replaces this
            // listener. Only the last panel then gets its buttons revealed.
            panelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.findViewById(R.id.gameCardActionPanelPrimaryButton).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.gameCardActionPanelPrimaryButton).startAnimation(buttonsAnimation);

                    // The secondary button stays INVISIBLE unless requested. The bonus and no-spin
                    // panels ask for it, while intro and confirmation do not.
                    if (showSecondary) {
                        view.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.gameCardActionPanelSecondaryButton).startAnimation(buttonsAnimation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.setVisibility(View.VISIBLE);
            view.startAnimation(panelAnimation);
        }
    }

    /**
     * Used in before-video mode once the video rewards the user. It swaps the bonus panel for the
     * confirmation with the before-video texts and leaves the bonus to be set from bonusValue on
     * play-now.
     */
    private void showAfterVideoConfirmation() {
        bonusPanel.setVisibility(View.GONE);
        animatePanelIn(confirmationActionPanel, false);
        confirmationDismissButton.setVisibility(View.VISIBLE);
        confirmationDismissButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_confirmation_dismiss", rewardState));
        confirmationPrimaryButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_confirmation_action", rewardState));
        confirmationTitleView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_confirmation_title", rewardState));
        confirmationDescriptionView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_confirmation_description", rewardState));
    }

    /**
     * After the after-video reward, the reward info panel is swapped for the slot machine, and the
     * spin button auto-appears so the user can spin.
     */
    private void showSpinnerConfirmation() {
        View rewardInfoPanel = findViewById(R.id.gameCardRewardInfoPanel);
        rewardInfoPanel.setVisibility(View.GONE);

        animateSlotMachine(true);
    }

    /**
     * Sets the offer's full bonus before formatting, so the confirmation texts are built from a
     * state that already holds that value.
     */
    private void showNoSpinConfirmation() {
        rewardState.setBonus(rewardOffer.getBonusValue());
        noSpinPanel.setVisibility(View.GONE);
        animatePanelIn(confirmationActionPanel, false);
        confirmationDismissButton.setVisibility(View.VISIBLE);
        confirmationDismissButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_no_spin_confirmation_dismiss", rewardState));
        confirmationPrimaryButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_no_spin_confirmation_action", rewardState));
        confirmationTitleView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_no_spin_confirmation_title", rewardState));
        confirmationDescriptionView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_no_spin_confirmation_description", rewardState));
    }

    /**
     * The single entry point for ad work. With a user request it sends the requested event, then
     * shows an already loaded ad or starts a load. Without a request it only loads.
     */
    private void requestOrShowAd() {
        if (videoRequested) {
            Bundle args = new Bundle();
            args.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
            ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(DailyRewardActivity.this, GameCardSdk.EVENT_VIDEO_REQUESTED, args);
        }
        // A ready ad is shown only for a user request. A silent call leaves it loaded for later.
        if (rewardedVideoAd.isLoaded()) {
            if (videoRequested) {
                rewardedVideoAd.show();
            }
        } else {
            // The dialog is not cancelable, so it stays until dismissProgressDialog runs from the
            // loaded or failed callback.
            if (videoRequested) showProgressDialog();
            rewardedVideoAd.loadAd(((GameCardSdkImpl) GameCardSdk.getInstance()).getAdMobKey(), new AdRequest.Builder().build());
        }
    }

    /**
     * Each call creates a new dialog and overwrites the field. Only the latest one can be
     * dismissed through it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.gamecard_progress_title);
        progressDialog.setMessage(getString(R.string.gamecard_progress_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Dismisses only a dialog that is still showing and attached to a window. An
     * IllegalArgumentException from a detached window is swallowed, and the field is cleared in
     * every case.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (progressDialog.getWindow() != null) {
                try {
                    progressDialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        progressDialog = null;
    }

    /**
     * Opens the settings screen, forwarding the credentials this screen was started with. The
     * settings icon passes false, so it uses a plain start.
     */
    public void openSettings(boolean waitForResult) {
        Intent intent = new Intent(this, SettingsActivity.class);

        if (clientId != null && apiKey != null) {
            intent.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
            intent.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        }

        // With a result wanted, request code 2 is used, and onActivityResult closes this screen
        // when the result code is also 2.
        if (waitForResult) {
            startActivityForResult(intent, 2);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Called when the reels stop. It plays the chime, stores the value, reports the spinner-played
     * event and then continues by spinner mode.
     */
    @Override
    public void onResult(int value) {
        showChimeAndHideGif();

        bonusValue = value;

        Bundle args = new Bundle();
        args.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
        args.putInt(GameCardSdk.EXTRA_SPINNER_VALUE, value);
        ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(DailyRewardActivity.this, GameCardSdk.EVENT_SPINNER_GAME_PLAYED, args);

        // Outside before-video mode the spinner panel gives way to the confirmation 200 ms later.
        // Its texts are set synchronously below, before the panel slides in.
        if (rewardOffer.getSpinnerMode() != DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO) {
            spinnerPanel.setVisibility(View.INVISIBLE);
            final Handler animSpinHandler = new Handler();
            animSpinHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatePanelIn(confirmationActionPanel, false);
                }
            }, 200);
        }

        // Stored before any text is formatted, so every label built below sees the spun value.
        rewardState.setBonus(bonusValue);

        // Before-video: the bonus panel slides in with both buttons, offering a video or a
        // decline. Its texts are formatted again because they were first built before the spin.
        if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO) {
            spinButton.setVisibility(View.GONE);

            final Handler animSpinHandler = new Handler();
            animSpinHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animatePanelIn(bonusPanel, true);
                }
            }, 200);

            bonusTitleView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_bonus_title", rewardState));
            bonusDescriptionView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_bonus_description", rewardState));
            bonusPrimaryButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_bonus_action", rewardState));
            bonusSecondaryButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_bonus_secondary_action", rewardState));
            bonusDismissButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_before_video_bonus_dismiss", rewardState));
        } else if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_AFTER_VIDEO) {
            // After-video: the video was already watched, so the confirmation with its dismiss
            // button is the last step.
            confirmationDismissButton.setVisibility(View.VISIBLE);
            confirmationDismissButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_after_video_confirmation_dismiss", rewardState));
            confirmationPrimaryButton.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_after_video_confirmation_action", rewardState));
            confirmationTitleView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_after_video_confirmation_title", rewardState));
            confirmationDescriptionView.setText(OfferTextFormatter.format(DailyRewardActivity.this, "daily_spin_after_video_confirmation_description", rewardState));
        }
    }

    // the own tap sound is played only while the system's sound effects are on
    private void playButtonTapSound() {
        boolean systemSoundsEnabled = true;
        try {
            // The default of 1 treats a missing setting as sounds on. A failed read is treated as
            // sounds off, so no tap sound plays.
            systemSoundsEnabled = (Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0);
        } catch (Exception e) {
            e.printStackTrace();
            systemSoundsEnabled = false;
        }
        if (systemSoundsEnabled) {
            GameCardUtils.playSound("gamecard_button_tap");
        }
    }

    /**
     * The sparkle GIF is shown and the chime plays at once. The GIF is hidden 5000 ms later
     * whatever happens on screen in between.
     */
    private void showChimeAndHideGif() {
        gifImageView.setVisibility(View.VISIBLE);
        GameCardUtils.playSound("gamecard_chime");
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gifImageView.setVisibility(View.INVISIBLE);
            }
        }, 5000);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The ad instance would otherwise keep this finished screen as its listener.
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    /**
     * Only the result code is checked. Any activity started for a result that returns 2 closes
     * this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 2) {
            finish();
        }
    }

    /**
     * Back is ignored while the confirmation panel is visible. Otherwise the offer is handed back
     * to startDailyRewardActivity before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (confirmationActionPanel.getVisibility() != View.VISIBLE) {
            ((GameCardSdkImpl) GameCardSdk.getInstance()).startDailyRewardActivity(this, rewardOffer);
            super.onBackPressed();
        }
    }

    // ------------------------------------------------------------------------
    // Rewarded video listener
    // ------------------------------------------------------------------------

    @Override
    public void onRewardedVideoAdLoaded() {
        // The dialog is cleared for every load, silent or requested.
        dismissProgressDialog();

        // The flag is cleared before showing, so a later load does not show the ad again unless
        // the user asks for it.
        if (videoRequested) {
            videoRequested = false;
            if (rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            }
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // The next step depends on the mode. Before-video goes to the confirmation, after-video
        // opens the slot machine to spin, and no-spinner grants the offer's full bonus.
        if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO) {
            showAfterVideoConfirmation();
        } else if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_AFTER_VIDEO) {
            showSpinnerConfirmation();
        } else if (rewardOffer.getSpinnerMode() == DailyRewardOffer.SPINNER_MODE_NO_SPINNER) {
            // The no-spinner path sets bonusValue as well, so play-now stores the same value that
            // showNoSpinConfirmation set.
            bonusValue = rewardOffer.getBonusValue();
            showNoSpinConfirmation();
        }
        // The watched event is sent after the mode's panel change, with the offer attached.
        Bundle args = new Bundle();
        args.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
        ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(DailyRewardActivity.this, GameCardSdk.EVENT_VIDEO_WATCHED, args);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // The dialog is cleared before any retry. A retry for a user request shows a fresh dialog
        // and sends the requested event again.
        dismissProgressDialog();

        // Up to two automatic retries. For example, a failed preload uses the first retry, and a
        // later failure of a user's load uses the second. After that no load is retried.
        if (adLoadRetries < 2) {
            adLoadRetries++;
            requestOrShowAd();
        }
    }

    // themed drawable if one is available, else the bundled resource id
    private Object resolveSlotDrawable(String name, int fallbackResId) {
        // Returns the themed drawable when one can be loaded for the name. Otherwise it boxes the
        // bundled resource id, so callers receive either type.
        Object drawable = DynamicDrawableApplier.loadDrawable(this, name);
        return (drawable == null) ? Integer.valueOf(fallbackResId) : drawable;
    }
}
