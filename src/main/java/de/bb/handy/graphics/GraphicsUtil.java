package de.bb.handy.graphics;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.bb.handy.graphics.font.BitmapFont;

/**
 * This class is a collection of static utility methods that mostly take care
 * of loading images and drawing tiled backgrounds and different borders.
 */
public final class GraphicsUtil {

    /**
     * RGB triples for the five level bars, lowest bar first.
     */
    private static final int[][] BAR_COLORS = new int[][] {{0, 0, 200}, {0, 200, 0}, {200, 200, 0}, {200, 116, 0}, {200, 0, 0}};

    /**
     * Loads the image anew on every call. A failed load draws nothing.
     */
    public static void drawFrameFromPath(String pathToImage, int x, int y, int width, int height,
                                         Graphics graphics) {
        Image corner = null;
        try {
            corner = Image.createImage(pathToImage);
        } catch (IOException e) {
            e.printStackTrace();
        }
        drawFrame(corner, x, y, width, height, graphics);
    }

    /**
     * The border image is split at half its width: corners come from its quadrants, and edges
     * repeat the pixel column or row at borderSize - 1. The image height should be at least its
     * width minus one. A null image draws nothing.
     */
    public static void drawFrame(Image border, int x, int y, int width, int height, Graphics graphics) {
        if (border == null) {
            return;
        }
        int borderSize = border.getWidth() / 2;
        graphics.drawRegion(border, 0, 0, borderSize, borderSize, 0,
                            x, y, Graphics.TOP | Graphics.LEFT);
        // Right and bottom pieces start at borderSize - 1, so a 16-pixel image gives corners from
        // pixels 0-7 and 7-14.
        graphics.drawRegion(border, borderSize - 1, 0, borderSize, borderSize, 0,
                            x + width - borderSize, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(border, borderSize - 1, borderSize - 1, borderSize, borderSize, 0,
                            x + width - borderSize, y + height - borderSize,
                            Graphics.TOP | Graphics.LEFT);
        graphics.drawRegion(border, 0, borderSize - 1, borderSize, borderSize, 0,
                            x, y + height - borderSize, Graphics.TOP | Graphics.LEFT);
        // With width 40 and borderSize 8, this draws 25 one-pixel columns from x+8 to x+32,
        // overlapping the right corner by one column.
        for (int i = 0; i < width + 1 - borderSize * 2; i++) {
            // TOP side
            graphics.drawRegion(border, borderSize - 1, 0, 1, borderSize, 0,
                                x + borderSize + i, y, Graphics.TOP | Graphics.LEFT);
            // BOTTOM side
            graphics.drawRegion(border, borderSize - 1, borderSize - 1, 1, borderSize, 0,
                                x + borderSize + i, y + height - borderSize,
                                Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < height + 1 - borderSize * 2; i++) {
            // LEFT side
            graphics.drawRegion(border, 0, borderSize - 1, borderSize, 1, 0,
                                x, y + borderSize + i, Graphics.TOP | Graphics.LEFT);
            // RIGHT side
            graphics.drawRegion(border, borderSize - 1, borderSize - 1, borderSize, 1, 0,
                                x + width - borderSize, y + borderSize + i,
                                Graphics.TOP | Graphics.LEFT);
        }
    }

    /*
     * Draws a filled rect with a border image.
     */
    public static void drawFilledFrame(String path, int x, int y, int width, int height, Graphics graphics) {
        // The black fill goes first so the frame is drawn over it.
        graphics.setColor(0x00000000);
        graphics.fillRect(x, y, width, height);
        drawFrameFromPath(path, x, y, width, height, graphics);
    }

    /* Tiles the specified image across the whole clip rect of graphics.
       @param path the path to the image
       @param graphics the graphics that should be tiled */
    public static void tileImage(String path, Graphics graphics) {
        // Tiles start at 0,0 and cover the clip width and height, not the clip origin. Edge tiles
        // may overrun and are cut only by the clip.
        Image imageToTile = null;
        try {
            imageToTile = Image.createImage(path);
            int imageWidth = imageToTile.getWidth();
            int imageHeight = imageToTile.getHeight();
            int x, y = 0;
            while (y < graphics.getClipHeight()) {
                x = 0;
                while (x < graphics.getClipWidth()) {
                    graphics.drawImage(imageToTile, x, y, Graphics.TOP | Graphics.LEFT);
                    x += imageWidth;
                }
                y += imageHeight;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /* Tiles the specified image across the specified rect of graphics.
       @param path the path to the image
       @param graphics the graphics that should be tiled
       @param x the x start coordinate of the rectangle to tile
       @param y the y start coordinate of the rectangle to tile
       @param width the rectangle's width
       @param height the rectangle's height */
    public static void tileImageFileInRect(String path, Graphics graphics, int x, int y, int width,
                                           int height) {
        // Loads the image on every call. A load failure leaves the rect untouched.
        Image imageToTile = null;
        try {
            imageToTile = Image.createImage(path);
            int imageWidth = imageToTile.getWidth();
            int imageHeight = imageToTile.getHeight();
            int posX, posY = 0;
            while (posY < height) {
                posX = 0;
                while (posX < width) {
                    // if drawing an image at a position results in the image
                    // being
                    // drawn partly outside of the rect to tile, we need to clip
                    // the image at the borders - if we're in the far right and
                    // bottom
                    // part of the rect, we'll have to clip both the bottom and
                    // right part
                    // of the image.
                    if (posY + imageHeight > height && posX + imageWidth > width) {
                        graphics.
                                drawRegion(imageToTile, 0, 0, width - posX, height - posY, 0,
                                           x + posX, y + posY, Graphics.TOP | Graphics.LEFT);
                    } else if (posY + imageHeight > height) {
                        graphics.drawRegion(imageToTile, 0, 0, imageWidth,
                                            height - posY, 0, x + posX, y + posY,
                                            Graphics.TOP | Graphics.LEFT);
                    } else if (posX + imageWidth > width) {
                        graphics.drawRegion(imageToTile, 0, 0, width - posX,
                                            imageHeight, 0, x + posX, y + posY,
                                            Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(imageToTile, x + posX, y + posY,
                                           Graphics.TOP | Graphics.LEFT);
                    }
                    posX += imageWidth;
                }
                posY += imageHeight;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /* Tiles the specified image across the specified rect of graphics.
       @param imageToTile the image to tile
       @param graphics the graphics that should be tiled
       @param x the x start coordinate of the rectangle to tile
       @param y the y start coordinate of the rectangle to tile
       @param width the rectangle's width
       @param height the rectangle's height */
    public static void tileImageInRect(Image imageToTile, Graphics graphics, int x, int y,
                                       int width, int height) {
        // Same tiling as tileImageFileInRect. With width 50 and 16-pixel tiles, it draws at 0, 16
        // and 32, then a 2-pixel-wide slice at 48.
        int imageWidth = imageToTile.getWidth();
        int imageHeight = imageToTile.getHeight();
        int posX, posY = 0;
        while (posY < height) {
            posX = 0;
            while (posX < width) {
                if (posY + imageHeight > height && posX + imageWidth > width) {
                    graphics.
                            drawRegion(imageToTile, 0, 0, width - posX, height - posY, 0, x + posX,
                                       y + posY, Graphics.TOP | Graphics.LEFT);
                } else if (posY + imageHeight > height) {
                    graphics.drawRegion(imageToTile, 0, 0, imageWidth,
                                        height - posY, 0, x + posX, y + posY,
                                        Graphics.TOP | Graphics.LEFT);
                } else if (posX + imageWidth > width) {
                    graphics.drawRegion(imageToTile, 0, 0, width - posX,
                                        imageHeight, 0, x + posX, y + posY,
                                        Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(imageToTile, x + posX, y + posY,
                                       Graphics.TOP | Graphics.LEFT);
                }
                posX += imageWidth;
            }
            posY += imageHeight;
        }
    }

    /**
     * Averages R, G and B per pixel, so 0x306090 becomes (48+96+144)/3 = 96, giving 0x606060.
     * Alpha is dropped and the result is opaque.
     */
    public static Image toGrayscale(Image colorfulImage) {
        int imgHeight = colorfulImage.getHeight();
        int imgWidth = colorfulImage.getWidth();
        int[] pixel = new int[imgHeight * imgWidth];
        colorfulImage.getRGB(pixel, 0, imgWidth, 0, 0, imgWidth, imgHeight);
        // The 1x1 image only provides a Graphics to split and pack colour components.
        Image dummy = Image.createImage(1, 1);
        Graphics g = dummy.getGraphics();
        // Iterate over the image pixel by pixel
        for (int x = 0; x < imgWidth; x++) {
            for (int y = 0; y < imgHeight; y++) {
                // Read pixel color
                g.setColor(pixel[x + (y * imgWidth)]);
                // Calculate grey value
                int colorValue = (g.getRedComponent() + g.getGreenComponent() + g.getBlueComponent()) / 3;
                // Paint pixel grey
                g.setColor(colorValue, colorValue, colorValue);
                // Write grey pixel into array
                pixel[x + (y * imgWidth)] = g.getColor();
            }
        }
        return Image.createRGBImage(pixel, imgWidth, imgHeight, false);
    }

    /**
     * Bars with an index below lvl get their colour and the rest are black. lvl 0 or less leaves
     * all bars black, and 5 or more colours all of them. Each bar is 3x3 pixels, placed as an
     * offset from the clip centre.
     */
    public static void drawLevelBars(Graphics g, int lvl) {
        g.setColor(255, 255, 0);
        final int[][] BAR_COORDS = new int[][] {{85, 124}, {88, 116}, {91, 108}, {95, 100}, {99, 91}};
        for (int i = 0; i < 5; i++) {
            g.setColor(i < lvl ? BAR_COLORS[i][0] : 0, i < lvl ? BAR_COLORS[i][1] : 0,
                       i < lvl ? BAR_COLORS[i][2] : 0);
            g.fillRect(g.getClipWidth() / 2 + BAR_COORDS[i][0], g.getClipHeight() / 2 - BAR_COORDS[i][1], 3, 3);
        }
    }

    /**
     * Cut text ends in ';'. The first pass keeps as many chars as 'v' widths fit. Each later pass
     * drops two chars and re-adds ';', a net loss of one.
     */
    public static String wrapText(String text, BitmapFont font, final int widthRestriction) {
        // give a crude estimate of the maximum number of chars that could fit
        // w/o horizontal scrolling
        int charsAlmostFit = widthRestriction / font.charWidth('v');
        // first iteration over string: cut redundant chars
        if (charsAlmostFit < text.length()) {
            text = text.substring(0, charsAlmostFit);
            text = text.concat(";");
        }
        // second iteration over string: recompute width and cut further if
        // necessary
        int textWidth = font.stringWidth(text);
        while (textWidth > widthRestriction) {
            text = text.substring(0, text.length() - 2);
            text = text.concat(";");
            textWidth = font.stringWidth(text);
        }
        return text;
    }
}
