package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animates and draws the scrolling background: the sky, two animated layers, the obstacles and the striped ground.
 */
public final class Backdrop
{
    /**
     * Amount each layer is raised, subtracted from its y position in both draw and computeBounds.
     */
    public static final int[] layerRaises = {47, 35};
    public static final int[] layerTops = {0, 20};
    /**
     * draw resets this to 2 and update lowers it, so values below 2 mean a layer must be
     * repainted.
     */
    public static int topLayer = 0; // Lowest index of a layer that changed since the last draw; 2 means none.
    public static byte stripeIndex; // Selected from stripePatterns for drawing the ground.

    public static int distance;

    public static int[] layerTimers = new int[2];
    public static int[] layerFrames = new int[2]; // Animation frame (0 or 1) of each layer.
    /**
     * Positions range from 0 to 1023 and are scaled to the screen with >> 10. A countdown below
     * 300 means visible, and its hundreds digit (0 to 2) picks the image.
     */
    public static int[] obstacles = new int[50]; // Five values per obstacle: previous x, previous y, x, y, countdown.
    public static boolean[] obstacleFlags = new boolean[10]; // Obstacles that changed since the last draw.
    public static boolean hasFlaggedObstacle;

    // Colour palettes for the ground stripes.
    public static final int[][] palettes =
    {
        {2998271, 366551, 1599625},
        {16448250, 13158600, 7895160},
        {16771842, 16426799, 13466114},
        {16534604, 15218744, 7603204}
    };

    // Palette index of each of the four stripes, one row per pattern.
    public static final byte[][] stripePatterns =
    {
        {3, 1, 0, 3},
        {0, 1, 0, 1},
        {0, 1, 0, 1},
        {3, 1, 3, 1},
        {3, 0, 3, 0},
        {3, 3, 3, 3},
        {0, 0, 0, 0},
        {1, 1, 1, 1},
        {2, 2, 2, 2},
    };

    public static int groundY;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    public static boolean topBarActive;
    public static boolean bottomBarActive;

    /**
     * Preloads the backdrop images.
     */
    public static final void init()
    {
        int i;	//iteration variable

        // Layer images.
        for (i = 0; i < 4; ++i)
        {
            ImageLoader.getImage(i + 333, 0);
        }

        // Sky.
        ImageLoader.getImage(332, 0);

        groundY = GameScreen.screenHeight >> 1;

        // Ground.
        ImageLoader.getImage(331, 0);

        // Obstacle images.
        for (i = 0; i < 3; ++i)
        {
            ImageLoader.getImage(i + 337, 0);
        }
    }

    /**
     * @param increment distance traveled, in virtual units
     */
    public static final void update(int increment)
    {
        int i; //iteration variable
        int j; //iteration variable
        int a; //storage variable
        int l; //iteration variable

        // Update the obstacles.
        for (i = 0, j = 0; i < 10; ++i, j += 5)
        {
            l = (a = obstacles[j + 4]) - increment;

            // Only a countdown inside the visible range changes what is drawn.
            if (l < 300)
            {
                // Flag the obstacle for redrawing.
                if ((a % 100) < increment)
                {
                    obstacleFlags[i] = true;
                    hasFlaggedObstacle = true;
                }

                // The obstacle has passed; restart it.
                if (l < 0)
                {
                    // The wait grows as distance falls. Distance 6000 gives a range of 303, so 300
                    // to 602. Distance 0 gives a range of 18303.
                    l = (6001 - distance) * 3 + 300;
                    l = Random.nextInt(l) + 300;

                    // Keep the current position as the previous one.
                    obstacles[j] = obstacles[j + 2];
                    obstacles[j + 1] = obstacles[j + 3];

                    // Pick a new random position.
                    obstacles[j + 2] = Random.nextInt(1024);
                    obstacles[j + 3] = Random.nextInt(1024);
                }
            }

            obstacles[j + 4] = l;	//update the countdown
        }

        // Animate the layers.
        a = 300 / (distance / 1000 + 1);	//time period
        for (i = 0; i < 2; ++i)
        {
            // Switch the frame and randomize the time of the next switch.
            layerTimers[i] -= increment;
            if (layerTimers[i] <= 0)
            {
                layerFrames[i] = (layerFrames[i] + 1) % 2;
                layerTimers[i] = a + Random.nextInt(50);

                // Store the topmost changed layer's number.
                if (i < topLayer)
                {
                    topLayer = i;
                }
            }
        }

        // Distance falls by a quarter of the increment and never goes below 0.
        distance -= increment >> 2;

        if (distance < 0)
        {
            distance = 0;
        }
    }

