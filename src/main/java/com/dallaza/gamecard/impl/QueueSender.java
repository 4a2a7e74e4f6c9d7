/*
 * Queues analytics events on disk and posts them one by one from a single background thread.
 * trackEvent builds a URL-encoded parameter payload, appends a time and payload entry to the queue
 * array kept by PersistenceStore, then calls wakeQueue. wakeQueue starts the sender thread on
 * first use and signals it. run waits for that signal, sends the head entry, removes it, and
 * repeats until the stored queue is empty. trackEvent, wakeQueue, getClientId and the removal step
 * all lock QueueSender.class, so stored appends and removals never interleave.
 */
package com.dallaza.gamecard.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;
import com.dallaza.gamecard.offer.DailyRewardOffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueueSender implements Runnable {

  private static final String logTag = QueueSender.class.getName();

  /**
   * Created on the first wakeQueue call and kept for the process, so only one sender thread is
   * started.
   */
  private static QueueSender instance;

  /**
   * Used by the sender thread for store access. Each wakeQueue call overwrites it with the latest
   * caller's context.
   */
  private Context context;

  // Set by wakeQueue and cleared by the sender, so a wake that comes before the sender waits is kept.
  private boolean woken;

  /**
   * Any failure, including payload building, is logged and the event is dropped. The class lock
   * serializes this read-modify-write of the stored queue.
   */
  public static synchronized void trackEvent(Context context, String action, Bundle extras, String eventValue) {
    try {
      String payload = buildPayload(context, action, extras, eventValue);
      JSONObject jsonQueue = PersistenceStore.getInstance().loadQueue(context);
      JSONArray array = jsonQueue.optJSONArray("queue");
      // On first use there is no queue array yet, so a fresh one is stored.
      if (array == null) {
        array = new JSONArray();
        jsonQueue.put("queue", array);
      }
      JSONObject o = new JSONObject();
      // The enqueue time lets run compute the queue delay sent as qt.
      o.put("time", System.currentTimeMillis());
      o.put("payload", payload);
      array.put(o);
      jsonQueue.put("queue", array);
      PersistenceStore.getInstance().saveQueue(context, jsonQueue);
      wakeQueue(context);
    } catch (Throwable t) {
      Log.e(logTag, "trackEvent", t);
    }
  }

  /**
   * Lookups that throw leave their fields as unknown. Fields already set before a failure keep
   * their values.
   */
  private static String buildPayload(Context context,
                                     String action,
                                     Bundle extras,
                                     String eventValue) throws UnsupportedEncodingException {
    GameCardSdkImpl sdk = (GameCardSdkImpl) GameCardSdk.getInstance();

    String appName = "unknown";
    String appId = "unknown";
    String appVersion = "unknown";

    String resolution = "unknown";
    String locale = "unknown";

    try {
      PackageManager pm = context.getPackageManager();

      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      if (pi != null && pi.applicationInfo != null)
      {
        appName = String.valueOf(pm.getApplicationLabel(pi.applicationInfo));
        // For example, versionName 1.2 and versionCode 5 give 1.2 [5].
        appVersion = pi.versionName + " [" + pi.versionCode + "]";
        appId = pi.packageName;
      }

      DisplayMetrics dm = context.getResources().getDisplayMetrics();
      resolution = dm.widthPixels + "x" + dm.heightPixels;

      Locale l = Locale.getDefault();
      // For example, English in the US gives en-US. An empty country gives en-.
      locale = l.getLanguage() + "-" + l.getCountry();
    } catch (Throwable e) {
      Log.d(logTag, "Unable to load application info.", e);
    }

    StringBuilder sb = new StringBuilder();
    // The first parameter carries no ampersand. appendParam puts one before every later parameter.
    sb.append("v=1");
    appendParam(sb, "tid", sdk.getTrackingId());
    appendParam(sb, "cid", getClientId());
    appendParam(sb, "t", "event");
    appendParam(sb, "an", appName);
    appendParam(sb, "av", appVersion);
    appendParam(sb, "aid", appId);
    appendParam(sb, "sr", resolution);
    appendParam(sb, "ul", locale);
    appendParam(sb, "ec", "gamecard");
    // ea and el both get the last dot segment, e.g. com.dallaza.gamecard.PlayNow gives
    // PlayNow.
    appendParam(sb, "ea", lastSegment(action));
    appendParam(sb, "el", lastSegment(action));
    if (eventValue != null) {
        appendParam(sb, "ev", eventValue);
    }

    // The offer is read directly, or else through a Reward. cd1 is added only when an offer is
    // found.
    if (extras != null) {
      RewardOffer offer = (RewardOffer) extras.getSerializable(GameCardSdk.EXTRA_REWARD_OFFER);
      if (offer == null) {
        Reward reward = (Reward) extras.getSerializable(GameCardSdk.EXTRA_REWARD);
        if (reward != null) {
          offer = reward.getRewardOffer();
        }
      }
      if (offer != null) {
        // Only DailyRewardOffer supplies a spinner mode. rewardLabel looks at the mode only for
        // TYPE_DAILY.
        int spinnerMode = offer instanceof DailyRewardOffer
        ? ((DailyRewardOffer) offer).getSpinnerMode() : 0;
        appendParam(sb, "cd1", rewardLabel(offer.getType(), spinnerMode));
      }
    }

    return sb.toString();
  }

  private static void appendParam(StringBuilder sb, String parameter, String value)
      throws UnsupportedEncodingException {
    sb.append('&');
    sb.append(parameter);
    sb.append('=');
    // Values are form-encoded, so a space becomes + and an ampersand becomes %26.
    sb.append(URLEncoder.encode(value, "UTF-8"));
  }

  /**
   * Returns the text after the last dot. A name with no dot, or one ending in a dot, is returned
   * whole, so a.b. stays a.b.
   */
  private static String lastSegment(String fullName) {
    String ret = fullName;
    if (ret.indexOf('.') != -1 && !ret.endsWith(".")) {
      ret = ret.substring(ret.lastIndexOf('.') + 1);
    }
    return ret;
  }

  /**
   * Unmatched types give unknown. Unmatched daily spinner modes give DailyRewardUnknown.
   */
  private static String rewardLabel(int type, int spinnerMode) {
    switch (type) {
      case Reward.TYPE_OPTIN:
        return "OptIn";
      case Reward.TYPE_DAILY:
        switch (spinnerMode) {
          case DailyRewardOffer.SPINNER_MODE_NO_SPINNER:
            return "DailyNoSpinner";
          case DailyRewardOffer.SPINNER_MODE_BEFORE_VIDEO:
            return "DailySpinnerBeforeVideo";
          case DailyRewardOffer.SPINNER_MODE_AFTER_VIDEO:
            return "DailySpinnerAfterVideo";
          default:
            return "DailyRewardUnknown";
        }
      case Reward.TYPE_TURN_REMINDER:
        return "TurnReminder";
      case Reward.TYPE_TIME_REDUCTION:
        return "TimeReduction";
      case Reward.TYPE_RESOURCE:
        return "Resource";
      default:
        return "unknown";
    }
  }

  /**
   * Reuses the stored cid or makes a random UUID. setCid runs in both cases, so a new id is kept
   * for later hits.
   */
  private static synchronized String getClientId() {
    GameCardSdkImpl.CardOptions options =
        (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();
    String cid = options.getCid();
    if (cid == null) {
      cid = UUID.randomUUID().toString();
    }
    options.setCid(cid);
    return cid;
  }

  /**
   * Only the first call creates the sender and starts its thread. Later calls just refresh the
   * context and signal.
   */
  static synchronized void wakeQueue(Context context) {

    if (instance == null) {
      instance = new QueueSender();
      instance.context = context;
      new Thread(instance).start();
    }

    instance.context = context;

    synchronized (instance) {
      // A wake while the sender is busy or not yet waiting makes it run one more round.
      instance.woken = true;
      instance.notify();
    }
  }

  @Override
  public void run() {
    while (true) {
      try {
        // The flag loop absorbs spurious wakeups and keeps wakes that came earlier. Several wakes
        // before this point collapse into one round.
        synchronized (instance) {
          while (!instance.woken) {
            instance.wait();
          }
          instance.woken = false;
        }
      } catch (InterruptedException ignored) {
        // An interrupt ends the sender thread for good.
        return;
      }

      try {
        // Reading from the store means entries persisted in earlier runs are sent too.
        JSONObject jsonQueue = PersistenceStore.getInstance().loadQueue(context);
        JSONArray array = jsonQueue.optJSONArray("queue");

        // The round runs until the reloaded queue is empty. A missing array ends the round through
        // the catch below.
        while (array.length() > 0) {
          JSONObject obj = array.getJSONObject(0);
          long time = obj.getLong("time");
          String payload = obj.getString("payload");
          // qt is the entry's age in milliseconds at send time. For example, queued at 1000 and
          // sent at 4000 gives &qt=3000.
          payload += "&qt=" + (System.currentTimeMillis() - time);
          // A failed send throws before the removal step, so the head entry stays and is retried
          // on the next wake.
          sendHit(payload);
          // Reloaded under trackEvent's class lock, so events queued during the send are kept.
          synchronized (QueueSender.class) {
            jsonQueue = PersistenceStore.getInstance().loadQueue(context);
            // Index 0 is still the entry just sent, because trackEvent only appends at the end.
            array = dropFirstEntry(jsonQueue.getJSONArray("queue"));
            jsonQueue.put("queue", array);
            PersistenceStore.getInstance().saveQueue(context, jsonQueue);
          }
        }

      } catch (Throwable t) {
        Log.d(logTag, "Error processing queue.", t);
      }
    }
  }

  /**
   * Copies every entry except index 0 into a new array. An empty or one-entry input gives an empty
   * array.
   */
  private JSONArray dropFirstEntry(JSONArray array) throws JSONException {
    JSONArray result = new JSONArray();
    for (int i = 1; i < array.length(); i++) {
      result.put(array.getJSONObject(i));
    }
    return result;
  }

  private static void sendHit(String payload) throws IOException {
    // The system property gamecard.analytics.url points the hits at another collector.
    URL url = new URL(System.getProperty("gamecard.analytics.url", "https://www.google-analytics.com/collect"));
    HttpURLConnection urlConnection = null;
    OutputStream stream = null;
    try {
      urlConnection = (HttpURLConnection) url.openConnection();
      // Allows 30 seconds each for connecting and reading.
      urlConnection.setConnectTimeout(30000);
      urlConnection.setReadTimeout(30000);
      urlConnection.setRequestMethod("POST");
      // no gzip
      byte[] array = payload.getBytes("UTF-8");
      // The length is the UTF-8 byte count, which differs from the character count for non-ASCII
      // text.
      urlConnection.setRequestProperty("Content-Length", String.valueOf(array.length));
      urlConnection.setDoOutput(true);
      stream = urlConnection.getOutputStream();
      stream.write(array);
      int responseCode = urlConnection.getResponseCode();
      // A non-2xx status becomes an IOException, so run keeps the entry.
      if (responseCode < 200 || responseCode > 299) {
        throw new IOException("Response code: " + responseCode);
      }
    } finally {
      // Close and disconnect errors are swallowed so they cannot replace the request's own
      // outcome.
      if (stream != null) {
        try {
          stream.close();
        } catch (Throwable ignored) {
        }
      }
      if (urlConnection != null) {
        try {
          urlConnection.disconnect();
        } catch (Throwable ignored) {
        }
      }
    }
  }
}
