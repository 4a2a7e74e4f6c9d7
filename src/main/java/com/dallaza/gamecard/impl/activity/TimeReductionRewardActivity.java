/*
 * Presents a time-reduction reward offer, lets the user watch a Google Mobile Ads rewarded video
 * to claim it, then asks whether to use the reward now or later. onCreate reads the offer and
 * optional SDK credentials from the launching Intent and fills an intro panel and a confirmation
 * panel with formatted text. It hides those panels and the reward visuals, reveals them in staged
 * 200 ms steps, and starts preloading a video. The intro action shows the video, or a progress
 * dialog until one loads; onRewarded switches to the confirmation panel, whose buttons report
 * PlayNow or PlayLater to the SDK and finish. While resumed, a one-second loop refreshes the
 * countdown texts and jumps to confirmation once the offer expires.
 */
package com.dallaza.gamecard.impl.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import com.dallaza.gamecard.impl.TimeReductionOffer;
import com.dallaza.gamecard.impl.TimeReductionRewardImpl;

public class TimeReductionRewardActivity extends Activity implements RewardedVideoAdListener {
    /**
     * Read from the launching Intent and possibly null; they initialize the SDK and are forwarded
     * to SettingsActivity only when both are present.
     */
    String clientId;
    String apiKey;
    private TimeReductionOffer rewardOffer;
    private TimeReductionRewardImpl rewardSession;
    private View introPanel;
    private View confirmationPanel;
    private Button introPrimaryButton;
    private Button introDismissButton;
    private Button confirmPrimaryButton;
    private Button confirmDismissButton;
    private ImageView settingsImageView;
    private RewardedVideoAd rewardedVideoAd;
    private Animation buttonsAnimation;
    private Animation panelAnimation;
    private Animation rangeTextAnimation;
    private Animation itemBackgroundAnimation;
    private Animation rangeBackgroundAnimation;
    private Animation itemAnimation;
    protected ProgressDialog progressDialog;
    private TextView rangeTextView;
    private TextView introTitleView;
    private TextView introDescriptionView;
    private View rangeBackgroundView;
    private View itemBackgroundView;
    private View itemView;
    /**
     * Starts true so scheduleOfferRefresh does nothing before onResume. The loop checks it only
     * when scheduling, so a tick already posted before onPause still runs once more and then
     * stops.
     */
    private boolean paused = true;
    /**
     * True only after the user taps the intro action. It separates a user-started request, which
     * sends an event, shows the progress dialog and plays the video, from the silent preload in
     * onCreate.
     */
    private boolean videoRequested = false;
    /**
     * Counts automatic reloads after a failed load and is never reset, so a screen makes at most
     * two retries in its whole lifetime, shared between the preload and user requests.
     */
    private int loadRetryCount = 0;

