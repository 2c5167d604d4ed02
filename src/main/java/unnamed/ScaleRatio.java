package unnamed;

/**
 * Scales an int by the fraction multiplier/divisor.
 */
public class ScaleRatio {
    public final int divisor;
    public final int multiplier;

    public ScaleRatio(int i, int i2) {
        this.divisor = i;
        this.multiplier = i2;
    }

    /**
     * Multiplies before dividing and truncates toward zero: with divisor 4 and multiplier 3,
     * scale(10) is 30 / 4 = 7. A zero divisor throws ArithmeticException.
     */
    public int scale(int i) {
        return (i * this.multiplier) / this.divisor;
    }
}
