package nfc;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;

/**
 * Stand-in for an NFC tag held to the device and the NFC service that talks to it, which the
 * Robolectric host lacks: an NDEF tag of maxSize bytes, writable or read-only, that keeps the
 * message written to it (ndefRead gives it back). Like the service after connect(), the tag is
 * already connected to its NDEF technology, since the host's connect() does not reach the service.
 */
public final class NdefTagDevice {
    private NdefTagDevice() {
    }

    public static Tag create(boolean writable, int maxSize) {
        Bundle extras = new Bundle();
        extras.putInt("ndefmaxlength", maxSize);
        extras.putInt("ndefcardstate", writable ? 2 : 1);
        extras.putInt("ndeftype", 2);
        NdefMessage[] stored = new NdefMessage[1];
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isTagUpToDate":
                        case "isNdef":
                        case "isPresent":
                            return true;
                        case "ndefIsWritable":
                            return writable;
                        case "ndefWrite":
                            if (!writable || ((NdefMessage) args[1]).toByteArray().length > maxSize) {
                                return -1;
                            }
                            stored[0] = (NdefMessage) args[1];
                            return 0;
                        case "ndefRead":
                            return stored[0];
                        case "connect":
                        case "reconnect":
                            return 0;
                        default:
                            Class<?> type = method.getReturnType();
                            return type == int.class ? 0 : type == boolean.class ? false : null;
                    }
                });
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 1, 0, service);
        tag.setConnectedTechnology(TagTechnology.NDEF);
        return tag;
    }
}