    /**
     * These are applied once, right after setContentView, through
     * GameCardUtils.applyDynamicDrawables. Each id must exist in the inflated layout.
     */
    private static final DynamicDrawableApplier[] bindings = new DynamicDrawableApplier[]{
            new DynamicDrawableApplier(2, R.id.gameCardPanelBackground, "gamecard_panel_background"),
            new DynamicDrawableApplier(2, R.id.gameCardActionPanelPrimaryButton, "gamecard_primary_button_background"),
            new DynamicDrawableApplier(2, R.id.gameCardActionPanelSecondaryButton, "gamecard_secondary_button_background"),
            new DynamicDrawableApplier(2, R.id.gameCardRootView, "gamecard_time_reduction_background"),
            new DynamicDrawableApplier(1, R.id.gameCardSettingsImageView, "gamecard_settings"),
            new DynamicDrawableApplier(1, R.id.gameCardRewardItemView, "gamecard_time_reduction_item"),
            new DynamicDrawableApplier(1, R.id.gameCardRewardItemBackgroundView, "gamecard_time_reduction_item_background"),
            new DynamicDrawableApplier(1, R.id.gameCardRewardRangeTextBackgroundView, "gamecard_time_reduction_range_background"),
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clientId = getIntent().getStringExtra("com.dallaza.gamecard.gameCardClientId");
        apiKey = getIntent().getStringExtra("com.dallaza.gamecard.gameCardApiKey");
        // With either credential missing the SDK is not initialized here, and the existing
        // GameCardSdk instance is used as is.
        if (clientId != null && apiKey != null) {
            GameCardSdk.getInstance().init(this, clientId, apiKey);
        }

        rewardOffer = (TimeReductionOffer)getIntent().getSerializableExtra(GameCardSdk.EXTRA_REWARD_OFFER);
        // The session wraps the offer and is the source for every formatted text and every reward
        // action sent to the SDK.
        rewardSession = new TimeReductionRewardImpl(rewardOffer);

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        // The listener is attached before the first loadAd in requestVideoAd, so every load
        // callback reaches this activity.
        rewardedVideoAd.setRewardedVideoAdListener(this);

        setContentView(GameCardUtils.getLayoutId(this, "gamecard_activity_time_reduction", rewardOffer));
        GameCardUtils.applyDynamicDrawables(this, bindings);

        // Each animation is loaded once and reused; revealRewardViews and showPanel replace its
        // listener on every call.
        buttonsAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_buttons_animation);
        panelAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_panel_animation);
        rangeTextAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_range_text_animation);
        itemBackgroundAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_item_background_animation);
        rangeBackgroundAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_range_text_background_animation);
        itemAnimation = AnimationUtils.loadAnimation(this, R.anim.gamecard_reward_item_animation);

        TextView titleView = findViewById(R.id.gameCardAppTitle);
        titleView.setText(OfferTextFormatter.format(this, "gamecard_app_title", rewardSession));
        introPanel = findViewById(R.id.gameCardIntroPanel);
        // Panels and their primary buttons start hidden. A primary button becomes visible only
        // when its panel's animation ends, so its action cannot be tapped while the panel is still
        // animating in.
        introPanel.setVisibility(View.INVISIBLE);
        introPrimaryButton = introPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        introPrimaryButton.setVisibility(View.INVISIBLE);
        introDismissButton = introPanel.findViewById(R.id.gameCardActionPanelDismissButton);

        TextView textView = introPanel.findViewById(R.id.gameCardActionPanelTitle);
        textView.setText(OfferTextFormatter.format(this, "time_reduction_intro_title", rewardSession));
        textView = introPanel.findViewById(R.id.gameCardActionPanelDescription);
        textView.setText(OfferTextFormatter.format(this, "time_reduction_intro_description", rewardSession));
        introPrimaryButton.setText(OfferTextFormatter.format(this, "time_reduction_intro_action", rewardSession));
        introDismissButton.setText(OfferTextFormatter.format(this, "time_reduction_intro_dismiss", rewardSession));
        // Both panels share one action-panel layout, and its secondary button is removed from
        // each.
        introPanel.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.GONE);

        confirmationPanel = findViewById(R.id.gameCardConfirmationActionPanel);
        confirmationPanel.setVisibility(View.INVISIBLE);
        confirmPrimaryButton = confirmationPanel.findViewById(R.id.gameCardActionPanelPrimaryButton);
        confirmPrimaryButton.setVisibility(View.INVISIBLE);
        confirmDismissButton = confirmationPanel.findViewById(R.id.gameCardActionPanelDismissButton);

        textView = confirmationPanel.findViewById(R.id.gameCardActionPanelTitle);
        textView.setText(OfferTextFormatter.format(this, "time_reduction_confirmation_title", rewardSession));
        textView = confirmationPanel.findViewById(R.id.gameCardActionPanelDescription);
        textView.setText(OfferTextFormatter.format(this, "time_reduction_confirmation_description", rewardSession));
        confirmPrimaryButton.setText(OfferTextFormatter.format(this, "time_reduction_confirmation_action", rewardSession));
        confirmDismissButton.setText(OfferTextFormatter.format(this, "time_reduction_confirmation_dismiss", rewardSession));
        confirmationPanel.findViewById(R.id.gameCardActionPanelSecondaryButton).setVisibility(View.GONE);

        settingsImageView = findViewById(R.id.gameCardSettingsImageView);
        settingsImageView.setVisibility(View.VISIBLE);

        introPrimaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonTapSound();
                // The flag is set before the request, so requestVideoAd sends the requested event
                // and either plays a loaded video or shows the progress dialog while loading.
                videoRequested = true;
                requestVideoAd();
            }
        });

        introDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonTapSound();
                // Dismissing from the intro cancels the offer and reports the dismissed event with
                // the offer attached before closing the screen.
                GameCardSdk.getInstance().cancelRewardOffer(TimeReductionRewardActivity.this, rewardOffer);
                Bundle extras = new Bundle();
                extras.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
                ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(TimeReductionRewardActivity.this, GameCardSdk.EVENT_GAME_CARD_DISMISSED, extras);
                TimeReductionRewardActivity.this.finish();
            }
        });

        confirmPrimaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonTapSound();
                ((GameCardSdkImpl) GameCardSdk.getInstance()).notifyRewardAction(TimeReductionRewardActivity.this, GameCardSdk.ACTION_PLAY_NOW, rewardSession);
                finish();
            }
        });

        confirmDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonTapSound();
                ((GameCardSdkImpl) GameCardSdk.getInstance()).notifyRewardAction(TimeReductionRewardActivity.this, GameCardSdk.ACTION_PLAY_LATER, rewardSession);
                finish();
            }
        });

        settingsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonTapSound();
                openSettings(false);
            }
        });

        // Kept as fields so the refresh loop can rewrite the intro title and description every
        // second.
        introTitleView = introPanel.findViewById(R.id.gameCardActionPanelTitle);
        introDescriptionView = introPanel.findViewById(R.id.gameCardActionPanelDescription);

        rangeBackgroundView = findViewById(R.id.gameCardRewardRangeTextBackgroundView);
        rangeTextView = findViewById(R.id.gameCardRewardRangeTextView);
        rangeTextView.setText(OfferTextFormatter.format(this, "time_reduction_intro_reward_range_label", rewardSession));
        itemBackgroundView = findViewById(R.id.gameCardRewardItemBackgroundView);
        itemView = findViewById(R.id.gameCardRewardItemView);

        rangeTextView.setVisibility(View.INVISIBLE);
        itemBackgroundView.setVisibility(View.INVISIBLE);
        // The range background can be absent from the layout GameCardUtils chose for this offer,
        // so every use of it is null-checked.
        if (rangeBackgroundView != null) {
            rangeBackgroundView.setVisibility(View.INVISIBLE);
        }
        itemView.setVisibility(View.INVISIBLE);

        // Timeline: at about 200 ms revealRewardViews schedules the item for about 400 ms, and the
        // nested post shows the intro panel at about 400 ms as well. The range text appears only
        // after the item animation ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                revealRewardViews();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPanel(introPanel);
                    }
                }, 200);
            }
        }, 200);

        // Silent preload: with the flag false, requestVideoAd sends no event, shows no dialog and
        // plays nothing; it loads an ad only if none is loaded yet.
        videoRequested = false;
        requestVideoAd();
    }

    /**
     * Passes the credentials on only as a pair. With forResult true it starts the settings screen
     * under request code 2; the settings icon passes false.
     */
    public void openSettings(boolean forResult) {
        final Intent settingsIntent = new Intent(this, SettingsActivity.class);
        if (clientId != null && apiKey != null) {
            settingsIntent.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
            settingsIntent.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        }
        if (forResult) {
            startActivityForResult(settingsIntent, 2);
        } else {
            startActivity(settingsIntent);
        }
    }

    /**
     * The listener is set before the delayed start so that the item animation's end reliably
     * triggers the range text and its background.
     */
    private void revealRewardViews() {
        itemAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rangeTextView.setVisibility(View.VISIBLE);
                rangeTextView.startAnimation(rangeTextAnimation);
                if (rangeBackgroundView != null) {
                    rangeBackgroundView.setVisibility(View.VISIBLE);
                    rangeBackgroundView.startAnimation(rangeBackgroundAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                itemBackgroundView.setVisibility(View.VISIBLE);
                itemBackgroundView.startAnimation(itemBackgroundAnimation);
                itemView.setVisibility(View.VISIBLE);
                itemView.startAnimation(itemAnimation);
            }
        }, 200);
    }

    /**
     * The primary button is looked up inside the given panel, so the same method works for both
     * panels even though both buttons share one id.
     */
    private void showPanel(final View panel) {
        if (panel != null) {
            // Forced to INVISIBLE first so the panel cannot show in its final place before the
            // animation starts.
            panel.setVisibility(View.INVISIBLE);
            panelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    panel.findViewById(R.id.gameCardActionPanelPrimaryButton).setVisibility(View.VISIBLE);
                    panel.findViewById(R.id.gameCardActionPanelPrimaryButton).startAnimation(buttonsAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            panel.setVisibility(View.VISIBLE);
            panel.startAnimation(panelAnimation);
        }
    }

    private void showConfirmation() {
        // Once the confirmation panel is visible, later calls from onRewarded or the expiry loop
        // do nothing. During the 200 ms delay the panel is still INVISIBLE, so a call in that
        // window runs again.
        if (confirmationPanel.getVisibility() != View.VISIBLE) {
            // GONE rather than INVISIBLE, which also makes the back key stop treating the intro
            // panel as visible.
            introPanel.setVisibility(View.GONE);
            confirmationPanel.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPanel(confirmationPanel);
                }
            }, 200);
            hideRewardViews();
        }
    }

    /**
     * Cases: loaded and requested plays the video; loaded and not requested does nothing; not
     * loaded starts a load, adding the progress dialog when requested. Playback after a load
     * happens in onRewardedVideoAdLoaded.
     */
    private void requestVideoAd() {
        if (videoRequested) {
            Bundle extras = new Bundle();
            extras.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
            ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(this, GameCardSdk.EVENT_VIDEO_REQUESTED, extras);
        }
        if (rewardedVideoAd.isLoaded()) {
            if (videoRequested) {
                rewardedVideoAd.show();
            }
        } else {
            if (videoRequested) {
                showProgressDialog();
            }
            // The ad unit key comes from the SDK implementation, which is why the singleton is
            // cast to GameCardSdkImpl.
            rewardedVideoAd.loadAd(((GameCardSdkImpl) GameCardSdk.getInstance()).getAdMobKey(), new AdRequest.Builder().build());
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.gamecard_progress_title);
        progressDialog.setMessage(getString(R.string.gamecard_progress_message));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user waits until the loaded or failed callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // The window check and the caught IllegalArgumentException cover a dialog whose window has
        // already gone. The field is cleared in every case, so a second call does nothing.
        if (progressDialog != null && progressDialog.isShowing() && progressDialog.getWindow() != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException er) {
                // Do nothing
            }
        }
        progressDialog = null;
    }

    private void playButtonTapSound() {
        boolean systemSoundsOn = true;
        try {
            // Honours the system touch-sound setting, defaulting to on when it is unset. Any error
            // reading it turns the sound off rather than on.
            int value = Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1);
            systemSoundsOn = (value != 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            systemSoundsOn = false;
        }
        if (systemSoundsOn) {
            GameCardUtils.playSound("gamecard_button_tap");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until a panel is visible. On the confirmation panel it acts like its
        // dismiss button (PlayLater). On the intro panel it just finishes, without the
        // cancelRewardOffer call and event that the intro dismiss button sends.
        if (confirmationPanel.getVisibility() == View.VISIBLE) {
            ((GameCardSdkImpl) GameCardSdk.getInstance()).notifyRewardAction(this, GameCardSdk.ACTION_PLAY_LATER, rewardSession);
            finish();
        } else if (introPanel.getVisibility() == View.VISIBLE) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Each resume starts a new refresh chain, since the previous one stops at its next tick
        // after pause.
        scheduleOfferRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        // The ad instance would otherwise keep this finished screen as its listener.
        rewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    /**
     * Runs once per second while resumed. Each tick either rewrites the three countdown texts and
     * schedules the next tick, or, once the offer has expired, shows the confirmation panel and
     * stops rescheduling.
     */
    private void scheduleOfferRefresh() {
        if (paused) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An expired offer skips the video and goes straight to the play now or later
                // choice.
                if (rewardOffer.isExpired()) {
                    showConfirmation();
                } else {
                    rangeTextView.setText(OfferTextFormatter.format(TimeReductionRewardActivity.this, "time_reduction_intro_reward_range_label", rewardSession));
                    introTitleView.setText(OfferTextFormatter.format(TimeReductionRewardActivity.this, "time_reduction_intro_title", rewardSession));
                    introDescriptionView.setText(OfferTextFormatter.format(TimeReductionRewardActivity.this, "time_reduction_intro_description", rewardSession));
                    scheduleOfferRefresh();
                }
            }
        }, 1000);
    }

    /**
     * Fades the range text and its background to transparent and then sets them GONE, so they stop
     * taking layout space under the confirmation panel.
     */
    private void hideRewardViews() {
        rangeTextView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                rangeTextView.setVisibility(View.GONE);
            }
        });
        if (rangeBackgroundView != null) {
            rangeBackgroundView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rangeBackgroundView.setVisibility(View.GONE);
                }
            });
        }
    }

    // RewardedVideoAdListener
    @Override
    public void onRewardedVideoAdLoaded() {
        // Called for the silent preload as well; then no dialog is showing and the dismiss does
        // nothing.
        dismissProgressDialog();
        if (videoRequested) {
            // Cleared before playback so that later loads, such as a retry, do not start a video
            // on their own.
            videoRequested = false;
            // The loaded state is checked again before show, which covers a loaded callback that
            // arrives when no ad is loaded.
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
    public void onRewarded(RewardItem rewardItem) {
        // The reward grant is what moves the screen to confirmation; closing the video early
        // without the grant leaves the intro panel in place.
        showConfirmation();
        Bundle extras = new Bundle();
        extras.putSerializable(GameCardSdk.EXTRA_REWARD_OFFER, rewardOffer);
        ((GameCardSdkImpl) GameCardSdk.getInstance()).sendEvent(this, GameCardSdk.EVENT_VIDEO_WATCHED, extras);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        dismissProgressDialog();
        // Example: if the preload fails twice, the count reaches 2; a later user request that also
        // fails only closes its dialog, with no further retry.
        if (loadRetryCount < 2) {
            ++loadRetryCount;
            // The retry keeps the current videoRequested value, so a user-started retry sends the
            // requested event again and reopens the progress dialog.
            requestVideoAd();
        }
    }
}
