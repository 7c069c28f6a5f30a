package a.a.a;

/**
 * Stand-in for the colour picker library's resources: the swatch colours it offers.
 */
public final class f {

    /** White, black, grey, red, orange, yellow, green, cyan, blue and magenta. */
    public static final int[] COLORS = {
            0xFFFFFFFF, 0xFF000000, 0xFF9E9E9E, 0xFFF44336, 0xFFFF9800,
            0xFFFFEB3B, 0xFF4CAF50, 0xFF00BCD4, 0xFF2196F3, 0xFFE91E63
    };

    private f() {
    }
}
