/*
 * Stands in for the Google Pay payment service. It answers unpaid ("cannot pay"): no payment can be
 * made; only test code sets canPay.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class PaymentService {
    static boolean canPay;

    public static boolean isReadyToPay(String request) {
        return canPay;
    }

    /** The payment data for the request, with a token made from it; refused with "cannot pay". */
    public static String loadPaymentData(String request) throws NoSuchAlgorithmException {
        if (!canPay) {
            throw new IllegalStateException("cannot pay");
        }
        StringBuilder token = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(request.getBytes(StandardCharsets.UTF_8))) {
            token.append(String.format("%02x", b));
        }
        return "{\"request\":" + request + ",\"token\":\"" + token + "\"}";
    }
}
