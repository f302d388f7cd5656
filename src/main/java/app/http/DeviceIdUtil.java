/*
 * Derives a device identifier: getDeviceId gathers the IMEI, the Android ID, Build.SERIAL and a
 * UUID computed from Build fields, joins the non-empty ones with "|", and returns the SHA-1 of
 * that text as uppercase hex. Each source method catches its own exceptions, so a failing source
 * is left out rather than stopping the rest. If nothing is gathered or the hash comes back empty,
 * a random UUID without dashes is returned instead, and it differs on every call.
 */
package app.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanletec.watermark.App;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public class DeviceIdUtil {
    public static DeviceIdUtil instance = null;

    public static DeviceIdUtil getInstance() {
        if (instance == null) {
            instance = new DeviceIdUtil();
        }
        return instance;
    }

    /**
     * Masks each byte with 255 so negative values become 0 to 255, then pads single digits with a
     * leading zero and uppercases the result. For example, bytes -1 and 10 give "FF0A". A 20-byte
     * SHA-1 digest gives 40 characters, and an empty array gives "".
     */
    public final String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for(int i = 0; i < bytes.length; ++i) {
            String hex;
            if ((hex = Integer.toHexString(bytes[i] & 255)).length() == 1) {
                builder.append("0");
            }

            builder.append(hex);
        }

        String result = builder.toString().toUpperCase(Locale.CHINA);
        return result;
    }

    @SuppressLint("HardwareIds")
    public final String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The order is fixed as IMEI, Android ID, serial, then the Build UUID without dashes, and each
     * is skipped when null or empty. For example, an empty IMEI gives "androidId|serial|uuid".
     * When the UUID part is empty, the joined text ends with "|", which still feeds into the hash.
     */
    public String getDeviceId() {
        StringBuilder deviceId = new StringBuilder();
        String imei = getImei(App.accessor.getApp());
        String androidId = getAndroidId(App.accessor.getApp());
        String serial = getSerial();
        String buildUuid = getBuildUuid().replace("-", "");
        if (imei != null && imei.length() > 0) {
            deviceId.append(imei);
            deviceId.append("|");
        }
        if (androidId != null && androidId.length() > 0) {
            deviceId.append(androidId);
            deviceId.append("|");
        }
        if (serial != null && serial.length() > 0) {
            deviceId.append(serial);
            deviceId.append("|");
        }
        if (buildUuid != null && buildUuid.length() > 0) {
            deviceId.append(buildUuid);
        }
        if (deviceId.length() > 0) {
            try {
                String hash = bytesToHex(sha1(deviceId.toString()));
                if (hash != null && hash.length() > 0) {
                    return hash;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        UUID uuid = UUID.randomUUID();
        return uuid.toString().replace("-", "");
    }

    /**
     * The length of each Build field modulo 10 gives one digit, so a 7-character BOARD gives 7 and
     * a 12-character MODEL gives 2; the eight digits follow a fixed prefix. That string's hashCode
     * fills the UUID's high 64 bits and Build.SERIAL's hashCode fills the low 64, each
     * sign-extended from int, so the same build values always give the same UUID.
     */
    public final String getBuildUuid() {
        try {
            int boardDigit = Build.BOARD.length() % 10;
            int brandDigit = Build.BRAND.length() % 10;
            int deviceDigit = Build.DEVICE.length() % 10;
            int hardwareDigit = Build.HARDWARE.length() % 10;
            int idDigit = Build.ID.length() % 10;
            int modelDigit = Build.MODEL.length() % 10;
            int productDigit = Build.PRODUCT.length() % 10;
            int serialDigit = Build.SERIAL.length() % 10;
            String digits = "3883756" + boardDigit + brandDigit + deviceDigit + hardwareDigit + idDigit + modelDigit + productDigit + serialDigit;
            return new UUID(digits.hashCode(), Build.SERIAL.hashCode()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public final byte[] sha1(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            digest.update(key.getBytes("UTF-8"));
            return digest.digest();
        } catch (Exception e) {
            // On failure this returns an empty array. bytesToHex turns it into "", which leads
            // getDeviceId to its random fallback.
            return "".getBytes();
        }
    }

    /**
     * Any exception, such as a SecurityException when the phone-state permission is missing,
     * returns "". The platform call itself may return null, which getDeviceId also checks.
     */
    public final String getImei(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public final String getSerial() {
        try {
            return Build.SERIAL;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
