package app.imaging;

import java.util.Hashtable;

/**
 * Quantized variant (modelType 0): each colour channel goes into the input as one byte,
 * and each output entry is the label's probability as an unsigned byte, scaled to [0, 1].
 */
public final class QuantizedImageClassifier extends ImageClassifier {

    /** levels[0][i]: label i's probability as an unsigned byte */
    private byte[][] levels = null;

    public QuantizedImageClassifier(Hashtable config, long jsHandle) {
        super(config, jsHandle);
        levels = new byte[1][getOutputSize()];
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
        return (levels[0][slot] & 0xFF) / 255.0f;
    }

    @Override
    protected final void runModel() {
        interpreter.run(inputBuffer, levels);
    }

    @Override
    protected final int channelCount() { return 1; }
}
