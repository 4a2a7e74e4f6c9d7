/*
 * Sets up a GameCardSdkImpl for Robolectric tests in the state a passed licence check would leave
 * it, then reads back what the SDK did through Robolectric shadows. initBehindLicenceCheck first
 * clears the static singleton and counters, then writes the host's manifest meta-data and launcher
 * activity. It then fills the new instance's private fields by reflection and runs the post-check
 * steps in init's order. The query helpers only read the shadow application's recorded broadcasts
 * and the shadow AlarmManager, so they see everything sent during the current test, oldest first.
 */
package com.dallaza.gamecard.impl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;


import com.dallaza.gamecard.GameCardSdk;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Starts tests behind the licence check. verifyClient refuses every key here, so this puts the SDK
 * in the state init leaves after a passed check: GameCardSdkImpl's private fields by reflection,
 * then the same steps init takes after the check. Main code has no way past the check.
 */
public final class SdkTestSupport {

    /**
     * CLIENT_ID and API_KEY go into the manifest meta-data, the SDK's fields and its shared
     * preferences, so all three agree.
     */
    public static final String CLIENT_ID = "test-client";
    public static final String API_KEY = "test-key";
    public static final String TRACKING_ID = "UA-TEST-1";

    private SdkTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh SDK instance, set up as init leaves it; stored files of the same test are read back. */
    public static GameCardSdkImpl initBehindLicenceCheck() throws Exception {
        Application app = app();
        // Clearing the static instance makes getInstance below build a new object instead of
        // returning one left by an earlier setup.
        setField(GameCardSdk.class, null, "instance", null);
        // Static count, reset so it does not carry over from an earlier setup.
        setField(GameCardSdkImpl.class, null, "resumedActivities", 0);
        // Static flag on the receiver, reset for the same reason.
        BroadcastReceiver.statusResponded = false;
        putCredentialsMetaData(app);
        registerGameLauncher(app);

        GameCardSdkImpl sdk = (GameCardSdkImpl) GameCardSdk.getInstance();
        // What init sets before the check, and what verifyClient takes from a valid payload.
        setField(GameCardSdkImpl.class, sdk, "clientId", CLIENT_ID);
        setField(GameCardSdkImpl.class, sdk, "apiKey", API_KEY);
        // Lets the SDK receive the lifecycle callbacks of the card activities the tests open, as
        // init does before the check.
        app.registerActivityLifecycleCallbacks(sdk);
        setField(GameCardSdkImpl.class, sdk, "trackingId", TRACKING_ID);
        setField(GameCardSdkImpl.class, sdk, "adMobKey", "test-ad-unit");
        setField(GameCardSdkImpl.class, sdk, "token", 1);

        // The rest of init, after the check.
        Method checkLibraries = GameCardSdkImpl.class.getDeclaredMethod("checkLibraries");
        // checkLibraries is private, so it is made accessible and called reflectively.
        checkLibraries.setAccessible(true);
        checkLibraries.invoke(sdk);
        // CardOptions is an inner class, so it is created through sdk; it is stored before the
        // PersistenceStore load and save calls below, matching init's order.
        setField(GameCardSdkImpl.class, sdk, "options", sdk.new CardOptions(app));
        PersistenceStore.getInstance().loadOptions(app);
        // commit writes synchronously, so the preferences are in place before the alarm is
        // scheduled and the options are saved.
        app.getSharedPreferences("GameCardSDK", Context.MODE_PRIVATE).edit()
                .putString("gameCardApiKey", API_KEY)
                .putString("gameCardClientId", CLIENT_ID)
                .commit();
        GameCardAlarms.scheduleOptInOffer(app);
        PersistenceStore.getInstance().saveOptions(app);
        // Both offer lists are read from files under these names, so offers stored earlier in the
        // same test are read back.
        setField(GameCardSdkImpl.class, sdk, "dailyOffers", PersistenceStore.getInstance().loadOffers(app, ".daily-offers"));
        setField(GameCardSdkImpl.class, sdk, "eventOffers", PersistenceStore.getInstance().loadOffers(app, ".event-offers"));
        return sdk;
    }

    /** The host's part: the game's manifest meta-data, as the receiver's init(context) reads it. */
    public static void putCredentialsMetaData(Application app) {
        // The whole metaData Bundle of the application info is replaced, so only these two keys
        // are present.
        Bundle metaData = new Bundle();
        metaData.putString("gameCardClientId", CLIENT_ID);
        metaData.putString("gameCardApiKey", API_KEY);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** The game's launcher activity, which PlayNow starts. */
    public static ComponentName gameLauncher() {
        // The class name is the package name plus ".GameActivity"; for example, package
        // "com.example" gives "com.example.GameActivity".
        return new ComponentName(app().getPackageName(), app().getPackageName() + ".GameActivity");
    }

    /** The host's part: the game's launcher activity is registered with the package manager. */
    private static void registerGameLauncher(Application app) throws Exception {
        ComponentName game = gameLauncher();
        // A MAIN action plus LAUNCHER category filter, so a launcher query for this package
        // resolves to the game activity; addActivityIfNotPresent keeps a repeated setup from
        // adding it twice.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
    }

    /**
     * getOptions returns the public Options type; the cast fails with ClassCastException if the
     * instance is not CardOptions.
     */
    public static GameCardSdkImpl.CardOptions options() {
        return (GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions();
    }

    /**
     * target is null for static fields; getDeclaredField finds only fields declared on type
     * itself, which is why the singleton field is looked up on GameCardSdk rather than on
     * GameCardSdkImpl.
     */
    public static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock forward.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names of the events sent so far (GameCardEvent broadcasts), oldest first. */
    public static List<String> events() {
        // An event broadcast without the event extra adds a null name to the list.
        List<String> names = new ArrayList<>();
        for (Intent intent : eventIntents()) {
            names.add(intent.getStringExtra(GameCardSdk.EXTRA_EVENT));
        }
        return names;
    }

    public static List<Intent> eventIntents() {
        return broadcasts(GameCardSdk.ACTION_GAME_CARD_EVENT);
    }

    public static Intent lastEvent(String name) {
        // Returns the latest matching event broadcast, or null if none was sent.
        Intent last = null;
        for (Intent intent : eventIntents()) {
            if (name.equals(intent.getStringExtra(GameCardSdk.EXTRA_EVENT))) {
                last = intent;
            }
        }
        return last;
    }

    public static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Keeps only broadcasts whose action equals the given one exactly; an intent with no
        // action never matches.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    public static List<ScheduledAlarm> alarms() {
        // Every alarm currently set on the shadow AlarmManager, in whatever order the shadow
        // returns them.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The alarm armed for an offer's data URI, such as "gamecard:bonus.1", or null. */
    public static ScheduledAlarm alarmFor(String uri) {
        for (ScheduledAlarm alarm : alarms()) {
            // Alarms whose saved intent has no data URI are skipped, and the first alarm whose URI
            // string matches is returned.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getData() != null && uri.equals(intent.getData().toString())) {
                return alarm;
            }
        }
        return null;
    }
}
