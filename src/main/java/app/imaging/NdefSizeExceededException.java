package app.imaging;

/** The NDEF message is larger than the tag holds. */
public class NdefSizeExceededException extends Exception {
    public NdefSizeExceededException(int maxSize) {
        super("NDEF message exceeds the tag's size of " + maxSize + " bytes");
    }
}
