package org.tensorflow.lite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for TensorFlow Lite's Interpreter (its native runtime does not run on the JVM host). It runs a small
 * linear model over an image's mean colour. The model file is text: "width height" on the first line, then one
 * line "r g b bias" per output class; a class scores r*R + g*G + b*B + bias over the mean channels (0..1), and
 * the output is the softmax of the scores: floats, or for a byte output (uint8 input) bytes scaled to 255.
 */
public class Interpreter implements AutoCloseable {

    private final int width;

    private final int height;

    private final float[][] weights;

    public Interpreter(File modelFile) throws IOException {
        List<String> lines = Files.readAllLines(modelFile.toPath());
        String[] size = lines.get(0).trim().split("\\s+");
        width = Integer.parseInt(size[0]);
        height = Integer.parseInt(size[1]);
        weights = new float[lines.size() - 1][4];
        for (int k = 0; k < weights.length; k++) {
            String[] w = lines.get(k + 1).trim().split("\\s+");
            for (int j = 0; j < 4; j++) {
                weights[k][j] = Float.parseFloat(w[j]);
            }
        }
    }

    public Tensor getInputTensor(int index) {
        return new Tensor(new int[]{1, height, width, 3});
    }

    public void run(Object input, Object output) {
        ByteBuffer in = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order());
        in.rewind();
        boolean quantized = output instanceof byte[][];
        double[] mean = new double[3];
        for (int p = 0; p < width * height; p++) {
            for (int c = 0; c < 3; c++) {
                mean[c] += quantized ? (in.get() & 0xFF) / 255.0 : (in.getFloat() + 1) / 2;
            }
        }
        double[] score = new double[weights.length];
        double sum = 0;
        for (int k = 0; k < weights.length; k++) {
            double s = weights[k][3];
            for (int c = 0; c < 3; c++) {
                s += weights[k][c] * mean[c] / (width * height);
            }
            score[k] = Math.exp(s);
            sum += score[k];
        }
        for (int k = 0; k < weights.length; k++) {
            if (quantized) {
                ((byte[][]) output)[0][k] = (byte) Math.round(255 * score[k] / sum);
            } else {
                ((float[][]) output)[0][k] = (float) (score[k] / sum);
            }
        }
    }

    @Override
    public void close() {
    }
}