    /**
     * Widens the dirty rectangle (left, top, right, bottom at offset) to cover the parts of the backdrop that changed.
     */
    public static final void computeBounds(short bounds[], int offset, int horizontalOffset, int verticalOffset)
    {
        boolean checkObstacles; // True if the bounds need updating.
        Image texture;
        int layer;
        int topLimit = 0; // Top limit for the obstacles; zero when the top bar is hidden.
        int minX; // Leftmost x of the flagged obstacles.
        int maxX; // Rightmost x of the flagged obstacles.
        int maxY; // Bottommost y of the changed area.
        int minY; // Topmost y of the changed area.
        int layerY;
        int k, j, l;	//iteration variables
        int obstacleIndex;
        int obstacleOffset; // Half an obstacle's width plus a margin.
        int obstacleTop; // Top of the area the obstacles move in; as in drawObstacles, never above y = 110.

        // Nothing to do if neither the layers nor the obstacles changed.
        checkObstacles = topLayer < 2 ? true : hasFlaggedObstacle;

        // Find the top limit for the obstacles.
        if (checkObstacles)
        {
            if (HudPainter.topBarMode != HudPainter.barShown && (HudPainter.topBarMode != HudPainter.barAuto || GameWorld.state == 5))
            {
                topLimit = 0;
            }
            else
            {
                topLimit = HudPainter.topBarHeight;
            }
        }

        if (checkObstacles)
        {
            minY = GameScreen.screenHeight;
            maxY = 0;

            // Find the vertical extent of the changed layer.
            for (layer = 1, layerY = groundY; layer > -1; --layer)
            {
                // Parallax divisor: 12 for layer 0 and 6 for layer 1, the same as in draw.
                k = (2 - layer) * 6;
                texture = ImageLoader.getImage(layer * 2 + layerFrames[layer] + 333, 0);
                j = layerTops[layer];

                // Layers from topLayer on may have changed, so each of them is covered.
                if (layer >= topLayer)
                {
                    if (maxY < layerY)
                    {
                        maxY = layerY;
                    }
                }

                layerY -= texture.getHeight();
                if (layer >= topLayer)
                {
                    if (minY > layerY)
                    {
                        minY = layerY;
                    }

                    if (maxY < layerY)
                    {
                        maxY = layerY;
                    }
                }

                // The same vertical step draw uses, so the computed area matches what is painted.
                layerY -= (j - layerRaises[layer]) + (verticalOffset / k);

                if (layer >= topLayer)
                {
                    if (minY > layerY)
                    {
                        minY = layerY;
                    }
                }
            }

            // A changed layer spans the whole width.
            if (topLayer < 2)
            {
                // Bounds hold left, top, right and bottom at offset to offset+3.
                bounds[offset + 0] = 0;
                bounds[offset + 2] = (short) GameScreen.screenWidth;
            }

            // Update the bounds considering the coordinates of the flagged obstacles.
            if (hasFlaggedObstacle)
            {
                minX = GameScreen.screenWidth;	//setup the values for finding the bounds in following for loop
                maxX = 0;
                obstacleIndex = 0;
                obstacleOffset = (ImageLoader.getImage(337, 0).getWidth() >> 1) + 2;
                obstacleTop = topLimit < 110 ? 110 : topLimit;
                for (k = 0; k < 10; ++k)
                {
                    if (obstacleFlags[k])
                    {
                        // The obstacle is visible: use its current position.
                        if (obstacles[obstacleIndex + 4] < 300)
                        {
                            // Maps y from 0..1023 onto obstacleTop..layerY, as drawObstacles does.
                            // After the loop, layerY is the top of the farthest layer.
                            l = obstacleTop + ((obstacles[obstacleIndex + 3] * (layerY - obstacleTop)) >> 10) - obstacleOffset;

                            if (l < minY)
                            {
                                minY = l;
                            }

                            // The box is obstacleOffset*2+1 pixels tall, centred on the obstacle.
                            l += (obstacleOffset << 1) + 1;
                            if (l > maxY)	//determine the maximum bottom bound
                            {
                                maxY = l;
                            }

                            // For example, x = 512 on a 240-pixel screen gives 120 before the
                            // margin.
                            l = ((obstacles[obstacleIndex + 2] * GameScreen.screenWidth) >> 10) - obstacleOffset;
                            if (l < minX)
                            {
                                minX = l;
                            }

                            l += (obstacleOffset << 1) + 1;
                            if (l > maxX)
                            {
                                maxX = l;
                            }
                        }
                        // Otherwise use its previous position.
                        else
                        {
                            // A restarted obstacle repaints its old spot so the previous image is
                            // erased.
                            l = obstacleTop + ((obstacles[obstacleIndex + 1] * (layerY - obstacleTop)) >> 10) - obstacleOffset;
                            if (l < minY)
                            {
                                minY = l;
                            }

                            l += (obstacleOffset << 1) + 1;
                            if (l > maxY)
                            {
                                maxY = l;
                            }

                            l = ((obstacles[obstacleIndex] * GameScreen.screenWidth) >> 10) - obstacleOffset;
                            if (l < minX)
                            {
                                minX = l;
                            }

                            l += (obstacleOffset << 1) + 1;
                            if (l > maxX)
                            {
                                maxX = l;
                            }
                        }
                    }

                    obstacleIndex += 5;	//increment the index to read next obstacle
                }

                // Widen the horizontal bounds if the obstacles lie outside them.
                l = bounds[offset + 0];
                j = bounds[offset + 2];
                if (minX < l)
                {
                    bounds[offset + 0] = (short) minX;
                }

                if (maxX > j)
                {
                    bounds[offset + 2] = (short) maxX;
                }
            }

            // Widen the vertical bounds, but not above the top limit.
            l = bounds[offset + 1];
            j = bounds[offset + 3];

            // The area is never widened above the top bar.
            if (minY < topLimit)
            {
                minY = topLimit;
            }

            if (l > minY)
            {
                bounds[offset + 1] = (short) minY;	//setup new top bounds
            }

            if (j < maxY)
            {
                bounds[offset + 3] = (short) maxY;	//setup new bottom bounds
            }
        }
    }

