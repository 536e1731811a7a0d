package app.imaging;

import java.util.Hashtable;

/**
 * Single-channel variant: three bytes per pixel go into the input buffer,
 * and each output entry is one unsigned byte scaled to [0, 1].
 */
public final class QuantizedImageClassifier extends ImageClassifier {

    /** palette[0][i] = index i's value */
    private byte[][] palette = null;

    public QuantizedImageClassifier(Hashtable raw, long entryCap) {
        super(raw, entryCap);
        palette = new byte[1][getOutputSize()];
    }

    // ---- ImageClassifier contract ----

    @Override
    protected final void writeTriplet(int clr) {
        // Packed RGB goes in high byte first and the top byte is dropped, e.g. 0x12FF8000 yields
        // FF, 80, 00.
        inputBuffer.put((byte)(clr >> 16 & 0xFF));
        inputBuffer.put((byte)(clr >>  8 & 0xFF));
        inputBuffer.put((byte)(clr       & 0xFF));
    }

    @Override
    protected final float readLevel(int slot) {
        // Masking reads the byte as unsigned, so a stored -1 becomes 255 and gives 1.0f.
        return ((int) palette[0][slot] & 0xFF) / 255.0f;
    }

    @Override
    protected final void flushTable() {
        interpreter.run(inputBuffer, palette);
    }

    @Override
    protected final int channelCount() { return 1; }
}
