/*
 * Stands in for the SafetyNet service of Google Play services (attestation and Verify Apps), as on
 * a device that Google cannot vouch for: attest gives an unsigned JWS whose payload states the
 * nonce and the package and no integrity match; an empty API key is refused.
 */
package standin;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class SafetyNetService {
    private static boolean verifyAppsEnabled;

    public static String attest(Context context, String apiKey, byte[] nonce) throws JSONException {
        if (apiKey.isEmpty()) {
            throw new IllegalArgumentException("API key refused");
        }
        JSONObject payload = new JSONObject().put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                .put("timestampMs", System.currentTimeMillis()).put("apkPackageName", context.getPackageName())
                .put("ctsProfileMatch", false).put("basicIntegrity", false);
        return part("{\"alg\":\"none\"}") + "." + part(payload.toString()) + ".";
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static boolean isVerifyAppsEnabled() {
        return verifyAppsEnabled;
    }

    /** Turns Verify Apps on; gives whether it is on. */
    public static boolean enableVerifyApps() {
        verifyAppsEnabled = true;
        return true;
    }

    /** The harmful apps found on the device: package name, SHA-256 and category of each; none here. */
    public static String[][] listHarmfulApps() {
        return new String[0][];
    }
}
