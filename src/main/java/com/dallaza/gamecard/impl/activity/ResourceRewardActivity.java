/*
 * Runs a pick-a-card reward flow backed by a rewarded video ad. onCreate reads the offer from the
 * intent and wraps it in a ResourceRewardImpl session. It then wires three action panels and
 * starts a silent ad preload. Tapping a card randomly gives the session one of the offer's two
 * item rewards, animates both cards, then swaps the reward panel for an intro panel that offers
 * the video. When the ad grants its reward, the session is marked watched and a confirmation panel
 * offers play now or later, reported to the SDK before the screen finishes.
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
import com.dallaza.gamecard.impl.ResourceRewardImpl;
import com.dallaza.gamecard.impl.ResourceRewardOfferImpl;

import java.util.Random;

public class ResourceRewardActivity extends Activity implements RewardedVideoAdListener {
    /**
     * Each entry ties a view id to a drawable name that GameCardUtils.applyDynamicDrawables
     * applies once the layout is set; the two reward-item images are drawn again on every card tap
     * by assignRewards.
     */
    private static final DynamicDrawableApplier[] bindings = new DynamicDrawableApplier[]{
        new DynamicDrawableApplier(2, R.id.gameCardPanelBackground, "gamecard_panel_background"),
        new DynamicDrawableApplier(2, R.id.gameCardActionPanelPrimaryButton, "gamecard_primary_button_background"),
        new DynamicDrawableApplier(2, R.id.gameCardActionPanelSecondaryButton, "gamecard_secondary_button_background"),
        new DynamicDrawableApplier(2, R.id.gameCardRootView, "gamecard_resource_reward_background"),
        new DynamicDrawableApplier(1, R.id.gameCardSettingsImageView, "gamecard_settings"),
        // rewards
        new DynamicDrawableApplier(1, R.id.gamecard_resource_reward_left_card_reward_image, "gamecard_resource_reward_item1"),
        new DynamicDrawableApplier(1, R.id.gamecard_resource_reward_left_card_image, "gamecard_resource_reward_left_card"),
        new DynamicDrawableApplier(1, R.id.gamecard_resource_reward_right_card_reward_image, "gamecard_resource_reward_item2"),
        new DynamicDrawableApplier(1, R.id.gamecard_resource_reward_right_card_image, "gamecard_resource_reward_right_card"),
    };

    /**
     * Obtained in onCreate with this activity as its listener, so load, reward and failure
     * callbacks arrive in the overrides at the end of the class; onDestroy releases it.
     */
    private RewardedVideoAd rewardedVideoAd;
    /**
     * One animation object serves every action panel, so each showActionPanel call replaces the
     * listener set by the previous call.
     */
    private Animation panelAnimation;
    private Animation cardSlideInAnimation;
    private Animation cardSlideOutAnimation;
    private Animation showCardAnimation;
    /**
     * Left and right hides are separate objects so each can hold its own listener; only the right
     * one carries the listener that moves the flow on.
     */
    private Animation hideLeftCardAnimation;
    private Animation hideRightCardAnimation;
    private Animation buttonsAnimation;
    private String clientId;
    private String apiKey;
    private GameCardSdkImpl.CardOptions options;
    private ResourceRewardImpl rewardSession;
    private ResourceRewardOfferImpl rewardOffer;
    /**
     * True once the user has asked for the video; while false, loadOrShowAd only preloads and
     * never shows the ad, the progress dialog or the request event.
     */
    private boolean videoRequested = false;
    /**
     * 0 means the session received the item 1 value, 1 means item 2; set by assignRewards.
     */
    int selectedSide = 0;
    /**
     * Non-null only between showProgressDialog and the next dismissProgressDialog.
     */
    protected ProgressDialog progressDialog;
    private ImageView settingsButton;
    private ImageView leftCardImage;
    private ImageView rightCardImage;
    private ImageView leftRewardImage;
    private ImageView rightRewardImage;
    private View leftCardPanel;
    private View rightCardPanel;

    private View rewardPanel;
    private Button rewardPrimaryButton;
    private Button rewardSecondaryButton;
    private Button rewardDismissButton;
    private TextView rewardPanelTitle;
    private TextView rewardPanelDescription;

    private View introPanel;
    private Button introPrimaryButton;
    private Button introSecondaryButton;
    private Button introDismissButton;
    private TextView introTitle;
    private TextView introDescription;

    private View confirmationPanel;
    private Button confirmationPrimaryButton;
    private Button confirmDismissButton;
    /**
     * Counts reloads started after failed loads; capped at 2 and never reset, so at most two
     * automatic reloads happen for the life of the screen, though a later tap on the video button
     * still starts a new load.
     */
    private int adLoadRetries = 0;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Only when both extras are present is the SDK initialized here; if either is missing,
        // init is skipped and the SDK instance is used as it stands.
        clientId = getIntent().getStringExtra("com.dallaza.gamecard.gameCardClientId");
        apiKey = getIntent().getStringExtra("com.dallaza.gamecard.gameCardApiKey");
        if (clientId != null && apiKey != null) {
            GameCardSdk.getInstance().init(this, clientId, apiKey);
        }
        options = (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();

        // The session built from the offer carries the chosen reward and the watched flag that the
        // text formatter and the SDK notifications below receive.
        rewardOffer = (ResourceRewardOfferImpl) getIntent().getSerializableExtra(GameCardSdk.EXTRA_REWARD_OFFER);
        rewardSession = new ResourceRewardImpl(rewardOffer);

        // The listener is set before the first load at the end of onCreate, so the preload's
        // callbacks reach this activity.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        //setup the view and viewgroups
        setContentView(GameCardUtils.getLayoutId(this,"gamecard_activity_resource_reward",rewardOffer));
        // Must follow setContentView, since the bindings name view ids of the layout just
        // inflated.
        GameCardUtils.applyDynamicDrawables(this, bindings);

        buttonsAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_buttons_animation);

        panelAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_panel_animation);
        // Slide-in and slide-out come from the same resource but are loaded as two objects,
        // because an Animation holds a single listener and revealRewardCard needs a different one
        // on each step of its chain.
        cardSlideInAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_resource_reward_card_animation);
        cardSlideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_resource_reward_card_animation);
        showCardAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_resource_reward_show_card_animation);
        hideLeftCardAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_resource_reward_hide_card_animation);
        hideRightCardAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_resource_reward_hide_card_animation);

        ((TextView) findViewById(R.id.gameCardAppTitle)).setText(OfferTextFormatter.format(this, "gamecard_app_title", rewardSession));

        leftCardImage = findViewById(R.id.gamecard_resource_reward_left_card_image);
        rightCardImage = findViewById(R.id.gamecard_resource_reward_right_card_image);
        leftRewardImage = findViewById(R.id.gamecard_resource_reward_left_card_reward_image);
        rightRewardImage = findViewById(R.id.gamecard_resource_reward_right_card_reward_image);
        leftCardPanel = findViewById(R.id.gamecard_resource_reward_left_card_panel);
        rightCardPanel = findViewById(R.id.gamecard_resource_reward_right_card_panel);
        // Reward images stay hidden until revealRewardCard shows them after the card slides.
        leftRewardImage.setVisibility(View.GONE);
        rightRewardImage.setVisibility(View.GONE);

        rewardPanel = findViewById(R.id.gameCardRewardPanel);
        // Each panel and its buttons start invisible; showActionPanel fades a panel in and only
        // then makes its buttons visible.
        rewardPanel.setVisibility(View.INVISIBLE);
        rewardPrimaryButton = rewardPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        rewardPrimaryButton.setVisibility(View.INVISIBLE);
        rewardSecondaryButton = rewardPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        rewardSecondaryButton.setVisibility(View.INVISIBLE);
        rewardDismissButton = rewardPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        rewardPanelTitle = rewardPanel.findViewById(R.id.gameCardActionPanelTitle);
        rewardPanelDescription = rewardPanel.findViewById(R.id.gameCardActionPanelDescription);
        rewardPanelTitle.setText(OfferTextFormatter.format(this, "resource_reward_title", rewardSession));
        rewardPanelDescription.setText(OfferTextFormatter.format(this, "resource_reward_description", rewardSession));
        rewardPrimaryButton.setText(OfferTextFormatter.format(this, "resource_reward_left_action", rewardSession));
        rewardSecondaryButton.setText(OfferTextFormatter.format(this, "resource_reward_right_action", rewardSession));
        rewardDismissButton.setText(OfferTextFormatter.format(this, "resource_reward_dismiss", rewardSession));
        // This hides the right-card button, but showActionPanel(rewardPanel, true) at the end of
        // onCreate makes it visible again once the panel fade ends.
        rewardPanel.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.GONE);

        introPanel = findViewById(R.id.gameCardIntroPanel);
        introPanel.setVisibility(View.INVISIBLE);
        introPrimaryButton = introPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        introPrimaryButton.setVisibility(View.INVISIBLE);
        introSecondaryButton = introPanel.findViewById(R.id.gameCardActionPanelSecondaryButton);
        introSecondaryButton.setVisibility(View.INVISIBLE);
        introDismissButton = introPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        introTitle = introPanel.findViewById(R.id.gameCardActionPanelTitle);
        introDescription = introPanel.findViewById(R.id.gameCardActionPanelDescription);
        introTitle.setText(OfferTextFormatter.format(this, "resource_reward_intro_title", rewardSession));
        introDescription.setText(OfferTextFormatter.format(this, "resource_reward_intro_description", rewardSession));
        introPrimaryButton.setText(OfferTextFormatter.format(this, "resource_reward_intro_action", rewardSession));
        introDismissButton.setText(OfferTextFormatter.format(this, "resource_reward_intro_dismiss", rewardSession));
        // The intro and confirmation panels are only ever shown with showSecondary false, so their
        // secondary buttons stay hidden.
        introPanel.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.GONE);

        confirmationPanel = findViewById(R.id.gameCardConfirmationActionPanel);
        confirmationPanel.setVisibility(View.INVISIBLE);
        confirmationPrimaryButton= confirmationPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        confirmationPrimaryButton.setVisibility(View.INVISIBLE);
        confirmDismissButton= confirmationPanel.findViewById(R.id.gameCardActionPanelDismissButton);
        // This description is formatted before any video is watched; onRewarded formats it again
        // once the session is marked watched.
        TextView actionPanelTitleTextView = confirmationPanel.findViewById(R.id.gameCardActionPanelTitle);
        actionPanelTitleTextView.setText(OfferTextFormatter.format(this, "resource_reward_confirmation_title", rewardSession));
        TextView actionPanelDescriptionTextView = confirmationPanel.findViewById(R.id.gameCardActionPanelDescription);
        actionPanelDescriptionTextView.setText(OfferTextFormatter.format(this, "resource_reward_confirmation_description", rewardSession));
        confirmationPrimaryButton.setText(OfferTextFormatter.format(this, "resource_reward_confirmation_action", rewardSession));
        confirmDismissButton.setText(OfferTextFormatter.format(this, "resource_reward_confirmation_dismiss", rewardSession));
        confirmationPanel.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.GONE);

        settingsButton = findViewById(R.id.gameCardSettingsImageView);
        settingsButton.setVisibility(View.VISIBLE);
        // The settings screen is opened without waiting for a result.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playTapSound();
                openSettings(false);

            }
        });

        // Left card button click
        rewardPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                playTapSound();
                // Left card: the tapped side's image slot is passed first, so it receives the
                // randomly picked reward and the right slot shows the other item.
                assignRewards(leftRewardImage, rightRewardImage);
                // Rebuilt from the session now that assignRewards has set its reward, before the
                // intro panel is faded in.
                introDescription.setText(OfferTextFormatter.format(ResourceRewardActivity.this, "resource_reward_intro_description", rewardSession));
                revealRewardCard(leftCardImage, rightCardImage, leftRewardImage, rightRewardImage, leftCardPanel);
            }
        });

        // Right card button click
        rewardSecondaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                playTapSound();
                // Right card: the same flow with the sides swapped, so the tapped card's views are
                // again passed first.
                assignRewards(rightRewardImage, leftRewardImage);
                introDescription.setText(OfferTextFormatter.format(ResourceRewardActivity.this, "resource_reward_intro_description", rewardSession));
                revealRewardCard(rightCardImage, leftCardImage, rightRewardImage, leftRewardImage, rightCardPanel);
            }
        });

        // Dismiss button click
        rewardDismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reports the dismissal with the offer attached, then closes without sending any
                // reward action.
                playTapSound();
                Bundle extras = new Bundle();
                extras.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
                ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(ResourceRewardActivity.this, GameCardSdk.EVENT_GAME_CARD_DISMISSED, extras);
                finish();
            }
        });

        // Watch an advertisement button click
        introPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                playTapSound();
                // The flag is set before loadOrShowAd, so a ready ad is shown now and a
                // still-loading one is shown by onRewardedVideoAdLoaded.
                videoRequested = true;
                loadOrShowAd();
            }
        });


        // dismiss intro panel
        introDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both dismiss buttons send ACTION_PLAY_LATER with the session, from the intro
                // panel before the video and from the confirmation panel after it.
                playTapSound();
                ((GameCardSdkImpl)GameCardSdk.getInstance()).notifyRewardAction(ResourceRewardActivity.this, GameCardSdk.ACTION_PLAY_LATER, rewardSession);
                finish();
            }
        });

        // dismiss
        confirmDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTapSound();
                ((GameCardSdkImpl)GameCardSdk.getInstance()).notifyRewardAction(ResourceRewardActivity.this, GameCardSdk.ACTION_PLAY_LATER, rewardSession);
                finish();
            }
        });

        // play now button click
        confirmationPrimaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sent with the session, which by now holds the chosen reward and the watched
                // flag.
                playTapSound();
                ((GameCardSdkImpl)GameCardSdk.getInstance()).notifyRewardAction(ResourceRewardActivity.this, GameCardSdk.ACTION_PLAY_NOW, rewardSession);
                finish();
            }
        });

        //fade in first panel
        showActionPanel(rewardPanel, true);

        // The reward panel opens first and is the only one shown with both card buttons. With
        // videoRequested false, loadOrShowAd then only starts a load (or does nothing if an ad is
        // ready), so the video can start without waiting when the user asks for it.
        videoRequested = false;
        loadOrShowAd();

    }

    /**
     * The credentials are passed on so the settings screen can initialize the SDK as well. A
     * result is requested only when waitForResult is true.
     */
    public void openSettings(boolean waitForResult){
        // Called with false from the settings icon in this class.
        Intent i = new Intent(this, SettingsActivity.class);
        if (clientId != null && apiKey != null) {
            i.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
            i.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        }
        if (waitForResult) {
            startActivityForResult(i, 2);
        } else {
            startActivity(i);
        }
    }

    /**
     * Plays the card reveal as a chain of animation callbacks: the tapped card slides, then its
     * reward appears and the other card slides out, then after one second both panels hide and the
     * tapped panel returns as the intro panel fades in. cardImage, rewardImage and cardPanel
     * belong to the tapped side, the other-side arguments to the opposite card. Each listener is
     * set before its animation starts, replacing any listener left from an earlier reveal.
     */
    private void revealRewardCard(final View cardImage, final View otherCardImage,final View rewardImage, final View otherRewardImage, final View cardPanel)
    {
        // when slidein animation ends start to slide out other card

        cardSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {

                cardSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    // A new Handler here binds to the UI thread's looper, where animation
                    // callbacks run. The line after postDelayed runs at once, so the other card's
                    // reward is visible during the whole one-second pause before the panels hide.
                    public void onAnimationEnd(Animation animation) {

                        // after the other card's animation ends, wait a second and hide both card panels
                        new Handler().postDelayed(new Runnable(){
                            @Override
                            public void run() {

                                // Both hides start together from animations of the same resource,
                                // so waiting on the right one alone lets both finish before the
                                // next step.
                                hideRightCardAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    public void onAnimationEnd(Animation animation) {

                                        // show the card panel then hide the reward panel and show the intro panel
                                        cardPanel.setAnimation(showCardAnimation);
                                        // The tapped card's panel comes back alone, so the chosen
                                        // reward stays on screen while the intro panel fades in.
                                        cardPanel.setVisibility(View.VISIBLE);
                                        rewardPanel.setVisibility(View.GONE);
                                        showActionPanel(introPanel, false);
                                    }
                                });
                                leftCardPanel.startAnimation(hideLeftCardAnimation);
                                leftCardPanel.setVisibility(View.GONE);
                                rightCardPanel.startAnimation(hideRightCardAnimation);
                                rightCardPanel.setVisibility(View.GONE);
                            }

                        }, 1000);
                        //reveal the other side's reward image as well
                        otherRewardImage.setVisibility(View.VISIBLE);
                    }
                });
                // The tapped card's reward shows once its slide ends; the other card is made
                // invisible and its slide-out is played.
                rewardImage.setVisibility(View.VISIBLE);
                otherCardImage.setVisibility(View.INVISIBLE);

                otherCardImage.startAnimation(cardSlideOutAnimation);
            }

        });

        cardImage.setVisibility(View.INVISIBLE);
        // Starts the chain; every later step runs from the listeners set above.
        cardImage.startAnimation(cardSlideInAnimation);
    }

    /**
     * Fades a panel in and, only after the fade ends, reveals its primary button and, when
     * showSecondary is true, its secondary button with the buttons animation. A null panel is
     * ignored. Because panelAnimation is one shared object, a second call before the first fade
     * ends replaces the first call's listener.
     */
    private void showActionPanel(final View panel, final boolean showSecondary) {
        if(panel == null)
            return;

        panel.setVisibility(View.INVISIBLE);
        panelAnimation.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationEnd(Animation arg0) {

                // fade buttons after panel fade in finishes
                panel.findViewById(R.id.gameCardActionPanelPrimaryButton).setVisibility(View.VISIBLE);
                panel.findViewById(R.id.gameCardActionPanelPrimaryButton).startAnimation(buttonsAnimation);

                if(showSecondary){

                    panel.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.VISIBLE);
                    panel.findViewById(R.id.gameCardActionPanelSecondaryButton).startAnimation(buttonsAnimation);
                }

            }
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });

        panel.setVisibility(View.VISIBLE);
        panel.startAnimation(panelAnimation);
    }

    /**
     * Called from onRewarded. If the confirmation panel is not already visible, the intro panel is
     * removed at once and the confirmation panel fades in 200 ms later.
     */
    private void showConfirmationPanel(){

        if(confirmationPanel.getVisibility() != View.VISIBLE) {

            introPanel.setVisibility(View.GONE);

            // wait a small period of time and show the new panel
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {

                    showActionPanel(confirmationPanel, false);
                }

            }, 200);
        }
    }

    /**
     * Serves both the preload and the user's request. With videoRequested true it first reports
     * EVENT_VIDEO_REQUESTED, then either shows a loaded ad or shows the progress dialog and starts
     * a load that onRewardedVideoAdLoaded finishes. With it false it only starts a load when no ad
     * is ready.
     */
    private void loadOrShowAd() {

        if(videoRequested){

            Bundle bundle = new Bundle();
            bundle.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
            ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(this, GameCardSdk.EVENT_VIDEO_REQUESTED, bundle);
        }
        if (rewardedVideoAd.isLoaded()) {
            if (videoRequested) {
                rewardedVideoAd.show();
            }
        } else {
            if (videoRequested) {
                showProgressDialog();
            }
            // The ad key comes from the SDK. A failed load ends in onRewardedVideoAdFailedToLoad,
            // which may call back here; with videoRequested still true, that retry reports the
            // request event and shows the dialog again.
            rewardedVideoAd.loadAd(
                    ((GameCardSdkImpl) GameCardSdk.getInstance()).getAdMobKey(),
                    new AdRequest.Builder().build());
        }
    }

    private void showProgressDialog() {
        // A new dialog is assigned on each call; it cannot be cancelled by the user, so it stays
        // until dismissProgressDialog runs from a loaded or failed callback.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.gamecard_progress_title);
        progressDialog.setMessage(getString(R.string.gamecard_progress_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
    private void dismissProgressDialog() {
        // The showing and window checks, plus the caught IllegalArgumentException, cover a dialog
        // whose window is already detached; the field is cleared in every case.
        if (progressDialog != null && progressDialog.isShowing() && progressDialog.getWindow() != null) {
            try {
                progressDialog.dismiss();
            } catch (final IllegalArgumentException e) {
                // Do nothing.
            }
        }
        progressDialog = null;
    }


    /**
     * play tap sound
     */
    private void playTapSound(){
        // Starts muted, so a failure to read the system setting plays no sound; the setting
        // defaults to 1 when absent, and only a stored 0 mutes.
        boolean mute = true;
        try
        {
            mute = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1) == 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if(!mute){
            GameCardUtils.playSound("gamecard_button_tap");
        }
    }

    /**
     * Inclusive range: randomBetween(0, 1) calls nextInt(2) and returns 0 or 1. Needs max >= min,
     * and a new generator is seeded from the current time on every call.
     */
    private int randomBetween(int min, int max) {
        Random rand = new Random(System.currentTimeMillis());
        return rand.nextInt((max - min) + 1) + min;
    }


    /**
     * Randomly picks which of the offer's two item values the session receives, then draws the
     * matching item image on primary (the tapped card) and the other item on secondary, so the
     * tapped card always shows what was awarded. Example: selectedSide 1 sets the item 2 value and
     * puts the item 2 image on primary and item 1 on secondary.
     */
    private void assignRewards(ImageView primary, ImageView secondary) {
        selectedSide = randomBetween(0,1);
        if (selectedSide == 1) {
            rewardSession.setReward(rewardOffer.getItem2RewardValue());

            // swap them to account for the selected image
            new DynamicDrawableApplier(1, primary.getId(),
                    "gamecard_resource_reward_item2").applyTo(this);
            new DynamicDrawableApplier(1, secondary.getId(),
                    "gamecard_resource_reward_item1").applyTo(this);
        } else {
            rewardSession.setReward(rewardOffer.getItem1RewardValue());

            new DynamicDrawableApplier(1, primary.getId(),
                    "gamecard_resource_reward_item1").applyTo(this);
            new DynamicDrawableApplier(1, secondary.getId(),
                    "gamecard_resource_reward_item2").applyTo(this);
        }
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

    @Override
    public void onRewardedVideoAdLoaded() {
        // Runs on every load, including the silent preload, where no dialog exists and the call
        // only clears the field.
        dismissProgressDialog();
        if (videoRequested) {

            // Cleared before showing, so later loads made without a new request never show the ad
            // on their own.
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

        // The confirmation text is formatted again because the version set in onCreate was built
        // before the session was marked watched; the panel then switches and EVENT_VIDEO_WATCHED
        // is reported with the offer.
        rewardSession.setWatchedVideo(true);
        TextView actionPanelDescriptionTextView = confirmationPanel.findViewById(R.id.gameCardActionPanelDescription);
        actionPanelDescriptionTextView.setText(OfferTextFormatter.format(this, "resource_reward_confirmation_description", rewardSession));
        showConfirmationPanel();
        Bundle bundle = new Bundle();
        bundle.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
        ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(this, GameCardSdk.EVENT_VIDEO_WATCHED, bundle);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        dismissProgressDialog();
        // Allows two reloads after failures; after that no further load starts unless the user
        // taps the video button again, and the dialog stays dismissed.
        if (adLoadRetries < 2) {
            adLoadRetries++;
            loadOrShowAd();
        }
    }
}
