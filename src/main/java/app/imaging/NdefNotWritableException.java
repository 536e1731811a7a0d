package app.imaging;

/** The tag is read-only. */
public class NdefNotWritableException extends Exception {
    public NdefNotWritableException() {
        super("NDEF tag is not writable");
    }
}
