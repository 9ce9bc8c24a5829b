package de.bb.handy.graphics;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import de.bb.handy.graphics.font.BitmapFont;
import de.bb.monster.handy.util.Tokenizer;

/**
 * This class is responsible for drawing a scrolling text view for text that
 * may be too big for the screen.
 */
public final class ScrollTextView {

    /**
     * The three tables share the integer keys 0..size-1. The next key is texts.size(), so keys
     * must stay contiguous.
     */
    private Hashtable texts;
    private Hashtable images;
    /**
     * Line types 0 and 1 are text, and type 2 is an image with a caption.
     */
    private Hashtable lineTypes;
    private BitmapFont regularFont;
    private BitmapFont headingFont;
    private Graphics graphics;
    /* useful for views that should always be displayed in the same screen
       position, no matter how much content they have */
    private boolean fixedPosition = false;

    private int viewBottom;
    /**
     * Stays 0 unless the width constructor sets it, which makes appendToLast move any text with
     * width to a new line.
     */
    private int maxWidth = 0;
    /**
     * Heading font height plus lineSpacing. It stays 0 without a heading font.
     */
    private int lineHeight;

    private int lineSpacing = 2;

    /** absolute position of content in pixels */
    public int contentX = -1;

    private int contentY = -1;

    /** absolute size of content in pixels */
    private int contentWidth = 0;

    private int clipWidth;
    private int clipHeight;

    private int scrollOffset = 0;