    /**
     * Draws background on the specified graphics context, limited to bounds (left, top, right, bottom) if given.
     */
    public static final void draw(Graphics g, int horizontalOffset, int verticalOffset, short[] bounds, int geometrySizes)
    {
        // The bar flags are recomputed on every call, because the three-argument draw reads them.
        bottomBarActive = (HudPainter.bottomBarMode == HudPainter.barShown || (HudPainter.bottomBarMode == HudPainter.barAuto && GameWorld.state != 5));
        topBarActive = (HudPainter.topBarMode == HudPainter.barShown || (HudPainter.topBarMode == HudPainter.barAuto && GameWorld.state != 5));

        // Clipping rectangle used during the drawing process.
        clipTop = 0;
        clipBottom = GameScreen.screenHeight;

        clipLeft = 0;
        clipRight = GameScreen.screenWidth;

        // Without bounds, the whole screen is drawn.
        if (bounds != null)
        {
            clipLeft = bounds[0];
            clipRight = bounds[2];
            clipTop = bounds[1];
            clipBottom = bounds[3];
        }

        draw(g, horizontalOffset, verticalOffset);
    }

    /**
     * Sets up the vertical layout of the backdrop.
     */
    public static final void reset(boolean extremeConditions)
    {
        int groundHeight;

        // Ground.
        groundHeight = ImageLoader.getImage(331, 0).getHeight();
        // The ground sits at the bottom of the screen, above the bottom bar when the bar can show.
        groundY = GameScreen.screenHeight - groundHeight;

        if (HudPainter.bottomBarMode == HudPainter.barShown || HudPainter.bottomBarMode == HudPainter.barAuto)
        {
            groundY -= HudPainter.bottomBarHeight;
        }

        // Select the ground stripe pattern: the last one, or a random one unless extremeConditions is set.
        stripeIndex = (byte) (stripePatterns.length - 1);
        if (!extremeConditions)
        {
            // The random pick can also land on the last pattern.
            stripeIndex = (byte) Random.nextInt(stripeIndex + 1);
        }

        // Every reset starts at the middle of the 0 to 6000 range.
        distance = 3000;
    }

