/*
 * Stands in for the push service (GCM and FCM alike) and its push server. register issues a token
 * made from the sender id and the app's package (an empty sender id is refused as INVALID_SENDER);
 * unregister forgets it; send hands a data message to the app registered under a token.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.function.Consumer;

public final class PushService {
    private static String token;
    private static Consumer<Map<String, String>> app;

    /** The app's token for the sender id; the messages sent to it go to receiver. */
    public static String register(String senderId, String packageName, Consumer<Map<String, String>> receiver) throws IOException {
        if (senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(
                    (senderId + "/" + packageName).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        app = receiver;
        return token = hex.toString();
    }

    public static void unregister() {
        token = null;
        app = null;
    }

    /** The push server: hands the data to the app registered under the token; false when none is. */
    public static boolean send(String to, Map<String, String> data) {
        if (token == null || !token.equals(to)) {
            return false;
        }
        app.accept(data);
        return true;
    }
}
