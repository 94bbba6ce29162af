/*
 * Keeps a 2D camera whose offset eases toward a target on every tick and is published as scroll
 * values, setting dirty whenever something moves. update adds to elapsed, moves the offset, and
 * runs the shake step in mode 2. It then writes scrollX as the negated offsetX and scrollY as
 * offsetY. During a shake, a new target is picked next to the current one each time the offset
 * arrives. Once elapsed reaches 300, the camera returns to mode 1 with a zero target. In mode 0,
 * setTarget does nothing.
 */
package unnamed;

public final class ViewCamera
{
	public static byte mode;
	public static short scrollX;
	public static short scrollY;
	public static short offsetX;
	public static short offsetY;
	public static short targetX;
	public static short targetY;
	public static short shakeX;
	public static short shakeY;

	public static int elapsed;

	/**
	 * Only ever set to true in this class.
	 */
	public static boolean dirty;

	public static final void reset()
	{
		shakeY = 0;
		shakeX = 0;
		targetY = 0;
		targetX = 0;
		offsetY = 0;
		offsetX = 0;
		scrollY = 0;
		scrollX = 0;
		mode = 1;
	}

	public static final void update(final int dt)
	{
		final short prevX = ViewCamera.scrollX;
		final short prevY = ViewCamera.scrollY;
		elapsed += dt;
		moveTowardTarget(dt);
		if (mode == 2)
			applyShake();
		ViewCamera.scrollX = (short) -offsetX;
		ViewCamera.scrollY = offsetY;
		if (ViewCamera.scrollX != prevX || ViewCamera.scrollY != prevY)
			dirty = true;
	}

	public static final void setMode(final byte mode)
	{
		ViewCamera.mode = mode;
		// Zeroing elapsed restarts the 300-unit shake timer.
		elapsed = 0;
		shakeX = shakeY = 0;
	}

	public static final void setTarget(final int x, final int y)
	{
		if (mode == 0)
			return;
		targetX = (short) x;
		targetY = (short) y;
	}

	public static final void snapTo(final int x, final int y)
	{
		// As in update, the dirty check compares against the last published position.
		final short prevX = ViewCamera.scrollX;
		final short prevY = ViewCamera.scrollY;
		targetX = offsetX = (short) x;
		targetY = offsetY = (short) y;
		ViewCamera.scrollX = (short) -x;
		ViewCamera.scrollY = offsetY;
		if (ViewCamera.scrollX != prevX || ViewCamera.scrollY != prevY)
			dirty = true;
	}

	public static final void moveTowardTarget(final int dt)
	{
		if (dt == 0)
			return;
		final int dx = targetX - offsetX;
		final int dy = targetY - offsetY;
		// Each step covers dx*dt/400 of the remaining gap plus dt/4, clamped at the target. For
		// example, dx 100 and dt 40 move 10 + 10 = 20.
		final int ix = dt >> 2;
		if (dx != 0)
		{
			offsetX += (dx * dt) / 400;
			if (dx < 0)
			{
				offsetX -= ix;
				if (offsetX < targetX)
					offsetX = targetX;
			}
			else if (dx > 0)
			{
				offsetX += ix;
				if (offsetX > targetX)
					offsetX = targetX;
			}
			dirty = true;
		}
		if (dy != 0)
		{
			offsetY += (dy * dt) / 400;
			if (dy < 0)
			{
				offsetY -= ix;
				if (offsetY < targetY)
					offsetY = targetY;
			}
			else if (dy > 0)
			{
				offsetY += ix;
				if (offsetY > targetY)
					offsetY = targetY;
			}
			dirty = true;
		}
	}

	public static final void applyShake()
	{
		if (elapsed >= 300)
		{
			setMode((byte) 1);
			setTarget(0, 0);
			return;
		}
		if (offsetX != targetX || offsetY != targetY)
			return;
		// The shake range shrinks over time: at elapsed 100 it is 20, and it falls to 0 at 300.
		final int range = 30 - elapsed / 10;
		// each step goes the opposite way of the previous one
		int randX = (short) Random.nextInt(range);
		if (shakeX > 0)
			randX = -randX;
		shakeX = (short) randX;
		int randY = Random.nextInt(range);
		if (shakeY > 0)
			randY = -randY;
		shakeY = (short) randY;
		// The offset equals the target at this point, so this clamp keeps the new targetY at 0 or
		// above.
		if (shakeY < -offsetY)
			shakeY = (short) -offsetY;
		setTarget(targetX + shakeX, targetY + shakeY);
		dirty = true;
	}
}
