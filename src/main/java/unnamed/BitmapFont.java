/*
 * Draws text from a bitmap font whose glyphs are cut out of one atlas image by clipping. load
 * parses binary metrics into per-glyph width and offset arrays, indexed by character code minus
 * firstChar. width, charWidth and drawChars all read those arrays, so load must run and atlas must
 * be set before any drawing. Neighbouring glyphs overlap by one pixel: measuring subtracts one per
 * character, and drawing advances by the width minus one.
 */
package unnamed;

public final class BitmapFont {
    public int lineHeight;
    public javax.microedition.lcdui.Image atlas;
    private byte[] glyphWidth;
    /**
     * Atlas X of each glyph; -1 marks a glyph that takes up space but is not drawn.
     */
    private byte[] glyphOffsetX;
    private byte[] glyphOffsetY;
    private int firstChar;
    private int glyphCount;
    /**
     * Shared by every glyph; it keeps the height read from the last glyph record.
     */
    private int glyphHeight;
    private int hiddenCount;

    /**
     * Errors are swallowed here and in the stream overload, so a bad buffer leaves the font partly
     * loaded instead of throwing.
     */
    public final void load(byte[] bytes) {
        java.io.ByteArrayInputStream input = null;
        try {
            input = new java.io.ByteArrayInputStream(bytes);
            load(input);
        } catch (Exception ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (java.io.IOException ignored) {
                }
            }
        }
    }

    public final void load(java.io.InputStream input) {
        try {
            java.io.DataInputStream data = new java.io.DataInputStream(input);
            // Of the eight header bytes only the fifth and sixth are kept, as offsets added to
            // every glyph's atlas position.
            data.readUnsignedByte();
            data.readUnsignedByte();
            data.readUnsignedByte();
            data.readUnsignedByte();
            int extraX = data.readUnsignedByte();
            int extraY = data.readUnsignedByte();
            data.readUnsignedByte();
            data.readUnsignedByte();
            firstChar = data.readInt();
            lineHeight = data.readInt();
            glyphCount = data.readInt();
            glyphOffsetY = new byte[glyphCount];
            glyphOffsetX = new byte[glyphCount];
            glyphWidth = new byte[glyphCount];
            // Each record is four bytes: X offset, Y offset, width and height.
            for (int i = 0; i < glyphCount; i++) {
                glyphOffsetX[i] = (byte) (extraX + data.readByte());
                glyphOffsetY[i] = (byte) (extraY + data.readByte());
                glyphWidth[i] = data.readByte();
                glyphHeight = data.readUnsignedByte();
            }
            hiddenCount = data.readInt();
            // Each hidden entry is two bytes. The second is a character code, so it must lie
            // between firstChar and firstChar plus glyphCount.
            for (int i = 0; i < hiddenCount; i++) {
                data.readUnsignedByte();
                int index = data.readUnsignedByte();
                glyphOffsetX[index - firstChar] = -1;
            }
        } catch (Exception ignored) {
        }
    }

    public final int width(String text) {
        return width(text, 0, text.length());
    }

    /**
     * Characters outside the glyph range add nothing because the index exception is caught. One is
     * taken off per character for the overlap: widths 6 and 7 give 13 minus 2, which is 11.
     */
    public final int width(String text, int offset, int length) {
        int total = 0;
        if (text != null) {
            int end = offset + length;
            for (int i = offset; i < end; i++) {
                try {
                    total += glyphWidth[text.charAt(i) - firstChar] & 255;
                } catch (ArrayIndexOutOfBoundsException ignored) {
                }
            }
        }

        return total - length;
    }

    /**
     * Returns the raw width without the overlap, or 0 for a character the font lacks.
     */
    public final int charWidth(char ch) {
        int width = 0;
        try {
            width = glyphWidth[ch - firstChar] & 255;
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
        return width;
    }

    public final int width(char[] chars, int offset, int length) {
        int total = 0;
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            try {
                total += glyphWidth[chars[i] - firstChar] & 255;
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
        }
        return total - length;
    }

    public final void drawString(javax.microedition.lcdui.Graphics g, String text, int x, int y, int anchor) {
        drawChars(g, text.toCharArray(), 0, text.length(), x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), anchor);
    }

    public final void drawChars(javax.microedition.lcdui.Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        int drawX = x;
        int drawY = y;
        // RIGHT or HCENTER shifts left by the full width, or by half of it for HCENTER.
        if ((anchor & (javax.microedition.lcdui.Graphics.RIGHT | javax.microedition.lcdui.Graphics.HCENTER)) != 0) {
            drawX -= width(chars, offset, length) >> ((anchor & javax.microedition.lcdui.Graphics.HCENTER) != 0 ? 1 : 0);
        }
        // BOTTOM moves the top edge up by one line height; any other vertical anchor leaves y as
        // the top.
        if ((anchor & javax.microedition.lcdui.Graphics.BOTTOM) != 0) {
            drawY -= lineHeight;
        }

        int end = offset + length;
        for (int i = offset; i < end; i++) {
            try {
                int glyph = chars[i] - firstChar;
                int offY = glyphOffsetY[glyph] & 255;
                int width = glyphWidth[glyph] & 255;
                int offX;
                // Offsets are read as 0..255; glyphs marked -1 at load read as 255 and are skipped.
                if ((offX = glyphOffsetX[glyph] & 255) != 255) {
                    // Intersects the glyph cell, which is width by glyphHeight, with the caller's
                    // clip; a negative clip width or height leaves that axis unbounded.
                    int left = Math.max(drawX, clipX);
                    int top = Math.max(drawY, clipY);
                    int maxRight = (clipW >= 0) ? Math.min(drawX + width, clipX + clipW) : (drawX + width);
                    int maxBottom = (clipH >= 0) ? Math.min(drawY + glyphHeight, clipY + clipH) : (drawY + glyphHeight);
                    int w = maxRight - left;
                    int h = maxBottom - top;
                    if (w > 0 && h > 0) {
                        g.setClip(left, top, w, h);
                        // Shifting the atlas by the glyph's offset puts that glyph at drawX,
                        // drawY, while the clip hides the rest of the image.
                        g.drawImage(atlas, drawX - offX, drawY - offY, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
                    }
                }

                // Hidden glyphs still advance, but a character outside the range throws above and
                // takes no space.
                drawX += width - 1;
            } catch (ArrayIndexOutOfBoundsException ignored) {
            }
        }

        // Restores the caller's clip, which each per-glyph setClip replaced.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
