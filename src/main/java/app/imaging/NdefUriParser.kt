/*
 * Turns the payload of an NDEF URI record into a URI string. The first payload byte is a code that
 * selects a prefix from URI_PREFIXES. The remaining bytes are appended to that prefix, decoded as
 * UTF-8 and normalised through Uri.parse. The text is returned in an NdefParseResult with code
 * 102. The object holds no state besides the constant table.
 */
package app.imaging

import android.net.Uri
import android.nfc.NdefRecord
import com.solvavo.android.KonyApplication
import java.nio.charset.Charset

object NdefUriParser {
    /**
     * Keys are the record's leading code byte and values are the text put in front of the rest of
     * the payload; 0x00 maps to "", so the payload's remaining bytes are used unchanged.
     */
    private val URI_PREFIXES: Map<Byte, String> = mapOf(
        0x00.toByte() to "",
        0x01.toByte() to "http://www.",
        0x02.toByte() to "https://www.",
        0x03.toByte() to "http://",
        0x04.toByte() to "https://",
        0x05.toByte() to "tel:",
        0x06.toByte() to "mailto:",
        0x07.toByte() to "ftp://anonymous:anonymous@",
        0x08.toByte() to "ftp://ftp.",
        0x09.toByte() to "ftps://",
        0x0A.toByte() to "sftp://",
        0x0B.toByte() to "smb://",
        0x0C.toByte() to "nfs://",
        0x0D.toByte() to "ftp://",
        0x0E.toByte() to "dav://",
        0x0F.toByte() to "news:",
        0x10.toByte() to "telnet://",
        0x11.toByte() to "imap:",
        0x12.toByte() to "rtsp://",
        0x13.toByte() to "urn:",
        0x14.toByte() to "pop:",
        0x15.toByte() to "sip:",
        0x16.toByte() to "sips:",
        0x17.toByte() to "tftp:",
        0x18.toByte() to "btspp://",
        0x19.toByte() to "btl2cap://",
        0x1A.toByte() to "btgoep://",
        0x1B.toByte() to "tcpobex://",
        0x1C.toByte() to "irdaobex://",
        0x1D.toByte() to "file://",
        0x1E.toByte() to "urn:epc:id:",
        0x1F.toByte() to "urn:epc:tag:",
        0x20.toByte() to "urn:epc:pat:",
        0x21.toByte() to "urn:epc:raw:",
        0x22.toByte() to "urn:epc:",
        0x23.toByte() to "urn:nfc:"
    )

    @JvmStatic
    fun parseUri(ndefRecord: NdefRecord): NdefParseResult {
        KonyApplication.getKonyLoggerInstance().log(1, "URIParser", "NFC Parsing URI data ENTER")
        // An empty payload throws at payload[0]. A code byte missing from the map leaves prefix
        // and fullUri null, and the result's data null.
        var prefix: String? = null
        val payload = ndefRecord.payload
        var fullUri: ByteArray? = null
        URI_PREFIXES[payload[0]]?.also {
            prefix = it
        }
        prefix?.let {
            val prefixBytes = prefix?.toByteArray()
            // Drops the code byte; a payload of only the code byte yields an empty array, so the
            // URI is just the prefix.
            val rest = payload.copyOfRange(1, payload.size)
            fullUri = prefixBytes?.plus(rest)
        }
        val fullUriString = fullUri?.toString(Charset.forName("UTF-8"))
        val uri = fullUriString?.let { Uri.parse(it) }
        KonyApplication.getKonyLoggerInstance().log(1, "URIParser", "NFC Parsing URI data ENTER")
        // The data is the parsed URI's string form, or null when the code byte had no prefix.
        return NdefParseResult(102, uri?.toString())
    }
}
