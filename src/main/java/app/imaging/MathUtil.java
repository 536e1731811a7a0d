package app.imaging;

/** Small numeric helpers of the map geometry. */
final class MathUtil {
    private MathUtil() {
    }

    /** n wrapped into [min, max): for example wrap(4, -pi, pi) is 4 - 2 pi. */
    static double wrap(double n, double min, double max) {
        return (n >= min && n < max) ? n : mod(n - min, max - min) + min;
    }

    private static double mod(double x, double m) {
        return ((x % m) + m) % m;
    }
}
