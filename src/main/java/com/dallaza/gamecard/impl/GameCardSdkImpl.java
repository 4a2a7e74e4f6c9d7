/*
 * Runs the game card SDK. Init reads client credentials from the app's meta-data or saved
 * preferences, checks them against a decrypted, signed payload and probes for the ad libraries. It
 * then loads the options and the saved daily and event offer maps. Offers are looked up or built
 * by name and type, and scheduled with GameCardAlarms only while the user is subscribed. After
 * each change the offers are saved to PersistenceStore under .daily-offers, .event-offers or
 * .pending-offers. Queued offers open one per-type activity at a time, and scheduling, display and
 * opt-in changes are sent both to QueueSender and as a package-scoped broadcast.
 */
package com.dallaza.gamecard.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;
import com.dallaza.gamecard.impl.activity.DailyRewardActivity;
import com.dallaza.gamecard.impl.activity.OptInRewardActivity;
import com.dallaza.gamecard.impl.activity.ResourceRewardActivity;
import com.dallaza.gamecard.impl.activity.TimeReductionRewardActivity;
import com.dallaza.gamecard.impl.activity.TurnReminderRewardActivity;
import com.dallaza.gamecard.offer.DailyRewardOffer;
import com.dallaza.gamecard.offer.OptInRewardOffer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Init registers this instance as the application's activity lifecycle callbacks, so one object
 * both serves SDK calls and counts resumed activities and app launches.
 */
