/*
 * Shows a turn-reminder reward screen. An intro panel offers a rewarded video; once the reward
 * arrives, a confirmation panel offers to play now or later. onCreate reads credentials and the
 * offer from the intent, builds the reward state, applies the dynamic drawables, fills in texts,
 * wires the buttons, schedules the entrance animations and preloads the video. The videoRequested
 * flag is shared by the primary button, showOrLoadVideo and onRewardedVideoAdLoaded. Because of
 * it, a load that finishes after a tap shows the video at once, while a preload only caches it.
 * Every button path that closes the screen first reports an action or event to the SDK.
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
import com.dallaza.gamecard.impl.GameCardSdkImpl;
import com.dallaza.gamecard.impl.GameCardUtils;
import com.dallaza.gamecard.impl.OfferTextFormatter;
import com.dallaza.gamecard.impl.TurnReminderOffer;
import com.dallaza.gamecard.impl.TurnReminderRewardImpl;

public class TurnReminderRewardActivity extends Activity implements RewardedVideoAdListener
{
    /**
     * Four entries set view backgrounds (kind 2) and three set ImageView images (kind 1). They
     * only take effect after setContentView, because each applier searches the activity's content
     * view for its id.
     */
    private static final DynamicDrawableApplier[] REWARD_DRAWABLES =
        new DynamicDrawableApplier[]
        {
        new DynamicDrawableApplier(2, R.id.gameCardPanelBackground, "gamecard_panel_background"),
        new DynamicDrawableApplier(2, R.id.gameCardActionPanelPrimaryButton, "gamecard_primary_button_background"),
        new DynamicDrawableApplier(2, R.id.gameCardActionPanelSecondaryButton, "gamecard_secondary_button_background"),
        new DynamicDrawableApplier(2, R.id.gameCardRootView, "gamecard_turn_reminder_background"),
        new DynamicDrawableApplier(1, R.id.gameCardSettingsImageView, "gamecard_settings"),
        new DynamicDrawableApplier(1, R.id.gameCardRewardItemView, "gamecard_turn_reminder_item"),
        new DynamicDrawableApplier(1, R.id.gameCardRewardItemBackgroundView, "gamecard_turn_reminder_item_background")
        };

    protected ProgressDialog progressDialog;
    
    private String clientId;
    private String apiKey;

    TurnReminderOffer rewardOffer;
    /**
     * Built from rewardOffer in onCreate. Its watched-video flag is set by the secondary button,
     * the back key and onRewarded before it is passed to notifyRewardAction.
     */
    TurnReminderRewardImpl rewardState;

    private View introPanel;
    private View confirmationPanel;

    private ImageView settingsImage;

    private View rewardItemBackground;
    private View rewardItemView;

    private Button primaryButton;
    private Button secondaryButton;
    private Button introDismissButton;


    private Button confirmPrimaryButton;
    private Button confirmDismissButton;

    private Animation buttonsAnimation;
    private Animation panelAnimation;
    private Animation rewardItemBackgroundAnimation;
    private Animation rewardItemAnimation;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * True only between a user's request for the video and the moment it is shown or loaded. It is
     * false during the silent preload.
     */
    private boolean videoRequested = false;
    /**
     * Never reset, so all failed loads over the life of this screen share two retries.
     */
    private int retryCount = 0;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The SDK is initialised only when both extras are present. openSettings forwards the same
        // pair to SettingsActivity.
        clientId = getIntent().getStringExtra("com.dallaza.gamecard.gameCardClientId");
        apiKey = getIntent().getStringExtra("com.dallaza.gamecard.gameCardApiKey");
        if ((clientId != null) && (apiKey != null)) {
            GameCardSdk.getInstance().init(this, clientId, apiKey);
        }

        rewardOffer = (TurnReminderOffer) this.getIntent().getSerializableExtra(GameCardSdk.EXTRA_REWARD_OFFER);
        rewardState = new TurnReminderRewardImpl(rewardOffer);

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        setContentView(GameCardUtils.getLayoutId(this, "gamecard_activity_turn_reminder", rewardOffer));

        // Must follow setContentView, since the appliers look up views under android.R.id.content.
        GameCardUtils.applyDynamicDrawables(this, REWARD_DRAWABLES);

        buttonsAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_buttons_animation);
        panelAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_panel_animation);
        rewardItemBackgroundAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_item_background_animation);
        rewardItemAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_item_animation);

        TextView titleView = findViewById(R.id.gameCardAppTitle);
        titleView.setText(OfferTextFormatter.format(this, "gamecard_app_title", rewardState));

        introPanel = findViewById(R.id.gameCardIntroPanel);
        // The panels and their buttons start invisible. animatePanel shows a panel and makes its
        // buttons visible only when the panel animation ends.
        introPanel.setVisibility(View.INVISIBLE);
        primaryButton = introPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        secondaryButton = introPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        primaryButton.setVisibility(View.INVISIBLE);
        secondaryButton.setVisibility(View.INVISIBLE);
        introDismissButton = introPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        ((TextView) introPanel.findViewById(R.id.gameCardActionPanelTitle)).setText(OfferTextFormatter.format(this, "turn_reminder_intro_title", rewardState));
        ((TextView) introPanel.findViewById(R.id.gameCardActionPanelDescription)).setText(OfferTextFormatter.format(this, "turn_reminder_intro_description", rewardState));
        primaryButton.setText(OfferTextFormatter.format(this, "turn_reminder_intro_action", rewardState));
        secondaryButton.setText(OfferTextFormatter.format(this, "turn_reminder_intro_secondary_action", rewardState));
        introDismissButton.setText(OfferTextFormatter.format(this, "turn_reminder_intro_dismiss", rewardState));

        confirmationPanel = findViewById(R.id.gameCardConfirmationActionPanel);
        confirmationPanel.setVisibility(View.INVISIBLE);
        confirmPrimaryButton = confirmationPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        confirmPrimaryButton.setVisibility(View.INVISIBLE);
        confirmDismissButton = confirmationPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        ((TextView) confirmationPanel.findViewById(R.id.gameCardActionPanelTitle)).setText(OfferTextFormatter.format(this, "turn_reminder_confirmation_title", rewardState));
        ((TextView) confirmationPanel.findViewById(R.id.gameCardActionPanelDescription)).setText(OfferTextFormatter.format(this, "turn_reminder_confirmation_description", rewardState));
        confirmPrimaryButton.setText(OfferTextFormatter.format(this, "turn_reminder_confirmation_action", rewardState));
        confirmDismissButton.setText(OfferTextFormatter.format(this, "turn_reminder_confirmation_dismiss", rewardState));
        // The confirmation panel is animated with showSecondary false, so this button is never
        // made visible again.
        confirmationPanel.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.GONE);

        settingsImage = findViewById(R.id.gameCardSettingsImageView);
        settingsImage.setVisibility(View.VISIBLE);

        rewardItemBackground = findViewById(R.id.gameCardRewardItemBackgroundView);
        rewardItemView = findViewById(R.id.gameCardRewardItemView);
        rewardItemBackground.setVisibility(View.INVISIBLE);
        rewardItemView.setVisibility(View.INVISIBLE);

        // The flag is set before showOrLoadVideo, so an already loaded video plays at once.
        // Otherwise a progress dialog shows and the video plays from onRewardedVideoAdLoaded.
        primaryButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                playButtonTapSound();
                videoRequested = true;
                showOrLoadVideo();
            }
        });
        // Declining the video records it as not watched, reports play-later and a skipped-video
        // event, and closes the screen.
        secondaryButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                playButtonTapSound();
                rewardState.setWatchedVideo(false);
                ((GameCardSdkImpl) GameCardSdk.getInstance()).notifyRewardAction(TurnReminderRewardActivity.this, GameCardSdk.ACTION_PLAY_LATER, rewardState);
                Bundle bundle = new Bundle();
                bundle.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
                ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(TurnReminderRewardActivity.this, GameCardSdk.EVENT_VIDEO_SKIPPED, bundle);

                finish();
            }
        });
        // Dismissing the intro asks the SDK to schedule the reminder offer again before reporting
        // the dismissal.
        introDismissButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                playButtonTapSound();
                ((GameCardSdkImpl) GameCardSdk.getInstance()).scheduleReminderOffer(TurnReminderRewardActivity.this, rewardOffer);
                Bundle bundle = new Bundle();
                bundle.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
                ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(TurnReminderRewardActivity.this, GameCardSdk.EVENT_GAME_CARD_DISMISSED, bundle);
                finish();
            }
        });
        confirmPrimaryButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                playButtonTapSound();
                ((GameCardSdkImpl) GameCardSdk.getInstance()).notifyRewardAction(TurnReminderRewardActivity.this, GameCardSdk.ACTION_PLAY_NOW, rewardState);
                finish();
            }
        });
        confirmDismissButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                playButtonTapSound();
                ((GameCardSdkImpl) GameCardSdk.getInstance()).notifyRewardAction(TurnReminderRewardActivity.this, GameCardSdk.ACTION_PLAY_LATER, rewardState);
                finish();
            }
        });
        settingsImage.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                playButtonTapSound();
                openSettings(false);
            }
        });
        // Timing: at 200 ms animateRewardItem posts its own 200 ms delay and the panel gets
        // another 200 ms, so the reward item and the intro panel both start about 400 ms after
        // onCreate.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                animateRewardItem();
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        animatePanel(introPanel, true);
                    }
                }, 200L);
            }
        }, 200L);


        // Preload the rewarded video without showing it yet.
        videoRequested = false;
        // With the flag false, showOrLoadVideo sends no event and shows no dialog. It only starts
        // loading if no ad is cached.
        showOrLoadVideo();
    }

    /**
     * Request code 2 is used only when forResult is true. Within this class it is called with
     * false from the settings image.
     */
    public void openSettings(boolean forResult)
    {
        Intent i = new Intent(this, SettingsActivity.class);

        if ((clientId != null) && (apiKey != null)) {
            i.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
            i.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        }

        if (forResult) {
            this.startActivityForResult(i, 2);
        } else {
            this.startActivity(i);
        }
    }

    private void animateRewardItem()
    {
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                rewardItemBackground.setVisibility(View.VISIBLE);
                rewardItemBackground.startAnimation(rewardItemBackgroundAnimation);
                rewardItemView.setVisibility(View.VISIBLE);
                rewardItemView.startAnimation(rewardItemAnimation);
            }
        }, 200L);
    }

    /**
     * panelAnimation is one shared object, so each call replaces its listener. The buttons
     * revealed at the end are those of the panel passed most recently.
     */
    private void animatePanel(final View panel, final boolean showSecondary)
    {
        if (panel != null)
        {
            panel.setVisibility(View.INVISIBLE);
            panelAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation animation) {}

                public void onAnimationEnd(Animation animation)
                {
                    panel.findViewById(R.id.gameCardActionPanelPrimaryButton).setVisibility(View.VISIBLE);
                    panel.findViewById(R.id.gameCardActionPanelPrimaryButton).startAnimation(buttonsAnimation);
                    if (showSecondary)
                    {
                        panel.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.VISIBLE);
                        panel.findViewById(R.id.gameCardActionPanelSecondaryButton).startAnimation(buttonsAnimation);
                    }
                }

                public void onAnimationRepeat(Animation animation) {}
            });
            panel.setVisibility(View.VISIBLE);
            panel.startAnimation(panelAnimation);
        }
    }

    /**
     * The visibility check stops repeat calls from re-animating the panel once it is showing. The
     * panel only becomes visible when the delayed animatePanel runs, about 200 ms later.
     */
    private void showConfirmation()
    {
        if (this.confirmationPanel.getVisibility() != View.VISIBLE)
        {
            this.introPanel.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    animatePanel(confirmationPanel, false);
                }
            }, 200L);
        }
    }

    /**
     * Four cases: requested and loaded shows the video. Requested and not loaded shows the dialog
     * and loads. Not requested and loaded does nothing. Not requested and not loaded loads
     * silently. A retry from onRewardedVideoAdFailedToLoad with the flag still set sends the
     * requested event and shows the dialog again.
     */
    private void showOrLoadVideo()
    {
        if (this.videoRequested) {
            Bundle data = new Bundle();
            data.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, this.rewardOffer);
            ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(this, GameCardSdk.EVENT_VIDEO_REQUESTED, data);
        }

        if (this.rewardedVideoAd.isLoaded())
        {
            if (this.videoRequested) {
                this.rewardedVideoAd.show();
            }
        }
        else
        {
            if (this.videoRequested) {
                showProgressDialog();
            }
            // The ad unit id comes from the SDK's AdMob key. The result arrives through the
            // listener callbacks below.
            this.rewardedVideoAd.loadAd(((GameCardSdkImpl) GameCardSdk.getInstance()).getAdMobKey(), new AdRequest.Builder().build());
        }
    }


    private void showProgressDialog()
    {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setTitle(R.string.gamecard_progress_title);
        this.progressDialog.setMessage(getString(R.string.gamecard_progress_message));
        this.progressDialog.setIndeterminate(true);
        // Not cancelable, so the user waits until the load succeeds or fails and a callback
        // dismisses it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    private void dismissProgressDialog()
    {
        if (this.progressDialog != null)
        {
            // The dismiss is skipped unless the dialog is showing with a window; an
            // IllegalArgumentException from dismiss is ignored. The field is cleared in every
            // case, so a second call does nothing.
            if ((this.progressDialog.isShowing()) && (this.progressDialog.getWindow() != null)) {
                try
                {
                    this.progressDialog.dismiss();
                }
                catch (IllegalArgumentException e)
                {
                }
            }
        }
        this.progressDialog = null;
    }

    private void playButtonTapSound()
    {
        boolean soundEffectsEnabled = true;
        try
        {
            // A missing setting reads as 1, which plays the sound.
            soundEffectsEnabled = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failed read counts as sound effects off, so no tap sound plays.
            soundEffectsEnabled = false;
        }
        // The tap sound is played only while the system sound effects are on.
        if (soundEffectsEnabled) {
            GameCardUtils.playSound("gamecard_button_tap");
        }
    }

    /**
     * super is not called, so back does nothing while neither panel is visible, for example during
     * the first 400 ms. From the intro panel it finishes without telling the SDK, unlike the
     * buttons.
     */
    public void onBackPressed()
    {
        if (this.confirmationPanel.getVisibility() == View.VISIBLE)
        {
            ((GameCardSdkImpl) GameCardSdk.getInstance()).notifyRewardAction(this, GameCardSdk.ACTION_PLAY_LATER, this.rewardState);
            finish();
        }
        else if (this.introPanel.getVisibility() == View.VISIBLE)
        {
            this.rewardState.setWatchedVideo(false);
            finish();
        }
    }

    public void onResume()
    {
        super.onResume();
    }

    protected void onDestroy()
    {
        // The ad instance would otherwise keep this finished screen as its listener.
        this.rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    public void onRewardedVideoAdLoaded()
    {
        this.dismissProgressDialog();
        // Clearing the flag first means a later load does not auto-show. isLoaded is checked again
        // before showing.
        if (this.videoRequested) {
            this.videoRequested = false;
            if (this.rewardedVideoAd.isLoaded()) {
                this.rewardedVideoAd.show();
            }
        }
    }

    public void onRewardedVideoAdOpened() {
    }

    public void onRewardedVideoStarted() {
    }

    public void onRewardedVideoAdClosed() {
    }

    /**
     * The watched flag is set before the confirmation appears, so a later play-now or play-later
     * notification carries it.
     */
    public void onRewarded(RewardItem rewardItem)
    {
        this.rewardState.setWatchedVideo(true);
        this.showConfirmation();
        Bundle bundle = new Bundle();
        bundle.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, this.rewardOffer);
        ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(this, GameCardSdk.EVENT_VIDEO_WATCHED, bundle);
    }

    public void onRewardedVideoAdLeftApplication() {

    }

    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
        this.dismissProgressDialog();
        // Allows two retries after the first failure, three load attempts in all. After that the
        // dialog stays closed and the intro panel remains. A new tap on the primary button loads
        // again regardless of this count.
        if (this.retryCount < 2)
        {
            ++this.retryCount;
            showOrLoadVideo();
        }
    }
}
