/*
 * Scales an int by multiplier over divisor in integer math; ScaleRatio(4, 3) turns 100 into 75.
 */
package unnamed;

public class ScaleRatio {
    public final int divisor;
    public final int multiplier;

    public ScaleRatio(int divisor, int multiplier) {
        this.divisor = divisor;
        this.multiplier = multiplier;
    }

    public int scale(int value) {
        return (value * this.multiplier) / this.divisor;
    }
}
