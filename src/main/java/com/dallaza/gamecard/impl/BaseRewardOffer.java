/*
 * Holds the state every reward offer shares (name, scheduled and expiration times, daily and
 * reminder flags, reminder count, layout prefix) and converts it to and from a JSONObject.
 * Subclasses supply getType and resolveParameter. The type feeds both the JSON form and the key
 * from keyFor, which GameCardAlarms puts in each alarm's URI. Copies are made by writing the offer
 * to JSON and parsing it back through PersistenceStore.parseOffer.
 */
package com.dallaza.gamecard.impl;

import android.util.Log;

import com.dallaza.gamecard.RewardOffer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRewardOffer implements RewardOffer, Cloneable {

    private static final String TAG = BaseRewardOffer.class.getName();

    private String name;

    private Date expirationTime;

    private Date scheduledTime;

    private boolean daily;

    private String layoutNamePrefix;

    private int reminderCount;

    private boolean reminder;

    /**
     * OfferTextFormatter treats a return of INVALID_PARAMETER_NAME as "not handled here".
     */
    abstract String resolveParameter(String parameterName);

    protected BaseRewardOffer() {
    }

    protected BaseRewardOffer(String name) {
        this.name = name;
    }

    @Override
    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    @Override
    public Date getExpirationTime() {
        return expirationTime;
    }

    @Override
    public boolean isExpired() {
        // A null expiration time means the offer never expires; otherwise it counts as expired
        // once the current time is strictly past it.
        return expirationTime != null && expirationTime.getTime() < System.currentTimeMillis();
    }

    void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    @Override
    public Date getScheduledTime() {
        return scheduledTime;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * A null name falls back to the prefix default, so name spin with type 3 gives spin.3, and no
     * name with type 3 gives default.3.
     */
    static String keyFor(String name, int type) {
        return name == null ? "default." + type : name + "." + type;
    }

    String getKey() {
        return keyFor(name, getType());
    }

    public void setDaily(boolean daily) {
        this.daily = daily;
    }

    public boolean isDaily() {
        // A reminder is never reported as daily, whatever the stored flag says; toJson still
        // writes the raw flag, so the setting survives a round trip.
        return reminder ? false : daily;
    }

    @Override
    public void setLayoutNamePrefix(String layoutNamePrefix) {
        this.layoutNamePrefix = layoutNamePrefix;
    }

    String getLayoutNamePrefix() {
        return layoutNamePrefix;
    }

    public void setReminderCount(int reminderCount) {
        this.reminderCount = reminderCount;
    }

    public int getReminderCount() {
        return reminderCount;
    }

    public void setReminder(boolean reminder) {
        this.reminder = reminder;
    }

    public boolean isReminder() {
        return reminder;
    }

    JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            if (name != null) jsonObject.put("name", name);
            jsonObject.put("type", getType());
            jsonObject.put("isDaily", daily);
            // Times are stored as epoch milliseconds, and fromJson reads 0 as absent, so a Date of
            // exactly the epoch comes back as null.
            if (scheduledTime != null) jsonObject.put("when", scheduledTime.getTime());
            if (expirationTime != null) jsonObject.put("expirationTime", expirationTime.getTime());
            if (layoutNamePrefix != null) jsonObject.put("layoutNamePrefix", layoutNamePrefix);
            jsonObject.put("reminderCount", reminderCount);
            jsonObject.put("reminder", reminder);
            return jsonObject;
        } catch (JSONException e) {
            // sneakyThrow is declared to return RuntimeException only so the call can follow throw
            // and satisfy the compiler; it rethrows the original JSONException unchanged.
            throw sneakyThrow(e);
        }
    }

    /**
     * Absent optional keys leave name, scheduledTime and expirationTime as they were, while
     * layoutNamePrefix, reminderCount and reminder are reset to null, 0 and false.
     */
    void fromJson(JSONObject jsonObject) {
        try {
            if (jsonObject.has("name")) name = jsonObject.getString("name");
            // isDaily is the only required key: getBoolean throws when it is missing, and that
            // exception escapes unchecked.
            daily = jsonObject.getBoolean("isDaily");
            long scheduledTimeMillis = jsonObject.optLong("when", 0);
            if (scheduledTimeMillis != 0) scheduledTime = new Date(scheduledTimeMillis);
            long expirationTimeMillis = jsonObject.optLong("expirationTime", 0);
            if (expirationTimeMillis != 0) expirationTime = new Date(expirationTimeMillis);
            layoutNamePrefix = jsonObject.optString("layoutNamePrefix", null);
            reminderCount = jsonObject.optInt("reminderCount", 0);
            reminder = jsonObject.optBoolean("reminder", false);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("Contract")
    @Override
    protected Object clone() throws CloneNotSupportedException {
        try {
            BaseRewardOffer object = (BaseRewardOffer) super.clone();
            try {
                // The copy returned is the one rebuilt from toJson; if that throws anything, the
                // error is logged and null is returned instead.
                object = PersistenceStore.parseOffer(toJson());
            } catch (Throwable e) {
                Log.d(TAG, "Error cloning reward offer.", e);
                object = null;
            }
            return object;
        } catch (CloneNotSupportedException e) {
            // Can't happen, the class implements Cloneable
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
