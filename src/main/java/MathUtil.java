public final class MathUtil {
    /** The largest r with r * r <= n, for n >= 0. */
    public static int integerSqrt(int n) {
        int r = (int) Math.sqrt(n);
        // Math.sqrt works on a double and can round either way for large n. The two loops move r
        // to the exact floor.
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }
}
