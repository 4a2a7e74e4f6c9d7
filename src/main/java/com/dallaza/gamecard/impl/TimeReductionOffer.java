package com.dallaza.gamecard.impl;

import android.text.format.DateUtils;

import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.offer.TimeReductionRewardOffer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class TimeReductionOffer extends BaseRewardOffer implements TimeReductionRewardOffer {

    private static final SimpleDateFormat hoursFormat = new SimpleDateFormat("HH:mm:ss");

    private static final SimpleDateFormat minutesFormat = new SimpleDateFormat("mm:ss");

    private static final SimpleDateFormat secondsFormat = new SimpleDateFormat("ss");

    static {
        // The remaining time is a duration from the epoch, so it is read in UTC whatever the
        // device's zone.
        for (SimpleDateFormat format : new SimpleDateFormat[]{hoursFormat, minutesFormat, secondsFormat}) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    TimeReductionOffer() {
    }

    TimeReductionOffer(String name) {
        super(name);
    }

    @Override
    public int getType() {
        return Reward.TYPE_TIME_REDUCTION;
    }

    @Override
    JSONObject toJson() {
        return super.toJson();
    }

    @Override
    void fromJson(JSONObject jsonObject) {
        super.fromJson(jsonObject);
    }

    @Override
    String resolveParameter(String parameterName) {
        // Only "remainingTime" is known, matched case-insensitively.
        if ("remainingTime".equalsIgnoreCase(parameterName)) {
            return formatRemainingTime();
        } else {
            return "INVALID_PARAMETER_NAME";
        }
    }

    /**
     * Picks the pattern that starts at the largest nonzero unit. For example, 2 hours 5 minutes
     * uses "HH:mm:ss", a day or more puts the day count before it, and anything under a minute
     * shows seconds only.
     */
    private String formatRemainingTime() {
        long remainingMillis = getRemainingMillis();
        Date date = new Date(remainingMillis);
        long days = remainingMillis / DateUtils.DAY_IN_MILLIS;
        remainingMillis -= (DateUtils.DAY_IN_MILLIS * days);
        long hours = remainingMillis / DateUtils.HOUR_IN_MILLIS;
        remainingMillis -= (DateUtils.HOUR_IN_MILLIS * hours);
        long minutes = remainingMillis / DateUtils.MINUTE_IN_MILLIS;

        if (days > 0) {
            // Whole days are counted, not read as a day of the month.
            return String.format(Locale.US, "%02d:", days) + hoursFormat.format(date);
        } else if (hours > 0) {
            return hoursFormat.format(date);
        } else if (minutes > 0) {
            return minutesFormat.format(date);
        } else {
            return secondsFormat.format(date);
        }
    }

    private long getRemainingMillis() {
        // Requires an expiration time, because a null one throws NullPointerException here. A past
        // expiration is clamped to 0.
        long diff = getExpirationTime().getTime() - System.currentTimeMillis();
        return diff >= 0 ? diff : 0;
    }

}
