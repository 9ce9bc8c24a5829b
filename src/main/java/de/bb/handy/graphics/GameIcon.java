/*
 * Holds an icon's image together with display strings, slot, order and free user data, and can
 * show the image in gray. setColored(false) derives a grayscale copy through
 * GraphicsUtil.toGrayscale, and getImage picks the color or gray image from the colored flag.
 */
package de.bb.handy.graphics;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class GameIcon {
    private boolean colored = true;
    private Image colorImage;
    /**
     * Set only by setColored(false) while a color image is loaded, so setColored must follow
     * loadImage or the gray copy is missing or stale.
     */
    private Image grayImage = null;

    public Image pressedImage;

    public Image hoverImage;

    public Object userData;

    public String name;

    public String description;

    public String note;

    public String caption;

    public int slot;

    public int order;
    public boolean enabled = true;

    public GameIcon(String name) {
        this.name = name;
        description = "";
        colorImage = null;
    }

    public GameIcon(int order, String name) {
        this.name = name;
        description = "";
        colorImage = null;
        this.order = order;
    }

    /**
     * Constructs a new icon from an image path and descriptional strings.
     * @param imagePath the path to the image file
     * @param name the name of the icon
     * @param description the description of the icon
     */
    public GameIcon(String imagePath, String name, String description) {
        this.loadImage(imagePath);
        this.name = name;
        this.description = description;
    }

    /**
     * On IOException the stack trace is printed and colorImage keeps its old value, which is null
     * when called from the constructor.
     */
    public final void loadImage(String imagePath) {
        try {
            this.colorImage = Image.createImage(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public GameIcon(String imagePath, String name, String description, String note) {
        this(imagePath, name, description);
        this.note = note;
    }

    public final void setColored(boolean colored) {
        this.colored = colored;
        if (!colored && null != this.colorImage) {
            grayImage = GraphicsUtil.toGrayscale(colorImage);
        }
    }

    public final Image getImage() {
        return colored ? colorImage : grayImage;
    }
}