    /**
     * @param increment distance traveled, in virtual units
     */
    public static final void advance(int increment)
    {
        int a;	//storage variable
        int b;	//storage variable
        int c;
        int k;	//iteration variable
        int m;	//iteration variable

        // The distance never exceeds 6000.
        if (distance + increment > 6000)
        {
            increment = 6000 - distance;
        }

        // On a large jump, rescale the countdowns of the waiting obstacles to the new spacing.
        if (increment > 500)
        {
            k = 0;
            m = 0;
            a = (6001 - distance) * 3 + 300;
            b = 6001 - (distance + increment);
            b = b * 3 + 300;

            for (; k < 10; ++k, m += 5)
            {
                c = obstacles[m + 4];

                if ((c -= 300) > 0)
                {
                    c = c * b / a;

                    obstacles[m + 4] = c + 300;
                }
            }
        }

        distance += increment;
    }

    /**
     * Draws the sky, the two layers, the obstacles and the ground inside the clipping rectangle.
     */
    public static final void draw(Graphics g, int horizontalOffset, int verticalOffset)
    {
        int top; // Top limit for the obstacles.
        int layerY;
        int farTop; // Top of the farthest layer, the bottom of the obstacles' area.
        int speed; // Parallax divisor of the layer.
        int x;
        int y;
        int layer;
        int width;
        Image texture;

        top = 0;
        if (topBarActive)
        {
            top = HudPainter.topBarHeight;
        }

        // Find the top of the farthest layer.
        layerY = groundY;
        // Walks from the nearest layer up to the farthest to find where the stack starts.
        for (layer = 1; layer > -1; --layer)
        {
            speed = (2 - layer) * 6;
            texture = ImageLoader.getImage(layer * 2 + layerFrames[layer] + 333, 0);
            layerY -= texture.getHeight();
            layerY -= (layerTops[layer] - layerRaises[layer]) + (verticalOffset / speed);
        }

        // Sky.
        texture = ImageLoader.getImage(332, 0);
        y = layerY - texture.getHeight();
        if (y < clipBottom && y + texture.getHeight() > clipTop)
        {
            g.drawImage(texture, 0, y, Graphics.TOP | Graphics.LEFT);
        }

        width = GameScreen.screenWidth;
        farTop = layerY = y + texture.getHeight();
        // Layers are drawn from the farthest down, each starting at the bottom of the previous
        // one.
        for (layer = 0; layer < 2; ++layer)
        {
            speed = (2 - layer) * 6;
            texture = ImageLoader.getImage(layer * 2 + layerFrames[layer] + 333, 0);
            // The layer is centred, plus a parallax shift.
            x = ((width - texture.getWidth()) >> 1) + horizontalOffset / speed;
            y = layerY;

            // Black gap above the layer.
            if (layerTops[layer] > 0)
            {
                if (y < clipBottom && y + layerTops[layer] > clipTop)
                {
                    g.setColor(0);
                    g.fillRect(0, y, width, layerTops[layer]);
                }
                y += layerTops[layer];
            }

            y += -layerRaises[layer] + verticalOffset / speed;
            drawTiled(g, texture, x, y);
            layerY = y + texture.getHeight();
        }

        drawObstacles(g, top, farTop);

        // Ground.
        texture = ImageLoader.getImage(331, 0);
        drawTiled(g, texture, (width - texture.getWidth()) / 2 + horizontalOffset / 6, groundY + verticalOffset / 6);

        drawStripes(g, horizontalOffset, verticalOffset);

        // Marks all layers as drawn until update changes one.
        topLayer = 2;
    }

