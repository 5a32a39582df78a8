package unnamed;

public final class Point
{
	public int x; // fixed
	public int y; // fixed

	private static final int PI = FixedMath.parse("3.14159265");

	private static final int DEGREES_PER_RADIAN = FixedMath.parse("57.29577951");

	public Point()
	{
		x = 0;
		y = 0;
	}

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void set(Point p)
	{
		x = p.x;
		y = p.y;
	}

	public final int length()
	{
		// Squares are summed in 20.12 fixed point, so components past about 181.0 overflow the int
		// before the root.
		return FixedMath.sqrt(FixedMath.add(FixedMath.multiply(x, x), FixedMath.multiply(y,
				y)));
	}

	public static int distance(Point a, Point b)
	{
		int num = (FixedMath.multiply(b.x - a.x, b.x - a.x) + FixedMath.multiply(b.y - a.y,
				b.y - a.y));
		// A negative sum can only come from overflow, and it is reported as zero distance.
		if (num < 0)
		{
			return 0;
		}
		else
		{
			return FixedMath.sqrt(num);
		}
	}

	// angle between this vector and p, in whole degrees
	public final int angleTo(Point p)
	{
		return FixedMath.multiply(180 << 12, FixedMath.divide(FixedMath.acos(FixedMath.divide(
				FixedMath.multiply(x, p.x) + FixedMath.multiply(y, p.y), FixedMath.multiply(
						FixedMath.sqrt(FixedMath.multiply(x, x) + FixedMath.multiply(
								y, y)), FixedMath.sqrt(FixedMath.multiply(p.x, p.x)
								+ FixedMath.multiply(p.y, p.y))))),
				PI)) >> 12;
	}

	// direction from this point towards p, in fixed-point degrees
	public final int directionTo(Point p)
	{
		// A vertical line (equal x) makes divide return 0, so the direction then comes out as 0 or
		// 180 or 360 degrees.
		int a = FixedMath.atan(FixedMath.divide(p.y - y, p.x - x));
		a = -a;

		a = FixedMath.multiply(a, DEGREES_PER_RADIAN);

		// Only the quadrant above and to the right keeps the raw angle; the others are shifted by
		// 180 or 360 degrees.
		if ((p.y < y) && (p.x > x))
		{
		}
		else
		{
			if (((p.y < y) && (p.x < x)) || ((p.y > y) && (p.x < x)))
			{
				a += 180 << 12;
			}
			else
			{
				a += 360 << 12;
			}
		}

		return a;
	}

}
