package unnamed;

public final class Vec2 {
    public int x;
    public int y;
    private static final int PI_FIXED = FixedMath.parse("3.14159265");
    private static final int RAD_TO_DEG = FixedMath.parse("57.29577951");

    public Vec2() {
        this.x = 0;
        this.y = 0;
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void set(Vec2 other) {
        this.x = other.x;
        this.y = other.y;
    }

    public final int length() {
        return FixedMath.sqrt(FixedMath.add(FixedMath.multiply(this.x, this.x), FixedMath.multiply(this.y, this.y)));
    }

    public static int distance(Vec2 a, Vec2 b) {
        int dsq;
        if ((dsq = FixedMath.multiply(b.x - a.x, b.x - a.x) + FixedMath.multiply(b.y - a.y, b.y - a.y)) < 0) {
            return 0;
        } else {
            dsq = FixedMath.sqrt(dsq);
            return dsq;
        }
    }

    public final int heading(Vec2 a) {
        int dot = FixedMath.multiply(this.x, a.x) + FixedMath.multiply(this.y, a.y);
        // Gives the angle between the vectors in whole degrees. A zero-length vector makes the
        // divide return 0 and acos(0) = pi/2, so the result is 90.
        return FixedMath.multiply(737280, FixedMath.divide(FixedMath.acos(FixedMath.divide(dot, FixedMath.multiply(FixedMath.sqrt(FixedMath.multiply(this.x, this.x) + FixedMath.multiply(this.y, this.y)), FixedMath.sqrt(FixedMath.multiply(a.x, a.x) + FixedMath.multiply(a.y, a.y))))), PI_FIXED)) >> 12;
    }

    public final int relativeAngle(Vec2 a) {
        // A vertical offset divides by zero and gives 0, so straight up and down are set below.
        int angle = FixedMath.atan(FixedMath.divide(a.y - this.y, a.x - this.x));
        angle = FixedMath.multiply(-angle, RAD_TO_DEG);
        // Stays in 12-bit fixed degrees, unlike heading. The above-right case keeps the raw value.
        // Straight above is 90 and straight below 270; other right-side targets add 360, and
        // targets to the left add 180.
        if (a.y < this.y && a.x > this.x) {
            ;
        } else if (a.x == this.x) {
            angle = a.y < this.y ? 368640 : 1105920;
        } else if (a.x > this.x) {
            angle += 1474560;
        } else {
            angle += 737280;
        }

        return angle;
    }
}
