package app.imaging

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef

object NdefWriter {

    @JvmStatic
    @Throws(NdefSizeExceededException::class, NdefNotWritableException::class, Exception::class)
    fun writeMessage(
        ndefMessage: NdefMessage,
        tag: Tag
    ) {
        // The serialized size is compared with the tag's capacity, so an oversized message throws
        // before any write is attempted.
        val size = ndefMessage.toByteArray().size
        // Get an instance of Ndef for the tag.
        Ndef.get(tag)?.run {
            // Must connect before writeNdefMessage; closed again on every path, refusals included.
            connect()
            try {
                when {
                    !this.isWritable -> throw NdefNotWritableException()
                    // Check if there's enough space on the tag.
                    size > maxSize -> {
                        throw NdefSizeExceededException(maxSize)
                    }
                }
                writeNdefMessage(ndefMessage)
            } finally {
                close()
            }
        } ?: throw Exception("Unknown error")
    }

}