public final class GameCardSdkImpl extends GameCardSdk implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = GameCardSdkImpl.class.getName();

    /**
     * A non-static inner class, so its setters can call the outer SDK's clear, cancel, event and
     * reschedule methods directly. Its state round-trips through toJson and fromJson, and each
     * setter that changes state calls PersistenceStore.saveOptions so the saved copy keeps up.
     */
    public class CardOptions extends Options {
        @SuppressWarnings("FieldCanBeLocal")
        private Context context;
        /**
         * setDailyTimeWindow reschedules the stored offers only when the new value differs from
         * this one.
         */
        private int dailyTimeWindow = DAILY_TIME_WINDOW_DEFAULT;
        /**
         * Starts as OPT_IN_STATUS_UNKNOWN. updateOptInStatus treats any value other than
         * subscribed or unsubscribed as a reset.
         */
        private int optInStatus = OPT_IN_STATUS_UNKNOWN;

        /**
         * Time in millis when the status last became subscribed. A value of -1 means never, which
         * leaves the unsubscribe event without a duration suffix.
         */
        private long optInStatusSubscribedTimestamp = -1;

        private long diff;
        private String cid;
        /**
         * Test-mode time scale, TIME_SCALE_DISABLED until set. A change passes every stored offer
         * to GameCardAlarms.rescheduleAll.
         */
        private int timeScale = TIME_SCALE_DISABLED;

        /**
         * Replaced with a fresh instance when the opt-in status is reset.
         */
        private OptInRewardOfferImpl optInRewardOffer;
        /**
         * Per-card-type user opt-in flags keyed by type name. getOptInStatusForGameCardType reads
         * a missing key as opted in.
         */
        private JSONObject optInGameCardTypes;
        /**
         * Per-card-type flags for whether opt-in is enabled. A missing key reads as enabled.
         */
        private JSONObject optInGameCardTypeEnabled;
        /**
         * Maps from a resource name to a path string. openDrawable, createSoundPlayer and
         * getStringResource read them.
         */
        private JSONObject drawableResources, soundResources, stringResources;

        /**
         * Every JSON map starts empty, so the getters and lookups work before any saved options
         * are loaded.
         */
        CardOptions(Context context) {
            this.context = context;
            this.optInRewardOffer = new OptInRewardOfferImpl();
            this.optInGameCardTypes = new JSONObject();
            this.optInGameCardTypeEnabled = new JSONObject();
            this.drawableResources = new JSONObject();
            this.soundResources = new JSONObject();
            this.stringResources = new JSONObject();
        }

        Context getContext() {
            return context;
        }

        @SneakyThrows
        JSONObject toJson() {
            // @SneakyThrows lets a JSONException from put escape unchecked. cid is skipped when
            // null, and fromJson then reads the absent key back as null through optString.
            final JSONObject data = new JSONObject();
            data.put("dailyTimeWindow", dailyTimeWindow);
            data.put("optInStatus", optInStatus);
            data.put("optInStatusSubscribedTimestamp", optInStatusSubscribedTimestamp);
            data.put("diff", diff);
            if (cid != null) {
                data.put("cid", cid);
            }
            data.put("optInRewardOffer", optInRewardOffer.toJson());
            data.put("drawableResources", drawableResources);
            data.put("soundResources", soundResources);
            data.put("stringResources", stringResources);
            data.put("optInGameCardTypes", optInGameCardTypes);
            data.put("optInGameCardTypeEnabled", optInGameCardTypeEnabled);
            data.put("timeScale", timeScale);
            return data;
        }

        @SneakyThrows
        void fromJson(JSONObject json) {
            // dailyTimeWindow and optInStatus are required. getInt throws on a missing key and
            // @SneakyThrows rethrows it unchecked, which stops the load part way. Every later key
            // falls back to a default.
            dailyTimeWindow = json.getInt("dailyTimeWindow");
            optInStatus = json.getInt("optInStatus");
            optInStatusSubscribedTimestamp = json.optLong("optInStatusSubscribedTimestamp", -1);
            diff = json.optLong("diff", 0);
            cid = json.optString("cid", null);
            // The opt-in offer is filled in place rather than replaced, so holders of the current
            // instance see the loaded data. Each resource map is replaced only when its key is
            // present and otherwise kept as it is.
            JSONObject data = json.optJSONObject("optInRewardOffer");
            if (data != null) {
                optInRewardOffer.fromJson(data);
            }
            data = json.optJSONObject("drawableResources");
            if (data != null) {
                drawableResources = data;
            }
            data = json.optJSONObject("soundResources");
            if (data != null) {
                soundResources = data;
            }
            data = json.optJSONObject("stringResources");
            if (data != null) {
                stringResources = data;
            }
            // These two fall back to a new empty map rather than the current one. A saved copy
            // without them therefore clears any flags set earlier.
            optInGameCardTypes = json.optJSONObject("optInGameCardTypes");
            if (optInGameCardTypes == null) {
                optInGameCardTypes = new JSONObject();
            }
            optInGameCardTypeEnabled = json.optJSONObject("optInGameCardTypeEnabled");
            if (optInGameCardTypeEnabled == null) {
                optInGameCardTypeEnabled = new JSONObject();
            }
            timeScale = json.optInt("timeScale", TIME_SCALE_DISABLED);
        }

        /**
         * Replaces the whole drawable map rather than merging into it, and saves the options at
         * once.
         */
        @Override
        public void setDrawableResources(JSONObject drawableResources) {
            this.drawableResources = drawableResources;
            PersistenceStore.getInstance().saveOptions(context);
        }

        @Override
        public void setDrawableResources(Map<String, String> resources) {
            // The Map overload copies the entries into a new JSONObject before saving.
            this.drawableResources = new JSONObject(resources);
            PersistenceStore.getInstance().saveOptions(context);
        }

        @Override
        public void setSoundResources(JSONObject soundResources) {
            this.soundResources = soundResources;
            PersistenceStore.getInstance().saveOptions(context);
        }

        @Override
        public void setSoundResources(Map<String, String> resources) {
            this.soundResources = new JSONObject(resources);
            PersistenceStore.getInstance().saveOptions(context);
        }

        @Override
        public void setStringResources(JSONObject stringResources) {
            this.stringResources = stringResources;
            PersistenceStore.getInstance().saveOptions(context);
        }

        @Override
        public void setStringResources(Map<String, String> resources) {
            this.stringResources = new JSONObject(resources);
            PersistenceStore.getInstance().saveOptions(context);
        }

        /**
         * Tries the asset name with .gif, .png, .jpg, then .jpeg, and returns the first that
         * opens, or null when none does. For example, with only coin.png in assets the name "coin"
         * fails on .gif and returns the .png stream. The caller must close it.
         */
        private InputStream openImageAsset(String resourceName) {
            InputStream is;
            try {
                is = context.getAssets().open(resourceName + ".gif");
            } catch (Throwable gif) {
                try {
                    is = context.getAssets().open(resourceName + ".png");
                } catch (Throwable png) {
                    try {
                        is = context.getAssets().open(resourceName + ".jpg");
                    } catch (Throwable jpg) {
                        try {
                            is = context.getAssets().open(resourceName + ".jpeg");
                        } catch (Throwable jpeg) {
                            is = null;
                        }
                    }
                }
            }
            return is;
        }

        /**
         * Tries .mp3, then .wav, through openFd, which only opens assets stored uncompressed in
         * the package. When neither opens, it throws an IOException that names the resource.
         */
        private AssetFileDescriptor openSoundAsset(String resourceName) throws IOException {
            AssetFileDescriptor descriptor;
            try {
                descriptor = context.getAssets().openFd(resourceName + ".mp3");
            } catch (IOException ioe) {
                try {
                    descriptor = context.getAssets().openFd(resourceName + ".wav");
                } catch (IOException xe) {
                    throw new IOException("Sound resource " + resourceName + " is not found in assets.");
                }
            }
            return descriptor;
        }

        /**
         * True only when a configured path contains ".9.", as in button.9.png. A name with no
         * entry gives false, even if a nine-patch asset by that name exists.
         */
        public boolean hasNinePatch(String resourceName) {
            String resourcePath = drawableResources.optString(resourceName, null);
            return resourcePath == null ? false : resourcePath.contains(".9.");
        }

        /**
         * With no entry for the name, falls back to openImageAsset. With one, backslashes become
         * slashes and the prefix picks the source: "assets/x.png" opens x.png from assets, "raw/x"
         * opens raw resource x, and anything else opens as a file path. The length checks send a
         * bare "assets/" or "raw/" to the file branch rather than to an empty name. Any failure is
         * logged and gives null.
         */
        public InputStream openDrawable(String resourceName) {
            InputStream is;
            String resourcePath = drawableResources.optString(resourceName, null);
            if (resourcePath == null) {
                is = openImageAsset(resourceName);
            } else {
                resourcePath = resourcePath.replace('\\', '/');
                try {
                    if (resourcePath.startsWith("assets/") && resourcePath.length() > 7) {
                        is = context.getAssets().open(resourcePath.substring(7));
                    } else if (resourcePath.startsWith("raw/") && resourcePath.length() > 4) {
                        // getIdentifier returns 0 when no raw resource has that name.
                        // openRawResource then throws, and the catch below turns that into null.
                        int id = context.getResources().getIdentifier(resourcePath.substring(4), "raw", context.getPackageName());
                        is = context.getResources().openRawResource(id);
                    } else {
                        is = new FileInputStream(resourcePath);
                    }
                } catch (Throwable xe) {
                    is = null;
                    Log.e(LOG_TAG, "Error loading dynamic drawable asset.", xe);
                }
            }
            return is;
        }

        /**
         * For a configured path it works like openDrawable: assets through a file descriptor, raw
         * by resource name, otherwise a path handed to setDataSource, each prepared synchronously.
         * With no entry, or when that load throws, it falls back to a raw resource of the same
         * name, then to an .mp3 or .wav asset. The caller owns the returned player and must
         * release it.
         */
        @SuppressWarnings("all")
        public MediaPlayer createSoundPlayer(String resourceName) {
            MediaPlayer mediaPlayer = null;
            String resourcePath = soundResources.optString(resourceName, null);
            try {
                if (resourcePath != null) {
                    // Created before the branches so the catch can release it if setDataSource or
                    // prepare throws.
                    mediaPlayer = new MediaPlayer();
                    resourcePath = resourcePath.replace('\\', '/');
                    if (resourcePath.startsWith("assets/") && resourcePath.length() > 7) {
                        AssetFileDescriptor descriptor = context.getAssets().openFd(resourcePath.substring(7));
                        try {
                            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                        } finally {
                            // The descriptor is closed as soon as setDataSource returns, whether
                            // it succeeded or threw, so no asset handle stays open.
                            descriptor.close();
                        }
                        mediaPlayer.prepare();
                    } else if (resourcePath.startsWith("raw/") && resourcePath.length() > 4) {
                        int id = context.getResources().getIdentifier(resourcePath.substring(4), "raw", context.getPackageName());
                        // MediaPlayer.create makes its own player, so the one made above is released.
                        // It returns null on failure, so this branch can return null without
                        // reaching the fallbacks.
                        mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(context, id);
                    } else {
                        mediaPlayer.setDataSource(resourcePath);
                        mediaPlayer.prepare();
                    }
                    // Returns here only for a configured path. Without one the try block ends and
                    // the fallbacks below run.
                    return mediaPlayer; // success
                }
            } catch (Throwable xe) {
                if (mediaPlayer != null) mediaPlayer.release();
                Log.e(LOG_TAG, "Error loading dynamic sound resource " + resourceName, xe);
            }
            // id is 0 when no raw resource has this name, and then the asset fallback runs
            // instead.
            int id = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
            if (id != 0) {
                try {
                    mediaPlayer = MediaPlayer.create(context, id);
                } catch (Throwable xx) {
                    mediaPlayer = null;
                    Log.e(LOG_TAG, "Error loading sound resource " + resourceName, xx);
                }
            } else {
                try {
                    mediaPlayer = new MediaPlayer();
                    AssetFileDescriptor descriptor = openSoundAsset(resourceName);
                    try {
                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    } finally {
                        descriptor.close();
                    }
                    mediaPlayer.prepare();
                } catch (Throwable xx) {
                    // Releases a half-built player before dropping it, so a failed asset load
                    // leaves no native player behind.
                    if (mediaPlayer != null) mediaPlayer.release();
                    mediaPlayer = null;
                    Log.e(LOG_TAG, "Error loading sound from assets " + resourceName, xx);
                }
            }
            return mediaPlayer;
        }

        /**
         * Returns null for a name with no entry.
         */
        public String getStringResource(String resourceName) {
            return stringResources.optString(resourceName, null);
        }

        @Override
        public void setOptInStatus(int optInStatus) {
            // Changes made through the public setter are tagged "Game", which is appended to each
            // opt-in event name.
            updateOptInStatus(optInStatus, "Game");
        }

        /**
         * Does nothing when the status is unchanged, so repeated calls send no duplicate events.
         * The new status is saved before any side effect runs. Unsubscribing cancels the opt-in
         * offer's alarm, clears daily and event offers and reports the minutes spent subscribed.
         * Any other non-subscribed value is a reset: it clears offers, replaces the opt-in offer
         * and schedules it again.
         */
        public void updateOptInStatus(int optInStatus, String type) {
            if (this.optInStatus != optInStatus) {
                this.optInStatus = optInStatus;
                if (optInStatus == OPT_IN_STATUS_SUBSCRIBED) {
                    // Only a move into subscribed stamps the time. Leaving keeps the stamp, so the
                    // unsubscribe branch can measure the span.
                    optInStatusSubscribedTimestamp = System.currentTimeMillis();
                }
                PersistenceStore.getInstance().saveOptions(context);
                switch (optInStatus) {
                    case OPT_IN_STATUS_UNSUBSCRIBED:
                        cancelOptInOffer(context);
                        clearDailyRewardOffers(context);
                        clearGameEventRewardOffers(context);
                        savePendingOffers(context);
                        // Minutes subscribed, by integer division: a stamp 150000 ms ago gives 2.
                        // With no stamp (-1) the suffix is null.
                        long timeInOptIn = -1;
                        if (optInStatusSubscribedTimestamp >= 0) {
                            timeInOptIn = System.currentTimeMillis() - optInStatusSubscribedTimestamp;
                        }
                        sendEventWithSuffix(context, EVENT_OPT_IN_STATUS_UNSUBSCRIBED + type, null, timeInOptIn < 0 ? null : String.valueOf(timeInOptIn / DateUtils.MINUTE_IN_MILLIS));
                        break;
                    case OPT_IN_STATUS_SUBSCRIBED:
                        sendEvent(context, EVENT_OPT_IN_STATUS_SUBSCRIBED + type, null);
                        break;
                    default:
                        clearDailyRewardOffers(context);
                        clearGameEventRewardOffers(context);
                        sendEvent(context, EVENT_OPT_IN_STATUS_RESET + type, null);
                        // The fresh offer is saved before scheduleOptInOffer runs, and the options
                        // are saved again after it.
                        optInRewardOffer = new OptInRewardOfferImpl();
                        PersistenceStore.getInstance().saveOptions(context);
                        GameCardAlarms.scheduleOptInOffer(context);
                        PersistenceStore.getInstance().saveOptions(context);
                        break;
                }
            }
        }

        @Override
        public int getOptInStatus() {
            return optInStatus;
        }

        @Override
        public boolean getOptInStatusForGameCardType(String gameCardType) {
            // Defaults to true, so a type the user never set counts as opted in.
            return optInGameCardTypes.optBoolean(gameCardType, true);
        }

        @Override
        public void setOptInStatusForGameCardType(String gameCardType, boolean isOptedIn) {
            try {
                // A failed put is only logged, and the options are saved either way.
                optInGameCardTypes.put(gameCardType, isOptedIn);
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Error set game card type opt-in status.", e);
            }
            PersistenceStore.getInstance().saveOptions(context);
        }

        @Override
        public boolean isOptInForGameCardTypeEnabled(String gameCardType) {
            return optInGameCardTypeEnabled.optBoolean(gameCardType, true);
        }

        @Override
        public void setOptInForGameCardTypeEnabled(String gameCardType, boolean isEnabled) {
            try {
                optInGameCardTypeEnabled.put(gameCardType, isEnabled);
            } catch (JSONException e) {
                Log.d(LOG_TAG, "Error set game card type opt-in status.", e);
            }
            PersistenceStore.getInstance().saveOptions(context);
        }

        @Override
        public OptInRewardOffer getOptInRewardOffer() {
            // Returns the held instance, not a copy.
            return optInRewardOffer;
        }

        @Override
        public void setDailyTimeWindow(Context context, int dailyTimeWindow) {
            // Compared before the assignment, so the reschedule runs only on a real change. The
            // save and the settings event happen on every call.
            boolean isRescheduleNeeded = dailyTimeWindow != this.dailyTimeWindow;
            this.dailyTimeWindow = dailyTimeWindow;
            PersistenceStore.getInstance().saveOptions(context);
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_DAILY_TIME_WINDOW, dailyTimeWindow);
            sendEvent(context, EVENT_SETTINGS_DAILY_TIME_WINDOW_CHANGED, bundle);
            if (isRescheduleNeeded) {
                rescheduleOffers(context);
            }
        }

        @Override
        public int getDailyTimeWindow() {
            return dailyTimeWindow;
        }

        public void setCid(String cid) {
            // Saved at once. toJson leaves out a null cid.
            this.cid = cid;
            PersistenceStore.getInstance().saveOptions(context);
        }

        public String getCid() {
            return cid;
        }

        @Override
        public void setTestModeTimeScale(int scale) {
            // Setting the same value does nothing. A change saves the scale, passes every stored
            // daily and event offer to GameCardAlarms.rescheduleAll, then saves the options again.
            if (timeScale != scale) {
                timeScale = scale;
                PersistenceStore.getInstance().saveOptions(context);
                List<RewardOffer> offers = getScheduledRewardOffers(context);
                GameCardAlarms.rescheduleAll(context, offers);
                PersistenceStore.getInstance().saveOptions(context);
            }
        }

        @Override
        public int getTimeScale() {
            return timeScale;
        }
    }

    /**
     * Set by init and verifyClient. The client ID and API key also go onto every reward activity
     * intent.
     */
    private String clientId, apiKey, trackingId, adMobKey;
    /**
     * Read with optInt from the decrypted payload.
     */
    private int token;
    /**
     * Null until init gets past verification and the library checks. The early return in init and
     * ensureInitialized both treat it as the initialized flag.
     */
    private GameCardSdk.Options options;
    private AppLovinSdk applovinSdk;
    /**
     * In-memory copies of the offers saved under .daily-offers and .event-offers, keyed by name
     * plus type. Each change to them is followed by saving the whole map.
     */
    private Map<String, RewardOffer> dailyOffers;
    private Map<String, RewardOffer> eventOffers;
    /**
     * Hash of the last activity that reported a reward action. A second report from the same
     * activity instance sends nothing.
     */
    private int lastActivityHash;

    @Override
    public synchronized void init(Context context) {
        try {
            Bundle md = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // An app with no meta-data at all has none here; the saved credentials are tried then.
            if (md == null) md = new Bundle();
            String clientId = md.getString("gameCardClientId", null);
            String apiKey = md.getString("gameCardApiKey", null);
            if (clientId == null || apiKey == null) {
                SharedPreferences prefs = context.getSharedPreferences("GameCardSDK", Context.MODE_PRIVATE);
                apiKey = prefs.getString("gameCardApiKey", null);
                clientId = prefs.getString("gameCardClientId", null);
                if (clientId == null || apiKey == null) {
                    throw new RuntimeException("gameCardClientId and/or gameCardApiKey are not found in AndroidManifest.xml");
                }
            }
            init(context, clientId, apiKey);
        } catch (PackageManager.NameNotFoundException ignore) {
            Log.d(LOG_TAG, "gameCardClientId and/or gameCardApiKey not found in AndroidManifest.xml", ignore);
            throw new RuntimeException("gameCardClientId and/or gameCardApiKey not found in AndroidManifest.xml");
        }
    }

    @Override
    public synchronized void init(Context context, String clientId, String apiKey) {
        if (options != null) {
            Log.d(LOG_TAG, "SDK is already initialized.");
            return; // already initialized
        }

        // SET INITIAL properties
        this.clientId = clientId;
        this.apiKey = apiKey;

        // REGISTER for activity callbacks
        if (context.getApplicationContext() instanceof Application) {
            // Callbacks are registered only when the application context is an Application.
            // Otherwise launch events and the resumed-activity count are not tracked.
            Log.d(LOG_TAG, "Application context detected.");
            Application app = (Application) context.getApplicationContext();
            // A retry after a failed init would otherwise register the callbacks a second time.
            app.unregisterActivityLifecycleCallbacks(this);
            app.registerActivityLifecycleCallbacks(this);
        }

        // VERIFY client
        if (!verifyClient(context, clientId, apiKey)) {
            throw new RuntimeException("Invalid client ID or api key.");
        }

        // CHECK required libraries
        checkLibraries();

        // INITIALIZE and LOAD options
        options = new CardOptions(context);
        PersistenceStore.getInstance().loadOptions(context);

        // STORE credentials
        SharedPreferences.Editor edit = context.getSharedPreferences("GameCardSDK", Context.MODE_PRIVATE).edit();
        // Stored only after verification has passed, so init(Context) can later fall back to a
        // pair that verified. commit writes synchronously, before the method goes on.
        edit.putString("gameCardApiKey", apiKey);
        edit.putString("gameCardClientId", clientId);
        edit.commit();

        // SCHEDULE opt-in reward offer
        GameCardAlarms.scheduleOptInOffer(context);

        // SAVE initial options
        PersistenceStore.getInstance().saveOptions(context);

        // LOAD daily and event offers
        dailyOffers = PersistenceStore.getInstance().loadOffers(context, ".daily-offers");
        eventOffers = PersistenceStore.getInstance().loadOffers(context, ".event-offers");
    }

    /**
     * Probes by class name and throws on the first class missing. Unity Ads is accepted under
     * either of two package names. The AppLovin SDK, the AppLovin adapter and the Unity adapter
     * must each be present.
     */
    private void checkLibraries() {
        try {
            Class.forName("com.applovin.sdk.AppLovinSdk");
        } catch (Throwable e) {
            throw new RuntimeException("Missing Applovin libraries. Please add applovin-sdk-x.x.x.jar as a dependency.");
        }
        try {
            Class.forName("com.unity3d.ads.UnityAds");
        } catch (Throwable e) {
            try {
                Class.forName("com.unity3d.ads.android.UnityAds");
            } catch (Throwable ex) {
                throw new RuntimeException("Missing UnityAds libraries. Please add unity-ads.aar as a dependency.");
            }
        }
        try {
            Class.forName("com.applovin.mediation.ApplovinAdapter");
        } catch (Throwable e) {
            throw new RuntimeException("Missing Applovin libraries. Please add applovin-adapter.jar as a dependency.");
        }
        try {
            Class.forName("com.google.ads.mediation.unity.UnityAdapter");
        } catch (Throwable e) {
            throw new RuntimeException("Missing UnityAds libraries. Please add unity-ads-x.0-adapter.jar as a dependency.");
        }
    }

    /**
     * Decrypts a JSON payload from the client ID and API key, removes its signature and checks
     * that its clientId matches. The signed text joins applovinKey, token, trackingId and adMobKey
     * with colons, such as "k:7:t:a". The AppLovin SDK is created only when that signature
     * verifies, and the signature check is the result. The token, tracking ID and ad key are kept
     * whenever the client ID matches.
     */
    private boolean verifyClient(Context context, String clientId, String apiKey) {
        boolean isVerified = false;
        try {
            JSONObject json = GameCardUtils.decryptPayload(clientId, apiKey);
            String signature = json.getString("signature");
            // The signature is taken out before the fields are read. The signed text is built from
            // the named fields only, not from the whole JSON.
            json.remove("signature");
            if (clientId.equals(json.getString("clientId"))) {

                String signatureData = json.getString("applovinKey") + ":"
                        + json.getInt("token") + ":"
                        + json.getString("trackingId") + ":"
                        + json.getString("adMobKey");
                // Encoded as UTF-8 so the signature check sees the same bytes whatever the
                // device's default charset.
                boolean signatureValid = GameCardUtils.verifySignature(signatureData.getBytes("UTF-8"), signature);
                if (signatureValid) {
                    applovinSdk = AppLovinSdk.getInstance(json.getString("applovinKey"), AppLovinSdkUtils.retrieveUserSettings(context), context);
                }
                this.clientId = clientId;
                // optInt would give 0 for a missing token, but the signed text above already used
                // getInt, so a missing token has thrown before this line.
                token = json.optInt("token");
                trackingId = json.getString("trackingId");
                adMobKey = json.getString("adMobKey");
                isVerified = signatureValid;
            }
        } catch (NoClassDefFoundError e) {
            throw e;
        } catch (Throwable e) {
            Log.d(LOG_TAG, "Invalid client ID or api key.", e);
        }
        return isVerified;
    }

    String getClientId() {
        return clientId;
    }

    String getApiKey() {
        return apiKey;
    }

    int getToken() {
        return token;
    }

    String getTrackingId() {
        return trackingId;
    }

    /**
     * Null until a signature has verified.
     */
    public AppLovinSdk getAppLovinSdk() {
        return applovinSdk;
    }

    public String getAdMobKey() {
        return adMobKey;
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public RewardOffer getRewardOffer(int rewardType) {
        ensureInitialized();
        // Offers requested without a name share the "default" name for their type.
        return getRewardOffer(rewardType, "default");
    }

    @Override
    public RewardOffer getRewardOffer(int rewardType, String key) {
        ensureInitialized();
        // Offers are kept under name + "." + type. Existing daily offers take precedence over event
        // offers with the same key. Otherwise a new, unscheduled offer is built.
        RewardOffer offer = dailyOffers.get(BaseRewardOffer.keyFor(key, rewardType));
        if (offer == null) {
            offer = eventOffers.get(BaseRewardOffer.keyFor(key, rewardType));
        }
        if (offer == null) {
            // The new offer is not stored in either map; it joins one only when passed to a
            // schedule method. TYPE_OPTIN is not built here and throws, as does any unknown type.
            switch (rewardType) {
                case Reward.TYPE_DAILY:
                    offer = new DailyRewardOfferImpl(key);
                    break;
                case Reward.TYPE_TURN_REMINDER:
                    offer = new TurnReminderOffer(key);
                    break;
                case Reward.TYPE_TIME_REDUCTION:
                    offer = new TimeReductionOffer(key);
                    break;
                case Reward.TYPE_RESOURCE:
                    offer = new ResourceRewardOfferImpl(key);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid reward type " + rewardType);
            }
        }
        return offer;
    }

    private void ensureInitialized() {
        if (options == null) {
            throw new IllegalStateException("SDK is not initialized. Please call init() method.");
        }
    }

    @Override
    public synchronized void scheduleDailyRewardOffer(Context context, RewardOffer offer) {
        ensureInitialized();
        if (options.getOptInStatus() != Options.OPT_IN_STATUS_SUBSCRIBED) {
            Log.i(LOG_TAG, "Discard reward offer. User is not opted in");
            return;
        }
        BaseRewardOffer rewardOffer = (BaseRewardOffer) offer;
        // Read before persistOffer, which replaces a stored entry under the same key with this
        // offer. Read afterwards, it would return this offer and lose the old scheduled time.
        BaseRewardOffer existing = (BaseRewardOffer) dailyOffers.get(rewardOffer.getKey());

        rewardOffer.setDaily(true);
        // The reminder count restarts at zero on every fresh schedule.
        rewardOffer.setReminderCount(0);
        persistOffer(context, rewardOffer);

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_REWARD_OFFER, offer);
        if (existing != null) {
            GameCardAlarms.cancelAlarm(context, existing);
            rewardOffer.setScheduledTime(existing.getScheduledTime());
            sendEvent(context, EVENT_GAME_CARD_RESCHEDULED, bundle);
        } else {
            sendEvent(context, EVENT_GAME_CARD_SCHEDULED, bundle);
        }

        dailyOffers.put(rewardOffer.getKey(), rewardOffer);
        GameCardAlarms.scheduleDaily(context, rewardOffer);
        PersistenceStore.getInstance().saveOffers(context, ".daily-offers", dailyOffers);
    }

    @Override
    public synchronized void scheduleGameEventRewardOffer(Context context, RewardOffer offer) {
        ensureInitialized();
        if (options.getOptInStatus() != Options.OPT_IN_STATUS_SUBSCRIBED) {
            Log.i(LOG_TAG, "Discard reward offer. User is not opted in");
            return;
        }
        BaseRewardOffer rewardOffer = (BaseRewardOffer) offer;
        rewardOffer.setReminderCount(0);
        persistOffer(context, rewardOffer);

        // Read after persistOffer, so for a key already in the map it is this offer itself. Only
        // whether it is present decides between the rescheduled and scheduled events.
        BaseRewardOffer existing = (BaseRewardOffer) eventOffers.get(rewardOffer.getKey());

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_REWARD_OFFER, offer);
        if (existing != null) {
            GameCardAlarms.cancelAlarm(context, existing);
            sendEvent(context, EVENT_GAME_CARD_RESCHEDULED, bundle);
        } else {
            sendEvent(context, EVENT_GAME_CARD_SCHEDULED, bundle);
        }

        eventOffers.put(rewardOffer.getKey(), rewardOffer);
        GameCardAlarms.scheduleImmediate(context, rewardOffer);
        PersistenceStore.getInstance().saveOffers(context, ".event-offers", eventOffers);
    }

    @Override
    public synchronized void scheduleGameEventRewardOffer(Context context, RewardOffer offer, Date time) {
        ensureInitialized();
        if (options.getOptInStatus() != Options.OPT_IN_STATUS_SUBSCRIBED) {
            Log.i(LOG_TAG, "Discard reward offer. User is not opted in");
            return;
        }
        BaseRewardOffer rewardOffer = (BaseRewardOffer) offer;
        rewardOffer.setReminderCount(0);
        persistOffer(context, rewardOffer);

        BaseRewardOffer existing = (BaseRewardOffer) eventOffers.get(rewardOffer.getKey());

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_REWARD_OFFER, offer);
        if (existing != null) {
            GameCardAlarms.cancelAlarm(context, existing);
            sendEvent(context, EVENT_GAME_CARD_RESCHEDULED, bundle);
        } else {
            sendEvent(context, EVENT_GAME_CARD_SCHEDULED, bundle);
        }

        eventOffers.put(rewardOffer.getKey(), rewardOffer);
        GameCardAlarms.scheduleAt(context, rewardOffer, time);
        PersistenceStore.getInstance().saveOffers(context, ".event-offers", eventOffers);
    }

    // schedules a follow-up reminder for the offer, at most two in a row
    public synchronized void scheduleReminderOffer(Context context, RewardOffer rewardOffer) {
        BaseRewardOffer baseRewardOffer = (BaseRewardOffer) rewardOffer;
        // A first-time offer is cloned and marked as a reminder, so the count and expiry changes
        // below land on the copy. An offer that is already a reminder is changed in place. A
        // failed clone skips the reminder without a log.
        if (!baseRewardOffer.isReminder()) {
            try {
                baseRewardOffer = (BaseRewardOffer) baseRewardOffer.clone();
                if (baseRewardOffer == null) return;
            } catch (CloneNotSupportedException e) {
                return;
            }
            baseRewardOffer.setReminder(true);
        }
        // The count runs 0, 1, 2. A call that finds 2 resets it to 0 and schedules nothing.
        if (baseRewardOffer.getReminderCount() >= 2) {
            baseRewardOffer.setReminderCount(0);
            persistOffer(context, rewardOffer);
            return; // no more reminders
        }
        Date expiration = baseRewardOffer.getExpirationTime();
        // Expiry is capped at two hours from now. An offer expiring in five hours gets now plus
        // two, one expiring in one hour keeps its time, and one with no expiry gets the two-hour
        // limit.
        Date newExpiration = new Date(System.currentTimeMillis() + 2 * DateUtils.HOUR_IN_MILLIS);
        if (expiration == null || expiration.after(newExpiration)) {
            baseRewardOffer.setExpirationTime(newExpiration);
        }
        baseRewardOffer.setReminderCount(baseRewardOffer.getReminderCount() + 1);
        persistOffer(context, rewardOffer);

        eventOffers.put(baseRewardOffer.getKey(), baseRewardOffer);
        // The reminder fires ten minutes from now and is kept in the event map, so
        // cancelRewardOffer and clearGameEventRewardOffers reach it too.
        GameCardAlarms.scheduleAt(context, baseRewardOffer, new Date(System.currentTimeMillis() + 10 * DateUtils.MINUTE_IN_MILLIS));
        PersistenceStore.getInstance().saveOffers(context, ".event-offers", eventOffers);
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_REWARD_OFFER, rewardOffer);
        // send 1 or 2, same as reminder count after increment
        sendEvent(context, EVENT_GAME_CARD_REMINDER_SCHEDULED + baseRewardOffer.getReminderCount(), bundle);
    }

    @Override
    public synchronized List<RewardOffer> getScheduledRewardOffers(Context context) {
        List<RewardOffer> offers = new LinkedList<>();
        offers.addAll(PersistenceStore.getInstance().loadOffers(context, ".daily-offers").values());
        offers.addAll(PersistenceStore.getInstance().loadOffers(context, ".event-offers").values());
        return offers;
    }

    /**
     * Writes the offer back only where its key already exists: the daily map (skipped for
     * reminders, so a reminder copy does not replace the daily entry), the event map and the
     * pending map. It saves each map it touched and never adds a new key.
     */
    private synchronized void persistOffer(Context context, RewardOffer rewardOffer) {
        BaseRewardOffer baseRewardOffer = (BaseRewardOffer) rewardOffer;
        Map<String, RewardOffer> pendingOffers = PersistenceStore.getInstance().loadOffers(context, ".pending-offers");
        if (dailyOffers.containsKey(baseRewardOffer.getKey()) && !baseRewardOffer.isReminder()) {
            dailyOffers.put(baseRewardOffer.getKey(), baseRewardOffer);
            PersistenceStore.getInstance().saveOffers(context, ".daily-offers", dailyOffers);
        }
        if (eventOffers.containsKey(baseRewardOffer.getKey())) {
            eventOffers.put(baseRewardOffer.getKey(), baseRewardOffer);
            PersistenceStore.getInstance().saveOffers(context, ".event-offers", eventOffers);
        }
        if (pendingOffers.containsKey(baseRewardOffer.getKey())) {
            pendingOffers.put(baseRewardOffer.getKey(), baseRewardOffer);
            PersistenceStore.getInstance().saveOffers(context, ".pending-offers", pendingOffers);
        }
    }

    /**
     * Called when the daily time window changes. Like setTestModeTimeScale, it works from the
     * saved maps.
     */
    void rescheduleOffers(Context context) {
        List<RewardOffer> offers = getScheduledRewardOffers(context);
        GameCardAlarms.rescheduleAll(context, offers);
    }

    @Override
    public synchronized void cancelRewardOffer(Context context, RewardOffer rewardOffer) {
        ensureInitialized();
        // A null offer is ignored. A key held by neither map still has its alarm cancelled.
        if (rewardOffer != null) {
            BaseRewardOffer baseRewardOffer = (BaseRewardOffer) rewardOffer;
            // The alarm is always cancelled, and the offer leaves the daily or event map that holds
            // it, so that no later re-arm brings it back.
            GameCardAlarms.cancelAlarm(context, baseRewardOffer);
            removeDailyOffer(context, baseRewardOffer.getKey());
            if (eventOffers.remove(baseRewardOffer.getKey()) != null) {
                PersistenceStore.getInstance().saveOffers(context, ".event-offers", eventOffers);
            }
        }
    }

    /**
     * Saves only when the key was present, so removing an unknown key costs no write.
     */
    synchronized void removeDailyOffer(Context context, String key) {
        BaseRewardOffer rewardOffer = (BaseRewardOffer) dailyOffers.get(key);
        if (rewardOffer != null) {
            dailyOffers.remove(key);
            PersistenceStore.getInstance().saveOffers(context, ".daily-offers", dailyOffers);
        }
    }

    @Override
    @Deprecated
    public void presentRewardOffer(Context context, RewardOffer rewardOffer) {
        // obsolete
    }

    /**
     * An expired offer is dropped with no event. Each cast must match the concrete class for the
     * type, or it throws. An unknown type starts no activity but still sends the displayed event.
     */
    public void displayOffer(Context context, RewardOffer rewardOffer) {
        if (!rewardOffer.isExpired()) {
            switch (rewardOffer.getType()) {
                case Reward.TYPE_OPTIN:
                    startOptInRewardActivity(context, (OptInRewardOfferImpl) rewardOffer);
                    break;
                case Reward.TYPE_DAILY:
                    startDailyRewardActivity(context, (DailyRewardOfferImpl) rewardOffer);
                    break;
                case Reward.TYPE_TURN_REMINDER:
                    startTurnReminderActivity(context, (TurnReminderOffer) rewardOffer);
                    break;
                case Reward.TYPE_TIME_REDUCTION:
                    startTimeReductionActivity(context, (TimeReductionOffer) rewardOffer);
                    break;
                case Reward.TYPE_RESOURCE:
                    startResourceRewardActivity(context, (ResourceRewardOfferImpl) rewardOffer);
                    break;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable(EXTRA_REWARD_OFFER, rewardOffer);
            sendEvent(context, EVENT_GAME_CARD_DISPLAYED, bundle);
        }
    }

    private synchronized void savePendingOffers(Context context) {
        Map<String, RewardOffer> pendingOffers = PersistenceStore.getInstance().loadOffers(context, ".pending-offers");
        PersistenceStore.getInstance().saveOffers(context, ".pending-offers", pendingOffers);
    }

    //
    // OFFERS
    //

    private synchronized void cancelOptInOffer(Context context) {
        // Only the alarm is cancelled. The offer itself stays in options.
        GameCardAlarms.cancelAlarm(context, (BaseRewardOffer) getOptions().getOptInRewardOffer());
    }

    @Override
    public synchronized void clearDailyRewardOffers(Context context) {
        for (RewardOffer offer : dailyOffers.values()) {
            GameCardAlarms.cancelAlarm(context, (BaseRewardOffer) offer);
        }
        dailyOffers.clear();
        PersistenceStore.getInstance().saveOffers(context, ".daily-offers", dailyOffers);
    }

    @Override
    public synchronized void clearGameEventRewardOffers(Context context) {
        // Same as the daily version, for the event map.
        for (RewardOffer offer : eventOffers.values()) {
            GameCardAlarms.cancelAlarm(context, (BaseRewardOffer) offer);
        }
        eventOffers.clear();
        PersistenceStore.getInstance().saveOffers(context, ".event-offers", eventOffers);
    }

    /**
     * Looks the ID up in the pending, event and daily maps, then in the opt-in offer, in that
     * order, and queues the first match. An unknown ID is logged and ignored. It needs init to
     * have run, since it reads the offer maps and options.
     */
    void addPendingOffer(Context context, String offerId) {
        PersistenceStore persistenceStore = PersistenceStore.getInstance();
        Map<String, RewardOffer> pendingOffers = persistenceStore.loadOffers(context, ".pending-offers");
        RewardOffer offer = pendingOffers.get(offerId);
        if (offer == null)
            offer = eventOffers.get(offerId);
        if (offer == null)
            offer = dailyOffers.get(offerId);
        if (offer == null && ((BaseRewardOffer) options.getOptInRewardOffer()).getKey().equals(offerId)) {
            offer = options.getOptInRewardOffer();
        }
        if (offer == null) {
            Log.d(LOG_TAG, "Reward offer ID not found.");
            return;
        }
        pendingOffers.put(offerId, offer);
        persistenceStore.saveOffers(context, ".pending-offers", pendingOffers);
    }

    /**
     * Reads the saved pending map on each call rather than holding a copy.
     */
    boolean hasPendingOffers(Context context) {
        PersistenceStore persistenceStore = PersistenceStore.getInstance();
        Map<String, RewardOffer> pendingOffers = persistenceStore.loadOffers(context, ".pending-offers");
        return pendingOffers.size() > 0;
    }

    /**
     * Shows at most one queued offer, and only while the device is supported and the app is not in
     * the foreground. The first key of the loaded map is taken. The offer leaves the pending and
     * event maps and both are saved before the opt-in checks, so an offer that fails those checks
     * is discarded, not kept.
     */
    synchronized void showNextPendingOffer(Context context) {
        if (!GameCardUtils.isSupported(context) || GameCardUtils.isAppInForeground(context)) {
            return;
        }
        PersistenceStore persistenceStore = PersistenceStore.getInstance();
        Map<String, RewardOffer> pendingOffers = persistenceStore.loadOffers(context, ".pending-offers");
        if (pendingOffers.size() < 1) {
            return;
        }
        String key = pendingOffers.keySet().iterator().next();

        // find proper offers
        RewardOffer rewardOffer = pendingOffers.get(key);
        pendingOffers.remove(key);
        eventOffers.remove(key);

        // save new states
        persistenceStore.saveOffers(context, ".pending-offers", pendingOffers);
        persistenceStore.saveOffers(context, ".event-offers", eventOffers);

        // Opt-in offers show only while the status is unknown. Daily offers need a subscription
        // plus the daily card type, and every other type needs a subscription plus the rescue card
        // type.
        if (rewardOffer instanceof OptInRewardOffer) {
            if (getOptions().getOptInStatus() == Options.OPT_IN_STATUS_UNKNOWN) {
                displayOffer(context, rewardOffer);
            }
        } else if (rewardOffer instanceof DailyRewardOffer) {
            if (getOptions().getOptInStatus() == Options.OPT_IN_STATUS_SUBSCRIBED
                    && getOptions().getOptInStatusForGameCardType(Options.OPT_IN_GAMECARD_TYPE_DAILY)) {
                displayOffer(context, rewardOffer);
            }
        } else if (getOptions().getOptInStatus() == Options.OPT_IN_STATUS_SUBSCRIBED
                && getOptions().getOptInStatusForGameCardType(Options.OPT_IN_GAMECARD_TYPE_RESCUE)) {
            displayOffer(context, rewardOffer);
        }
    }

    /**
     * NEW_TASK lets this start from a context that is not an activity, and CLEAR_TASK with it
     * clears the target task first. The credentials travel as extras beside the serialized offer.
     */
    public void startOptInRewardActivity(Context context, OptInRewardOfferImpl rewardOffer) {
        Intent intent = new Intent(context, OptInRewardActivity.class);
        intent.putExtra(EXTRA_REWARD_OFFER, rewardOffer);
        intent.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
        intent.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Same intent setup as startOptInRewardActivity, for daily offers.
     */
    public void startDailyRewardActivity(Context context, DailyRewardOfferImpl rewardOffer) {
        Intent intent = new Intent(context, DailyRewardActivity.class);
        intent.putExtra(EXTRA_REWARD_OFFER, rewardOffer);
        intent.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
        intent.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Same intent setup, for time-reduction offers.
     */
    public void startTimeReductionActivity(Context context, TimeReductionOffer rewardOffer) {
        Intent intent = new Intent(context, TimeReductionRewardActivity.class);
        intent.putExtra(EXTRA_REWARD_OFFER, rewardOffer);
        intent.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
        intent.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Same intent setup, for turn-reminder offers.
     */
    public void startTurnReminderActivity(Context context, TurnReminderOffer rewardOffer) {
        Intent intent = new Intent(context, TurnReminderRewardActivity.class);
        intent.putExtra(EXTRA_REWARD_OFFER, rewardOffer);
        intent.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
        intent.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Same intent setup, for resource offers.
     */
    public void startResourceRewardActivity(Context context, ResourceRewardOfferImpl rewardOffer) {
        Intent intent = new Intent(context, ResourceRewardActivity.class);
        intent.putExtra(EXTRA_REWARD_OFFER, rewardOffer);
        intent.putExtra("com.dallaza.gamecard.gameCardClientId", clientId);
        intent.putExtra("com.dallaza.gamecard.gameCardApiKey", apiKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Reports a play-now or play-later choice once per activity instance. The offer's reminder
     * count is reset and written back, then a broadcast limited to this package carries the
     * reward. The event is EVENT_PLAY_NOW only for ACTION_PLAY_NOW, and EVENT_PLAY_LATER for any
     * other action.
     */
    public void notifyRewardAction(Activity activity, String action, Reward reward) {
        if (lastActivityHash != activity.hashCode()) {
            lastActivityHash = activity.hashCode();
            ((BaseRewardOffer)reward.getRewardOffer()).setReminderCount(0);
            persistOffer(activity, reward.getRewardOffer());
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_REWARD, reward);
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
            if (ACTION_PLAY_NOW.equals(action)) {
                sendEvent(activity, EVENT_PLAY_NOW, intent.getExtras());
            } else {
                sendEvent(activity, EVENT_PLAY_LATER, intent.getExtras());
            }
        }
    }

    public void sendEvent(Context context, String eventTag, Bundle extras) {
        sendEventWithSuffix(context, eventTag, extras, null);
    }

    /**
     * Each event goes two ways: queued for tracking with its optional suffix, and broadcast within
     * the app's own package under ACTION_GAME_CARD_EVENT, with the tag and any extras.
     */
    public void sendEventWithSuffix(Context context, String eventTag, Bundle extras, String suffix) {
        QueueSender.trackEvent(context, eventTag, extras, suffix);
        Intent intent = new Intent(ACTION_GAME_CARD_EVENT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_EVENT, eventTag);
        if (extras != null) intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    public void sendAction(Context context, String action) {
        // Broadcasts the bare action, with no extras.
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * Raised on resume and lowered on pause, so it stays above zero while an activity is resumed.
     * Being static, it is shared by all instances.
     */
    private static int resumedActivities;

    boolean isAppInForeground() {
        return resumedActivities > 0;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Sends the app-launched event when a started activity's intent is MAIN with the LAUNCHER
        // category, as when opened from the launcher. The null checks cover intents without
        // categories. The event repeats each time that activity starts again.
        if (activity != null
                && activity.getIntent() != null
                && activity.getIntent().getCategories() != null
                && Intent.ACTION_MAIN.equals(activity.getIntent().getAction())
                && activity.getIntent().getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
            sendEvent(activity, EVENT_APP_LAUNCHED, null);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
