/*
 * Shared static helpers for the SDK that find private files and layout resources, check RSA
 * signatures, encrypt and decrypt JSON payloads, apply drawables and play sounds. Encryption runs
 * from encryptPayload through deriveKeyAndIv, createAesCipher and encryptBytes. decryptPayload
 * mirrors that path with decryptBytes. Both sides must use the same pin, because the key and IV
 * come from the pin plus publicKeyDer. Several helpers cast GameCardSdk.getInstance() to
 * GameCardSdkImpl, so the SDK must already hold that implementation. Every failure is rethrown
 * unchanged through sneakyThrow rather than wrapped.
 */
package com.dallaza.gamecard.impl;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Base64;

import com.dallaza.gamecard.GameCardSdk;
import com.dallaza.gamecard.RewardOffer;
import com.dallaza.gamecard.impl.activity.DynamicDrawableApplier;

import java.io.File;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class GameCardUtils {

    private final static String logTag = GameCardUtils.class.getSimpleName();
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * Returns the ".gamecard" folder under the app's internal files directory and creates it when
     * it is missing, so callers can open files in it without checking first.
     */
    private static File getGameCardDir(Context context) {
        File dir = new File(context.getFilesDir(), ".gamecard");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Only builds the path inside that folder; the file itself is not created here.
     */
    static File getGameCardFile(Context context, String fileName) {
        return new File(getGameCardDir(context), fileName);
    }

    /**
     * The context is not used; the answer comes from the SDK singleton, which must be a
     * GameCardSdkImpl or the cast throws.
     */
    public static boolean isAppInForeground(Context context) {
        return ((GameCardSdkImpl) GameCardSdk.getInstance()).isAppInForeground();
    }

    public static boolean isSupported(Context context) {
        return true;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app's own
     * package, and callers treat 0 as "not found".
     */
    public static int getResourceId(Context context, String resourceName, String resType) {
        return context.getResources().getIdentifier(resourceName, resType, context.getPackageName());
    }

    /**
     * Tries the offer's prefixed layout first and falls back to the plain name. For example,
     * prefix "p" and name "x" looks up "p_x" and then "x". A result of 0 means neither exists.
     * offer must be a BaseRewardOffer.
     */
    public static int getLayoutId(Context context, String layoutName, RewardOffer offer) {
        BaseRewardOffer baseOffer = (BaseRewardOffer) offer;
        int layoutId = 0;

        if (baseOffer.getLayoutNamePrefix() != null) {
            layoutId = getResourceId(context, baseOffer.getLayoutNamePrefix() + "_" + layoutName, "layout");
        }

        if (layoutId == 0) {
            layoutId = getResourceId(context, layoutName, "layout");
        }

        return layoutId;
    }

    private static Cipher createAesCipher(byte[] key, byte[] iv, int mode) {
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            // Both directions use the same CBC with PKCS5 padding transformation from the "BC"
            // provider, so ciphertext from encryptPayload can be read back by decryptPayload.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            cipher.init(mode, secretKeySpec, ivParameterSpec);
            return cipher;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Rebuilds the RSA key from publicKeyDer on every call and checks a Base64 SHA-256-with-RSA
     * signature over data; a malformed key or signature throws instead of returning false.
     */
    public static boolean verifySignature(byte[] data, String signature) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyDer));
            Signature instance = Signature.getInstance("SHA256WithRSA", "BC");
            instance.initVerify(publicKey);
            instance.update(data);
            return instance.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static byte[] encryptBytes(Cipher cipher, byte[] input) {
        try {
            // getOutputSize gives an upper bound that includes the padding block. The real length
            // is summed from update and doFinal, and the array is trimmed to it. For example, 20
            // plaintext bytes give 32 ciphertext bytes.
            byte[] buf = new byte[cipher.getOutputSize(input.length)];
            int outputSize = cipher.update(input, 0, input.length, buf, 0);
            outputSize += cipher.doFinal(buf, outputSize);
            byte[] result = new byte[outputSize];
            System.arraycopy(buf, 0, result, 0, outputSize);
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String getClientCredentials() {
        GameCardSdkImpl sdk = (GameCardSdkImpl) GameCardSdk.getInstance();
        // The two values are joined with a colon, as clientId:apiKey.
        return sdk.getClientId() + ":" + sdk.getApiKey();
    }

    public static byte[] encryptPayload(String pin, JSONObject payload) {
        try {
            byte[] payloadBytes = payload.toString().getBytes("UTF-8");
            // nextFloat lies in [0,1), so the product rounds to 0..127 and the floor of 2 gives
            // 2..127, which fits the one header byte. For example, 0.004 gives 0.508, which rounds
            // to 1 and is raised to 2.
            int rounds = Math.max((int) Math.round(new SecureRandom().nextFloat() * 127.0), 2);
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            deriveKeyAndIv(pin, rounds, key, iv);

            byte[] encryptedPayload = encryptBytes(createAesCipher(key, iv, Cipher.ENCRYPT_MODE), payloadBytes);

            // The first byte carries the number of hashing rounds used to derive the key
            byte[] encryptedPayloadWithRounds = new byte[encryptedPayload.length + 1];
            System.arraycopy(encryptedPayload, 0, encryptedPayloadWithRounds, 1, encryptedPayload.length);
            encryptedPayloadWithRounds[0] = (byte) rounds;

            return encryptedPayloadWithRounds;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static byte[] decryptBytes(Cipher cipher, byte[] input) {
        try {
            // Twice the ciphertext length is ample, because CBC decryption never outputs more
            // bytes than it reads. doFinal strips the padding and throws if it is malformed, as
            // happens with a wrong pin.
            byte[] buf = new byte[input.length * 2];
            int outputSize = cipher.update(input, 0, input.length, buf, 0);
            outputSize += cipher.doFinal(buf, outputSize);
            byte[] result = new byte[outputSize];
            System.arraycopy(buf, 0, result, 0, outputSize);
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static JSONObject decryptPayload(String pin, String base64) {
        return decryptPayload(pin, Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * Expects the layout built by encryptPayload, with byte 0 as the round count and the rest as
     * ciphertext; the same pin must be given or decryption fails.
     */
    public static JSONObject decryptPayload(String pin, byte[] payloadWithRounds) {
        try {
            int rounds = payloadWithRounds[0];
            byte[] key = new byte[16];
            byte[] iv = new byte[16];
            deriveKeyAndIv(pin, rounds, key, iv);
            Cipher cipher = createAesCipher(key, iv, Cipher.DECRYPT_MODE);

            byte[] encryptedPayload = new byte[payloadWithRounds.length - 1];
            System.arraycopy(payloadWithRounds, 1, encryptedPayload, 0, encryptedPayload.length);

            byte[] payload = decryptBytes(cipher, encryptedPayload);

            return new JSONObject(new String(payload, "UTF-8"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static byte[] md5(byte[] input) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5", "BC");
            instance.update(input);
            return instance.digest();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Derives the AES key and IV by repeatedly hashing the pin followed by the public key bytes
    private static int deriveKeyAndIv(String pin, int left, byte[] key, byte[] iv) {
        try {
            byte[] pinBuffer = pin.getBytes("UTF-8");

            byte[] input = new byte[pinBuffer.length + publicKeyDer.length];
            System.arraycopy(pinBuffer, 0, input, 0, pinBuffer.length);
            System.arraycopy(publicKeyDer, 0, input, pinBuffer.length, publicKeyDer.length);

            // The key and the IV start from the same digest and differ only in how many extra
            // hashes each one receives.
            byte[] keyBytes = md5(input);
            byte[] iVectorBytes = md5(input);

            // The key is hashed left times and the IV left/2 times, rounded down. For example,
            // left 5 gives 5 extra hashes for the key and 2 for the IV.
            for (int i = 0; i < left; ++i) {
                keyBytes = md5(keyBytes);
                if (i < left >> 1) {
                    iVectorBytes = md5(iVectorBytes);
                }
            }

            // The returned value is always equal to left; the callers shown ignore it.
            int result = left;
            // MD5 yields 16 bytes, so both destination buffers must be exactly 16 bytes long or
            // this throws.
            if ((key.length != keyBytes.length) || (iv.length != iVectorBytes.length)) {
                throw new IllegalArgumentException("Invalid destination buffer size.");
            }
            System.arraycopy(keyBytes, 0, key, 0, keyBytes.length);
            System.arraycopy(iVectorBytes, 0, iv, 0, iVectorBytes.length);
            return result;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Applies each entry in array order, so a later applier for the same view runs after an
     * earlier one.
     */
    public static void applyDynamicDrawables(Activity activity, DynamicDrawableApplier[] appliers) {
        for (DynamicDrawableApplier applier : appliers) {
            applier.applyTo(activity);
        }
    }

    /**
     * The options may return null, in which case no sound plays. Otherwise the player is reset and
     * released once playback completes, so each call owns its own short-lived player.
     */
    public static void playSound(String soundResourceName) {
        MediaPlayer mp = ((GameCardSdkImpl.CardOptions)GameCardSdk.getInstance().getOptions()).createSoundPlayer(soundResourceName);
        if (mp != null) {
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.release();
                }
            });
        }
    }

    /**
     * The cast to the type variable is unchecked, so any Throwable, checked or not, leaves as is.
     * Callers write "throw sneakyThrow(t)" only so the compiler sees that branch end, because this
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // X.509 DER-encoded RSA public key used for signature checks and in the key derivation
    private static final byte[] publicKeyDer = new byte[] {
            0x00 /* PUBLIC_KEY_DER_PLACEHOLDER */
    };
}
