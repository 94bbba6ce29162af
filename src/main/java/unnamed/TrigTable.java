package unnamed;

/**
 * Fixed-point trigonometry on whole degrees, with 1.0 = 1024.
 * Caution: cos folds the angle as a sine (cos(0) = 0, cos(90) = 1024) and sin is cos(90 + a).
 * The callers expect exactly these values, so keep the names as they are.
 */
public final class TrigTable {

   // Quarter-wave table, values read as unsigned bytes
   public static final byte[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79,
         83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
         -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33,
         -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1,
         -1, -1, -1, -1};

    /**
     * Folds the angle into 0..90 and reads sineTable there, with 90 itself mapped to 256. The
     * result is shifted left by 2, so 90 gives 1024. For example, -200 becomes 200 with neg set,
     * then 160 with mirrored set, then 20. The two sign flips cancel, giving unsigned(sineTable[20])
     * << 2.
     */
    public static final int cos(int angleDeg) {
        int mirrored = 0;
        int neg  = 0;
        if (angleDeg < 0) {
            angleDeg = -angleDeg;
            neg      = 1;
        }
        if (angleDeg >= 360) {
            angleDeg %= 360;
        }
        // Angles above 180 are mirrored to 360 - angle and flagged so the value is negated.
        if (angleDeg > 180) {
            angleDeg = 360 - angleDeg;
            mirrored = 1;
        }
        // Angles in 91..180 map to 180 - angle with no sign change.
        if (angleDeg > 90 && angleDeg <= 180) {
            angleDeg = 180 - angleDeg;
        }
        int idx = angleDeg * 90 / 90;
        int val;
        if (idx < 90) {
            val = unsigned(sineTable[idx]);
        } else {
            val = 256;
        }
        if (0 != mirrored) {
            val *= -1;
        }
        if (neg != 0) {
            val *= -1;
        }
        return val << 2;
    }

    /**
     * Shifts the angle by 90 and reuses cos's folding.
     */
    public static final int sin(int angleDeg) {
        return cos(90 + angleDeg);
    }

    /**
     * Fixed-point scaling with 10 fraction bits. For example, 100 gives (18000 << 10) / 3216 =
     * 5731, and 5731 >> 10 = 5.
     */
    public static final int toDegrees(int angle) {
        return (angle * 180 << 10) / 3216 >> 10;
    }

    /**
     * Turns a signed byte into 0..255; for example, -1 gives 255.
     */
    public static final int unsigned(byte b) {
        return (256 + b) % 256;
    }
}
