package org.tensorflow.lite;

/** Stand-in for TensorFlow Lite's Tensor (see Interpreter): the shape of a model input. */
public class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
