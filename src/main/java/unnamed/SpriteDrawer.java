package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteDrawer
{
	public static final void draw(PhysicsStep actor, Graphics gr, int xp, int yp)
	{
		// Positions are in 10-bit fixed point; timerState is added to x as a whole-pixel offset.
		int sx = xp + (actor.posX >> 10) + actor.timerState;
		int sy = yp + (actor.posY >> 10);

		// flipped is a static passed to the inner draw call, so it is reset at once to keep later
		// draws unmirrored.
		StateBits.flipped = actor.mirrored;
		StateBits.drawBits(actor.attributes, gr, sx, sy);
		StateBits.flipped = false;
		actor.dirty = false;
	}

	/**
	 * Draws the actor's body, its second state stats (template baseIndex, anchor 5 = view left
	 * and top, set up by ActorReader), with the top-left of its box at (x, y), on a square of side
	 * PhysicsStep.getExtent filled with fill and outlined with outline. The callers pass 0x8080E1
	 * and 0.
	 */
	public static final void drawBody(PhysicsStep actor, Graphics g, int x, int y, int fill, int outline)
	{
		short[] box = new short[4];
		int extent = PhysicsStep.getExtent(actor);

		g.setColor(fill);
		g.fillRect(x, y, extent, extent);
		g.setColor(outline);
		g.drawRect(x, y, extent - 1, extent - 1);

		if (StateBits.computeSpriteBox(actor.stats, box, 0))
		{
			StateBits.drawBits(actor.stats, g, x - box[0] - StateBits.left, y - box[1] - StateBits.top);
		}
	}
}
