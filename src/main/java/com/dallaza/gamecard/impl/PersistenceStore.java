/*
 * Reads and writes the SDK's options, reward offers and queue, each kind in its own game card
 * file. Every save serializes to JSON and encrypts it with the client credentials. Loads decrypt,
 * and the options and offer loaders fall back to plain JSON text when decryption fails. The file
 * methods are synchronized on the single instance, so its reads and writes do not interleave. Load
 * errors are logged only when the file exists, so a missing file quietly yields defaults.
 */
package com.dallaza.gamecard.impl;

import android.content.Context;
import android.util.Log;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.Reward;
import com.dallaza.gamecard.RewardOffer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for persisting game options, reward offers and queue.
 */
public final class PersistenceStore {

    private static final String TAG = PersistenceStore.class.getSimpleName();

    /**
     * Lazily creates the single instance; the static lock makes concurrent first calls share one
     * object.
     */
    static synchronized PersistenceStore getInstance() {
        if (instance == null) {
            instance = new PersistenceStore();
        }

        return instance;
    }

    private PersistenceStore() {
        // Prevent direct access
    }

    synchronized void loadOptions(Context context) {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(GameCardUtils.getGameCardFile(context, ".options"));
            // The buffer is sized from available() and filled by one read call, so the code relies
            // on that read returning the whole file.
            byte[] encryptedPayload = new byte[fis.available()];
            fis.read(encryptedPayload);
            JSONObject jsonObject;

            try {
                jsonObject = GameCardUtils.decryptPayload(GameCardUtils.getClientCredentials(), encryptedPayload);
            } catch (Throwable t) {
                // Failed to decrypt; fall back to plain JSON.
                String jsonStr = new String(encryptedPayload, "UTF-8");
                // If plain parsing also fails, the outer catch handles it and fromJson is never
                // called, so the options keep their current values.
                jsonObject = new JSONObject(jsonStr);
            }

            ((GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions()).fromJson(jsonObject);
        } catch (Throwable t) {
            // A missing file is the normal first-run case and is not logged.
            if (GameCardUtils.getGameCardFile(context, ".options").exists())
                Log.e(TAG, "Error loading options.");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    synchronized void saveOptions(Context context) {
        FileOutputStream fos = null;

        try {
            // The file is opened only after toJson succeeds, because opening a FileOutputStream
            // truncates the existing file.
            JSONObject jsonObject = ((GameCardSdkImpl.CardOptions) GameCardSdk.getInstance().getOptions()).toJson();
            fos = new FileOutputStream(GameCardUtils.getGameCardFile(context, ".options"));
            fos.write(GameCardUtils.encryptPayload(GameCardUtils.getClientCredentials(), jsonObject));
        } catch (Throwable t) {
            Log.e(TAG, "Error saving options.", t);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    synchronized Map<String, RewardOffer> loadOffers(Context context, String fileName) {
        // A new map is always returned, so a missing or unreadable file yields an empty map rather
        // than null.
        Map<String, RewardOffer> localMap = new ConcurrentHashMap<String, RewardOffer>();
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(GameCardUtils.getGameCardFile(context, fileName));
            byte[] encryptedPayload = new byte[fis.available()];
            fis.read(encryptedPayload);

            JSONObject jsonObject;

            try {
                jsonObject = GameCardUtils.decryptPayload(GameCardUtils.getClientCredentials(), encryptedPayload);
            } catch (Throwable t) {
                // Failed to decrypt; fall back to plain JSON.
                String jsonStr = new String(encryptedPayload, "UTF-8");
                jsonObject = new JSONObject(jsonStr);
            }

            // getJSONArray throws if the key is absent, sending control to the catch with an empty
            // map.
            JSONArray offersJsonArray = jsonObject.getJSONArray("offers");

            for (int i = 0; i < offersJsonArray.length(); i++) {
                JSONObject offerJsonObject = offersJsonArray.getJSONObject(i);
                BaseRewardOffer rewardOffer = parseOffer(offerJsonObject);
                // Offers are keyed by getKey(), so a later offer with the same key replaces an
                // earlier one. A failure partway through stops the loop, and offers read before it
                // stay in the map.
                localMap.put(rewardOffer.getKey(), rewardOffer);
            }
        } catch (Throwable t) {
            if (GameCardUtils.getGameCardFile(context, fileName).exists())
                Log.e(TAG, "Error loading scheduled reward offers.");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ignore) {
                }
            }
        }

        return localMap;
    }

    synchronized void saveOffers(Context context, String fileName, Map<String, RewardOffer> map) {
        FileOutputStream fos = null;

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray offersJsonArray = new JSONArray();

            // Expired offers are skipped, so each save also prunes them from the file.
            for (String key : map.keySet()) {
                BaseRewardOffer rewardOffer = (BaseRewardOffer) map.get(key);

                if (!rewardOffer.isExpired()) {
                    offersJsonArray.put(rewardOffer.toJson());
                }
            }

            jsonObject.put("offers", offersJsonArray);
            fos = new FileOutputStream(GameCardUtils.getGameCardFile(context, fileName));
            fos.write(GameCardUtils.encryptPayload(GameCardUtils.getClientCredentials(), jsonObject));
        } catch (Throwable t) {
            Log.e(TAG, "Error saving scheduled reward offers.", t);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /**
     * Chooses the concrete offer class from the integer type field, then lets that class read its
     * own fields. An unknown type returns null, and any JSON error is rethrown unchecked.
     */
    static BaseRewardOffer parseOffer(JSONObject jsonObject) {
        try {
            BaseRewardOffer baseRewardOffer;
            int type = jsonObject.getInt("type");

            switch (type) {
                case Reward.TYPE_OPTIN:
                    baseRewardOffer = new OptInRewardOfferImpl();
                    break;
                case Reward.TYPE_DAILY:
                    baseRewardOffer = new DailyRewardOfferImpl();
                    break;
                case Reward.TYPE_TURN_REMINDER:
                    baseRewardOffer = new TurnReminderOffer();
                    break;
                case Reward.TYPE_TIME_REDUCTION:
                    baseRewardOffer = new TimeReductionOffer();
                    break;
                case Reward.TYPE_RESOURCE:
                    baseRewardOffer = new ResourceRewardOfferImpl();
                    break;
                default:
                    return null;
            }

            baseRewardOffer.fromJson(jsonObject);
            return baseRewardOffer;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    synchronized JSONObject loadQueue(Context context) {
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(GameCardUtils.getGameCardFile(context, ".queue"));
            byte[] encryptedPayload = new byte[fis.available()];
            fis.read(encryptedPayload);
            // Unlike options and offers, the queue has no plain-JSON fallback; a file that fails
            // to decrypt yields an empty object.
            return GameCardUtils.decryptPayload(GameCardUtils.getClientCredentials(), encryptedPayload);
        } catch (Throwable t) {
            if (GameCardUtils.getGameCardFile(context, ".queue").exists())
                Log.e(TAG, "Error loading queue.");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable ignore) {
                }
            }
        }

        // Reached after any failure, including a missing file, so callers never receive null.
        return new JSONObject();
    }

    synchronized void saveQueue(Context context, JSONObject jsonObject) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(GameCardUtils.getGameCardFile(context, ".queue"));
            fos.write(GameCardUtils.encryptPayload(GameCardUtils.getClientCredentials(), jsonObject));
        } catch (Throwable t) {
            Log.e(TAG, "Error saving queue.", t);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static PersistenceStore instance;
}
