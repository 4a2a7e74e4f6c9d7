package com.dallaza.gamecard.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.dallaza.gamecard.GameCardSdk;

/**
 * BroadcastReceiver that gets game card related intents and do some required actions.
 */
public final class BroadcastReceiver extends android.content.BroadcastReceiver {
  private static final String logTag = BroadcastReceiver.class.getSimpleName();
  /**
   * Evaluates to com.dallaza.gamecard.GameCardSdk.ALARM; alarms must carry exactly this action
   * to be handled.
   */
  public static final String ALARM_ACTION =
      GameCardSdk.class.getCanonicalName() + ".ALARM";
  /**
   * Evaluates to com.dallaza.gamecard.GameCardSdk.WATCHDOG. scheduleWatchdog aims it at this
   * receiver.
   */
  public static final String WATCHDOG_ACTION =
      GameCardSdk.class.getCanonicalName() + ".WATCHDOG";

  /**
   * Identifies whether the received intent is one the SDK handles and does the required actions.
   *
   * @param context the receiver's context
   * @param intent the received intent
   */
  @Override
  public void onReceive(final Context context, Intent intent) {

    Log.d(logTag, "Intent received: " + intent);

    // init runs before any dispatch. If it throws, the intent is logged and dropped, so no branch
    // below runs.
    GameCardSdkImpl sdk = (GameCardSdkImpl) GameCardSdk.getInstance();
    try {
      sdk.init(context);
    } catch (Throwable e) {
      Log.e(logTag, "GameCard SDK is not initialized.", e);
      return;
    }

    // Every handled intent must carry an action; a null action throws here.
    if (intent.getAction().equals(ALARM_ACTION)) {
      // The offer key travels in the data URI's scheme-specific part: for "x:abc" it is "abc". The
      // alarm intent must have data.
      sdk.addPendingOffer(context, intent.getData().getSchemeSpecificPart());

    } else if (intent.getAction().equals(GameCardSdk.ACTION_STATUS_REQUEST)) {
      if (GameCardUtils.isAppInForeground(context)) {
        sdk.sendAction(context, GameCardSdk.ACTION_STATUS_RESPONSE);
      }

    } else if (intent.getAction().equals(GameCardSdk.ACTION_STATUS_RESPONSE)) {
      statusResponded = true;

    } else if (intent.getAction().equals(WATCHDOG_ACTION)) {
      // if offers are pending
      if (sdk.hasPendingOffers(context)) {
        // if this app is not in front
        if (!GameCardUtils.isAppInForeground(context)) {
          // show next offer
          sdk.showNextPendingOffer(context);
        } else if (GameCardUtils.isSupported(context)) {
          // try again
          scheduleWatchdog(context);
        }
      }

    } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
      // Reset before the request goes out, so a response from an earlier round cannot suppress
      // this one.
      statusResponded = false;
      sdk.sendAction(context, GameCardSdk.ACTION_STATUS_REQUEST);

      // Gives receivers 300 ms to answer the status request. The next pending offer is shown only
      // if none answered and this app is not in front.
      new Handler().postDelayed(
          new Runnable() {
            @Override
            public void run() {
              if (sdk.hasPendingOffers(context)) {
                if (!GameCardUtils.isAppInForeground(context) && !statusResponded) {
                  sdk.showNextPendingOffer(context);
                }
              }
            }
          }, 300
      );
    } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
      sdk.init(context);
      // AlarmManager alarms do not survive a reboot, so scheduled offers are set again here.
      sdk.rescheduleOffers(context);
      sdk.sendEvent(context, GameCardSdk.EVENT_BOOT_COMPLETED, null);
    } else if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
        || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
      GameCardAlarms.rescheduleAll(context, sdk.getScheduledRewardOffers(context));
      if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
        sdk.sendEvent(context, GameCardSdk.EVENT_TIME_CHANGED, null);
      } else {
        sdk.sendEvent(context, GameCardSdk.EVENT_TIME_ZONE_CHANGED, null);
      }
    }
  }

  /**
   * Same action, component, request code 0 and flags 0 yield the same PendingIntent. Scheduling
   * again replaces the previous watchdog alarm rather than adding one.
   */
  private void scheduleWatchdog(Context context) {
    PendingIntent pi = PendingIntent.getBroadcast(
          context,
          0,
          new Intent(WATCHDOG_ACTION, null, context, BroadcastReceiver.class),
          0);
    AlarmManager am =
        (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // AlarmManager.Set() is not exact since KITKAT
      am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000L, pi);
    } else {
      am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000L, pi);
    }
  }

  // flag to watch incoming game card status responses
  static boolean statusResponded = false;
}
