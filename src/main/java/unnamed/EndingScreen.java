/*
 * Animates an ending banner: advance adds to progress after a two-call delay and caps it at
 * maxProgress, and paint picks a stage from progress. Up to 1500 the banner slides in from the
 * right while bouncing, clipped to 59 pixels; up to 2250 it shows widening clipped slices; after
 * that it is drawn whole. Before 2750 it also draws height lines above itself. init must run
 * before paint, which reads the banner image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EndingScreen {
	public static Image banner = null;
	public static int bannerCenterY;
	public static int bannerX;
	public static int progress;
	public static int maxProgress;
	public static int delay = 0;

	public static final void init()
	{
		banner  = ImageLoader.getImage(2, 0);
	
		progress = 0;
		maxProgress = 0;
		delay = 2;
		
		// (displayHeight - image height) / 2
		bannerCenterY  =( GameScreen.screenHeight - banner.getHeight()    )>> 1;	
		// bannerX is (width + image width) / 2, so screenWidth - bannerX in paint is the centred
		// left edge.
		bannerX = (GameScreen.screenWidth+ banner.getWidth())>>1;
		
		
	}
	
	public static final void release() {
		banner = null;
	}
	
	public static final void setMax(final int max) {
		maxProgress = max;
	}

	public static final void advance(int delta) {

		// init sets delay to 2, so the first two calls change nothing.
		if (delay > 0) {
			delay--;
			return;
		}

		progress += delta;
		if (progress > maxProgress) {
			progress = maxProgress;

		}
	}

	public static final void paint(Graphics g) {
		final int width = banner.getWidth();
		final int height = banner.getHeight();
		
		int relY = (progress % 500);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int clipChanged = 0;

		int y=GameScreen.screenHeight - height >> 1;
		
		int x = GameScreen.screenWidth - (bannerX);
		
		if (progress > 2250) {

			g.drawImage(banner, x, y, Graphics.TOP | Graphics.LEFT);

			if(progress < 2750)
			{
				int v = 0;
				for(;v<height;v++)
				{
					g.drawLine(x, y-v, x+width, y-v);
				}
			}
			
			
		} else if (progress > 1500) {

			if (progress > 2000) {
				g.setClip(x, y, 132, height);
			} else if (progress > 1750) {
				g.setClip(x, y, 78, height);
			} else {
				g.setClip(x, y, 59, height);
			}

			clipChanged = 1;
			
			g.drawImage(banner, x, y, Graphics.TOP | Graphics.LEFT);

		} else {


			clipChanged = 1;

			// bounce along a parabola while sliding in
			int adjY = relY - 250;
			adjY *= adjY;
			// Parabola with roots at relY 0 and 500. With bannerCenterY 50, relY 0 gives 62500 *
			// 50 / 62500 = 50 and adjY 0; relY 250 gives adjY 50, lifting y by 50.
			adjY = (adjY * bannerCenterY) / 62500;
			adjY = bannerCenterY - adjY;
			y-=adjY;
			
			
			// The offset shrinks linearly from bannerX at progress 0 to 0 at 1500.
			x+= ( (bannerX * (1500 - progress))/1500);
			g.setClip(x, y, 59, height);


			g.drawImage(banner, x, y,
			Graphics.TOP | Graphics.LEFT);


		}
		
		// Restores the caller's clip, which every branch but the last changes.
		if (clipChanged != 0) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