    public ScrollTextView(BitmapFont regularFont, BitmapFont headingFont, Graphics graphics) {

        this.texts = new Hashtable();
        this.lineTypes = new Hashtable();
        this.images = new Hashtable();
        this.graphics = graphics;
        this.headingFont = headingFont;
        this.regularFont = regularFont;
        if (headingFont != null) {
            lineHeight = headingFont.getHeight() + lineSpacing;
        }
        if (headingFont == null && regularFont == null) {
            System.out.println("[ScrollYText] Font initialisation error");
        }
        // The clip size is captured once, so later clip changes are not picked up.
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    /**
     * In a fixed view, recalculateLayout only recentres horizontally and keeps the given y and
     * bottom.
     */
    public ScrollTextView(BitmapFont regularFont, BitmapFont headingFont, Graphics graphics, int y, int height) {
        this(regularFont, headingFont, graphics);
        this.contentY = y;
        this.viewBottom = contentY + height;
        this.fixedPosition = true;
    }

    public ScrollTextView(BitmapFont regularFont, BitmapFont headingFont, Graphics graphics, int width) {
        this(regularFont, headingFont, graphics);
        // The 20 pixels leave 10 on each side, matching getLeft and getWidth.
        this.maxWidth = width - 20;
    }

    public final void addImageLine(Image image, String description) {
        Integer lineNumber = new Integer(texts.size()); // otherwise, no autoboxing
        texts.put(lineNumber, description);
        lineTypes.put(lineNumber, new Integer(2)); // otherwise, no autoboxing
        images.put(lineNumber, image);
        recalculateLayout();
    }

    /** Adds a String to be drawn with the respective type. */
    public final void addLine(int fontType, String text) {
        Integer lineNumber = new Integer(texts.size()); // otherwise, no autoboxing
        // The text is trimmed and must not be null.
        texts.put(lineNumber, text.trim());
        lineTypes.put(lineNumber, new Integer(fontType)); // otherwise, no autoboxing
        recalculateLayout();
    }

    /** Removes all Strings from the TextView */
    public final void clear() {
        texts.clear();
        lineTypes.clear();
        images.clear();
        recalculateLayout();
    }

    /** Adds a whole block of text and divides it into lines.
     * @param text The text string to be displayed. */
    public final void addWrappedText(int fontType, String text, int width) {
        // Width 240 with 4-pixel spaces gives 220 / 4 - 5 = 50 chars per line.
        int maxCharsPerLine = (width - 20) / spaceWidth(fontType) - 5;
        StringBuffer line = new StringBuffer();
        StringBuffer word = null;
        Tokenizer paragraphTk = new Tokenizer(text, "\t\n\r", false);
        while (paragraphTk.hasMoreTokens()) {
            String paragraph = paragraphTk.nextToken();
            if (line.length() > 0) {
                addLine(fontType, line.toString().replace('_', ' '));
                line = new StringBuffer();
            }
            Tokenizer lineTk = new Tokenizer(paragraph, " ", true);
            while (lineTk.hasMoreTokens()) {
                String currentToken = lineTk.nextToken();
                // a line will exceed the defined limitations if
                // the current line's StringBuffer + the current token have
                // more chars than maxCharsPerLine
                if ((line.length() + currentToken.length() + 1) > maxCharsPerLine) {
                    // Underscores become spaces only here, after the line has been measured.
                    addLine(fontType, line.toString().replace('_', ' '));
                    line = new StringBuffer();
                }
                line.append(currentToken);
            }
        }
        addLine(fontType, line.toString().replace('_', ' '));
    }

    /**
     * Type 0 is measured with the regular font, all other types with the heading font.
     */
    private int spaceWidth(int fontType) {
        return (fontType == 0) ? regularFont.charWidth(' ') : headingFont.charWidth(' ');
    }

    /**
     * Appends a string to the last line. If this would lead to the line
     * exceeding the width, a new line is created an the String appended there.
     * @param text the text to either be appended to the last line or the whole
     * text displayed in a new line.
     */
    public final void appendToLast(String text) {
        // Needs at least one existing line. Width is measured with the heading font.
        String lastLine = (String) texts.get(new Integer(texts.size() - 1));
        int lastWidth = headingFont.charsWidth(lastLine.toCharArray(), lastLine.length());
        lastWidth += headingFont.charsWidth(text.toCharArray(), text.length());
        if (lastWidth > maxWidth) {
            addWrappedText(1, text, clipWidth);
        } else {
            texts.put(new Integer(texts.size() - 1), lastLine + text);
        }
        recalculateLayout();
    }

    public final void removeLastChar() {
        String line;
        // Does nothing while only one line exists. An empty last line is removed instead of
        // shortened.
        if (null != texts.get(new Integer(texts.size() - 1)) && texts.size() > 1) {
            line = texts.get(new Integer(texts.size() - 1)).toString();
            String charRemovedLine;
            if (line.length() > 0) {
                charRemovedLine = line.substring(0, line.length() - 1);
                texts.put(new Integer(texts.size() - 1), charRemovedLine);
            } else {
                // remove empty line
                texts.remove(new Integer(texts.size() - 1));
            }
            recalculateLayout();
        }
    }

    /**
     * Returns the x coordinate in pixel of where the last line ends.
     * @return the x coordinate
     */
    public final int getLastLineEndX() {
        String lastLine = (String) texts.get(new Integer(texts.size() - 1));
        return contentX + headingFont.charsWidth(lastLine.toCharArray(), lastLine.length());
    }

    /**
     * Returns the absolute y position of the last line.
     * @return the y of the last line
     */
    public final int getLastLineY() {
        // Assumes every line is one heading font height tall.
        return contentY + (texts.size() - 1) * headingFont.getHeight();
    }

    /**
     * All text is measured with the heading font. Image lines add the image width and height.
     */
    private void recalculateLayout() {
        int contentHeight = 0;
        int lineWidth;
        contentWidth = 0;
        // recalculate content width and height
        for (int i = 0; i < texts.size(); i++) {
            lineWidth = headingFont.charsWidth((((String) texts.get(new Integer(i)))).toCharArray(),
                                               (((String) texts.get(new Integer(i)))).length());
            Image theImage = (Image) images.get(new Integer(i));
            if (theImage != null) {
                lineWidth += theImage.getWidth();
                contentHeight += theImage.getHeight();
            } else {
                contentHeight += lineHeight;
            }
            if (lineWidth > contentWidth) {
                contentWidth = lineWidth;
            }
        }

        // calculate position of content
        contentX = (clipWidth / 2) - (contentWidth / 2);
        if (fixedPosition) {
            return;
        }
        // Tall content is capped 20 pixels short of the clip: a clip of 320 gives contentY 10 and
        // viewBottom 302. Short content is centred: height 100 in 320 gives contentY 110 and
        // viewBottom 200.
        int maxHeight = clipHeight - 20;
        if (contentHeight > maxHeight) {
            contentY = clipHeight / 2 - maxHeight / 2;
            viewBottom = clipHeight - contentY - 8;
        } else {
            contentY = (clipHeight - contentHeight) / 2;
            viewBottom = (contentY + contentHeight) - 10;
        }
    }

    /** Draws the text contained within. */
    public final void paint() {
        int height;
        int minLine = 0; // Index of first line to be drawn
        int maxLine = texts.size() - 1; // Index of last line to be drawn
        int theHeight = 0;
        int skippedHeight = 0;
        // Lines starting above scrollOffset are skipped whole, so drawing always begins at a line
        // boundary at contentY. Collection stops at the first line past the view height less 5,
        // and that line is still drawn.
        for (int i = 0; i < texts.size(); i++) {
            // skip suspended content
            if (theHeight < scrollOffset) {
                minLine++;
            } else {
                if (i == minLine) {
                    skippedHeight = theHeight;
                } else if ((theHeight - skippedHeight) > (viewBottom - contentY - 5)) {
                    // skip # of view capacity
                    maxLine = i;
                    break;
                }
            }
            if (((Integer) lineTypes.get(new Integer(i))).intValue() == 2) {
                height = ((Image) images.get(new Integer(i))).getHeight();
            } else {
                height = headingFont.getHeight();
            }
            theHeight += height;
        }
        int plottedHeight = contentY;
        for (int i = minLine; i <= maxLine; i++) {
            // Unboxing fails for a missing type. Types 0 and 1 both use the heading font.
            switch ((Integer) lineTypes.get(new Integer(i))) {
                case 0:
                case 1:
                    headingFont.drawString(graphics, ((String) texts.get(new Integer(i))),
                                           contentX, plottedHeight,
                                           Graphics.TOP | Graphics.LEFT);
                    plottedHeight += headingFont.getHeight();
                    break;
                case 2:
                    Image theImage = (Image) images.get(new Integer(i));
                    graphics.drawImage(theImage, contentX, plottedHeight,
                                       Graphics.TOP | Graphics.LEFT);
                    // The caption sits 2 pixels right of the image, vertically centred on it.
                    headingFont.drawString(graphics,
                                           (String) texts.get(new Integer(i)),
                                           contentX + theImage.getWidth() + 2, plottedHeight
                                           + theImage.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                    plottedHeight += theImage.getHeight();
                    break;
                default:
                    System.out.println("[Scrolltext] Fehler beim Zeichnen");
            }
        }
    }

    /** Returns the needed height for displaying all contents. */
    public final int getViewHeight() {
        // Adds 20 for the outer margin and 8 more below.
        return viewBottom - contentY + 20 + 8; // + Rand
    }

    public final int getWidth() {
        return contentWidth + 20;
    }

    /** Moves the text by scrollSpeed pixels. */
    public final void scroll(int scrollSpeed) {
        // The upper clamp runs last, so when the content fits the view the offset ends at zero or
        // below.
        scrollOffset += scrollSpeed;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (scrollOffset > totalContentHeight() - (viewBottom - contentY)) {
            scrollOffset = totalContentHeight() - (viewBottom - contentY);
        }
    }

    /**
     * Returns true if the text was scrolled to the end
     * @return if the text was scrolled to the end
     */
    public final boolean isScrolledToEnd() {
        // Also true whenever the content fits inside the view.
        return (scrollOffset >= totalContentHeight() - (viewBottom - contentY)) ? true : false;
    }

    /** Return the leftmost position of the ScrollYText. */
    public final int getLeft() {
        return contentX - 10;
    }

    /** Returns the topmost position of the ScrollYText. */
    public final int getTop() {
        return contentY - 10;
    }

    private int totalContentHeight() {
        int height = 0;
        for (int i = 0; i < texts.size(); i++) {
            if (((Integer) lineTypes.get(new Integer(i))).intValue() == 2) {
                height += ((Image) images.get(new Integer(i))).getHeight();
            } else {
                height += headingFont.getHeight();
            }
        }
        return height;
    }

    /**
     * Sets the text for the ScrolLTextView. Newline characters are replaced by
     * new line instances which are resposible for wrapping in a line specific way
     * and breaking the text up in several lines. They also determine if a heading
     * or a regular font is used.
     * @param text
     */
    public final void setText(String text) {
        Tokenizer lineTK;
        String currentLine = null;
        // Newline and '#' both separate lines. A leading '*' gives an unwrapped type 0 line
        // without the star. Other lines are wrapped as type 1 to the clip width.
        lineTK = new Tokenizer(text, "\n#");
        while (lineTK.hasMoreTokens()) {
            currentLine = lineTK.nextToken();
            if (currentLine.startsWith("*")) {
                addLine(0, currentLine.substring(1));
            } else {
                addWrappedText(1, currentLine, clipWidth);
            }
        }
    }
}
