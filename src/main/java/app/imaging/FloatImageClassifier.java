package app.imaging;

import java.util.Hashtable;

/**
 * Float variant (modelType 1): each colour channel goes into the input as a float in [-1, 1], and each output
 * entry is the label's probability as a float.
 */
public final class FloatImageClassifier extends ImageClassifier {

    private final float[][] levels;

    public FloatImageClassifier(Hashtable config, long jsHandle) {
        super(config, jsHandle);
        levels = new float[1][getOutputSize()];
    }

    @Override
    protected final void writeTriplet(int rgb) {
        inputBuffer.putFloat(((rgb >> 16 & 0xFF) - 127.5f) / 127.5f);
        inputBuffer.putFloat(((rgb >> 8 & 0xFF) - 127.5f) / 127.5f);
        inputBuffer.putFloat(((rgb & 0xFF) - 127.5f) / 127.5f);
    }

    @Override
    protected final float readLevel(int slot) {
        return levels[0][slot];
    }

    @Override
    protected final void runModel() {
        interpreter.run(inputBuffer, levels);
    }

    @Override
    protected final int channelCount() {
        return 4;
    }
}
