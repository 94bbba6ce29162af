package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer2 {
    /**
     * Layout: 0 group, 1 image index, 2 frame count, 3 frame height, 4 width, 5 frame duration, 6
     * current frame, 7 countdown, 8 wrapped flag. The array needs at least 9 slots.
     */
    public static final void init(short[] sprite, int group, int index, int frames, int duration) {
        for (int k = 0; k < 9; k++) {
            sprite[k] = 0;
        }
        Image image = ImageLoader.getImage(group, index);
        sprite[0] = (short) group;
        sprite[1] = (short) index;
        sprite[5] = (short) duration;
        sprite[2] = (short) frames;
        sprite[4] = (short) image.getWidth();
        // Frames are stacked vertically. A 64-pixel-high image with 4 frames gives 16, and 0
        // frames throws.
        sprite[3] = (short) (image.getHeight() / frames);
        sprite[7] = (short) duration;
    }

    public static final void draw(short[] sprite, Graphics graphics, int x, int y) {
        drawFrame(sprite, graphics, sprite[6], x, y);
    }

    public static final void drawFrame(short[] sprite, Graphics graphics, int frame, int x, int y) {
        short width = sprite[4];
        short height = sprite[3];
        // (x, y) is the frame's top-left corner.
        ImageLoader.drawImageRegion(graphics, ImageLoader.getImage(sprite[0], sprite[1]), 0, frame * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Counts the countdown down by elapsed and advances at most one frame per call. Slot 8 is 1
     * only on the call that wraps back to frame 0.
     */
    public static final void update(short[] sprite, int elapsed) {
        short timer = sprite[7] -= elapsed;
        sprite[8] = 0;
        if (timer <= 0) {
            short next = (short) (sprite[6] + 1);
            sprite[6] = next;
            if (next >= sprite[2]) {
                sprite[6] = 0;
                sprite[8] = 1;
            }
            // Reloads the full duration and drops any overshoot. With duration 100, an elapsed of
            // 120 still advances just one frame.
            sprite[7] = sprite[5];
        }
    }

    /**
     * Starts the animation again from frame 0 with a full countdown.
     */
    public static final void reset(short[] sprite) {
        sprite[6] = 0;
        sprite[7] = sprite[5];
        sprite[8] = 0;
    }
}