    /**
     * Draws the visible obstacles between two y coordinates and clears the obstacle flags.
     *
     * @param g
     *            graphics context
     * @param top
     *            top of the area the obstacles move in (at least 110)
     * @param bottom
     *            bottom of the area the obstacles move in
     */
    public static final void drawObstacles(Graphics g, int top, int bottom)
    {
        int i; //iteration variable
        int j; //iteration variable
        int k; //iteration variable
        int l; //iteration variable
        int a; //storage variable
        int obstacleImageWidth = 0;
        int obstacleIndex;
        int obstacleIndex0;
        Image obstacle;

        // Obstacles never rise above y = 110.
        if (top < 110)
        {
            top = 110;
        }

        obstacleIndex0 = 0;
        obstacleImageWidth = ImageLoader.getImage(337, 0).getWidth();

        for (i = 0; i < 3; ++i)
        {
            obstacleIndex = 0;
            k = 0;
            l = 0;
            obstacle = ImageLoader.getImage(337 + i, 0);

            for (j = 0; j < 10; ++j, obstacleIndex += 5)
            {
                if ((a = obstacles[obstacleIndex + 4]) >= 300)
                {
                    continue;
                }

                // Each pass draws only the obstacles whose hundreds digit matches image i.
                if ((a / 100) != i)
                {
                    continue;
                }

                // The position is the image centre.
                g.drawImage(obstacle, obstacles[obstacleIndex + 2] * GameScreen.screenWidth >> 10, top + ((obstacles[obstacleIndex + 3] * (bottom - top)) >> 10), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        for (i = obstacleFlags.length - 1; i > -1; --i)
        {
            obstacleFlags[i] = false;//reset all obstacle flags so next frame will start with clean slate
        }
    }

    /**
     * Draws the four coloured stripes of the ground.
     *
     * @param g
     *            graphics context
     * @param horizontalOffset
     *            horizontal scroll offset
     * @param verticalOffset
     *            vertical scroll offset
     */
    public static final void drawStripes(Graphics g, int horizontalOffset, int verticalOffset)
    {
        int i; // Top limit, then the height of the ground area.
        int k; // Current stripe of the ground.
        int l; // Y offset for drawing the current stripe.
        int k1;
        int[] colours; // The palette that is currently used.
        int paletteSize;
        int stripeHeight;
        int scanlines;

        i = 0;
        // All palettes have three colours, so the first one gives the size for all.
        paletteSize = (colours = palettes[stripePatterns[0][0]]).length;

        // Start below the top bar when it is shown.
        if (HudPainter.topBarMode < HudPainter.barOff)
        {
            i = HudPainter.topBarHeight;
        }

        i = groundY - i;

        // A stripe is one eighth of the ground area tall. The four stripes begin four stripe
        // heights above the ground.
        stripeHeight = i >> 3;
        l = groundY + verticalOffset / 6 - (stripeHeight << 2);

        // Nothing to draw if the stripes lie above the clipping rectangle.
        if (clipTop > groundY + verticalOffset / 6 - stripeHeight)
        {
            return;
        }

        for (k = 0; k < 4;)
        {
            if (clipBottom < l)
            {
                break;
            }

            colours = palettes[stripePatterns[stripeIndex][k]];	//get the colours used for drawing scanlines

            // Limit the number of scanlines to make sure they are contained in the clipping rectangle.
            for (k1 = 0, scanlines = l; k1 < paletteSize && clipBottom >= scanlines; ++k1, ++scanlines)
            {
                g.setColor(colours[k1]);
                g.fillRect(0, scanlines, GameScreen.screenWidth, 1);
            }

            ++k;
            l += stripeHeight;
        }
    }

    /**
     * Draws the texture repeated horizontally across the clipping rectangle.
     *
     * @param g
     *            graphics context
     * @param texture
     *            image to repeat
     * @param x
     *            horizontal offset of the tiling
     * @param y
     *            top of the row
     */
    public static final void drawTiled(Graphics g, Image texture, int x, int y)
    {
        int i = 0;
        final int textureWidth;

        textureWidth = texture.getWidth();

        // Skip the row if it lies outside the clipping rectangle.
        if (y > clipBottom || y + texture.getHeight() < clipTop)
        {
            return;
        }

        // Bring the x coordinate within one texture width.
        if (x >= textureWidth)
        {
            x %= textureWidth;
        }
        else if (x <= -textureWidth)
        {
            x = -((-x % textureWidth));
        }

        // Starting at or left of 0 leaves no gap at the left edge.
        if (x > 0)
        {
            x -= textureWidth;
        }

        for (i = x; i < clipRight; i += textureWidth)
        {
            // The current tile is visible if its right edge is right of the clip left.
            if (i + textureWidth > clipLeft)
            {
                g.drawImage(texture, i, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
