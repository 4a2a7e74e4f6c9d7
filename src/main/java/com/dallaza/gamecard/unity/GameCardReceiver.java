/*
 * Turns incoming broadcasts into entries in two shared-preference stores for later reading.
 * Play-later and play-now actions serialize the attached Reward into a Base64 string in the
 * rewards store, then log the action name in the metrics store. Play-now also starts the app's own
 * launch activity. Game-card events log only their event extra. Every entry is written under a
 * fresh random UUID key, so repeated actions add new entries instead of overwriting old ones.
 */
package com.dallaza.gamecard.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;

public class GameCardReceiver extends BroadcastReceiver {

    public static String SHARED_PREFERENCE_ID_REWARDS = "com.dallaza.gamecard.unity.Rewards";
    public static String SHARED_PREFERENCE_ID_METRICS = "com.dallaza.gamecard.unity.Metrics";

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionType = intent.getAction();

        if(actionType.equals(GameCardSdk.ACTION_PLAY_LATER) ||
                actionType.equals(GameCardSdk.ACTION_PLAY_NOW)) {
            handleRewardEvent(context, intent);
            storeMetricsEvent(context, actionType);
        }
        else if(actionType.equals(GameCardSdk.ACTION_GAME_CARD_EVENT)) {
            handleMetricsEvent(context, intent);
        }
    }

    private void handleMetricsEvent(Context context, Intent intent) {
        String userAction = intent.getStringExtra(GameCardSdk.EXTRA_EVENT);
        storeMetricsEvent(context, userAction);
    }

    private void storeMetricsEvent(Context context, String userAction) {
        String metricPrefId = UUID.randomUUID().toString();

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCE_ID_METRICS, Context.MODE_MULTI_PROCESS);
        // The value is the current epoch milliseconds, a comma, then the action, so a time of t ms
        // gives "t,action". apply() writes asynchronously, so the receiver does not block on disk.
        sharedPref.edit().putString(metricPrefId, System.currentTimeMillis() + "," + userAction).apply();
    }

    private void handleRewardEvent(Context context, Intent intent) {
        String dataString = ""; // empty string, error converting to string
        Reward reward = (Reward) intent.getSerializableExtra(GameCardSdk.EXTRA_REWARD);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Bytes pass through the Base64 encoder before reaching baos, so baos holds ASCII text
            // with no padding or line breaks. A reader must Base64-decode before deserializing.
            ObjectOutputStream oos = new ObjectOutputStream(new Base64OutputStream(baos, Base64.NO_PADDING | Base64.NO_WRAP));
            oos.writeObject(reward);
            // Closing flushes the object stream and the encoder's final partial group, so reading
            // baos before this would drop trailing characters.
            oos.close();

            dataString = baos.toString("UTF-8");
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
        }

        // This write runs even after an IOException, in which case the stored value is the empty
        // string.
        String rewardPrefId = UUID.randomUUID().toString();

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCE_ID_REWARDS, Context.MODE_MULTI_PROCESS);
        sharedPref.edit().putString(rewardPrefId, dataString).apply();

        if(intent.getAction().equals(GameCardSdk.ACTION_PLAY_NOW)) {
            // Gets the launch intent for this app's own package and starts it.
            Intent loadIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            context.startActivity(loadIntent);
        }
    }
}
