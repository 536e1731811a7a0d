package app.imaging;

/**
 * A parsed NDEF record: its type code and its text.
 */
public final class NdefParseResult {
    public final int type;
    public final String data;

    public NdefParseResult(int type, String data) {
        this.type = type;
        this.data = data;
    }
}
