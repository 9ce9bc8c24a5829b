/*
 * Shows a yes/no question popup with a framed background, two button labels and a pulsing frame
 * around the current choice. Text is added with drawText or through getView; each marks the
 * background for rebuilding on the next draw. handleKey moves the choice between the two buttons
 * and, on a confirm key, reports the choice to the listener and closes the dialog. draw paints the
 * image, the text and the selection frame, then advances the pulse.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.handy.gui.BaseScreen;
import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.ScrollTextView;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A popup asking a yes/no question; the choice is reported to the listener.
 */
public final class YesNoDialogScreen implements Popup {

    private boolean running = true;

    private GuiCallback listener;

    private ScrollTextView view;

    private String dialogId;

    private Hashtable params = new Hashtable();

    /**
     * Holds x, y, width and height in screen coordinates, filled by buildImage.
     */
    private int[] yesBounds = { 0, 0, 0, 0 };

    private int[] noBounds = { 0, 0, 0, 0 };

    private boolean yesSelected = false;

    private Image image;

    private int offset = 0;

    private int frame = 0;

    /**
     * Starts as "cancel" with No highlighted, so confirming without a choice answers no.
     */
    private String outcome = "cancel";

    private boolean redraw;

    public YesNoDialogScreen(Graphics graphics, GuiCallback listener, String dialogId) {
        view = new ScrollTextView(BaseScreen.font, BaseScreen.font, graphics);

        // Built at once so the button bounds exist before the first draw; the view is still empty
        // here.
        buildImage();

        this.listener = listener;
        this.dialogId = dialogId;
        params.put("id", this.dialogId);
    }

    public final boolean isActive() {
        return running;
    }

    public final boolean handleKey(int key) {
        // Key 5 selects Yes and key 2 selects No; neither key reports anything.
        if (key == 5) {
            yesSelected = true;
            outcome = "ok";
        } else if (key == 2) {
            yesSelected = false;
            outcome = "cancel";
        } else if ((key == 8 || key == 53)
        && listener != null) {

            // Keys 8 and 53 confirm only when a listener is set; without one the dialog stays
            // open.
            params.put("dialog", "YesNoDialog");
            params.put("outcome", outcome);
            listener.handleData(params);
            dismiss();
        }

        // The outcome is passed to the listener; the key is never consumed here.
        return false;
    }

    public final void draw(Graphics graphics) {
        if (redraw) {
            buildImage();
        }
        if (image != null) {
            graphics.drawImage(image, view.getLeft(), view.getTop(), Graphics.TOP | Graphics.LEFT);
        }

        view.paint();

        drawSelection(graphics);

        // let the selection frame pulse
        if (frame >= 0 && frame <= 8 && (frame % 3 == 0)) {
            offset++;
        } else if (frame >= 9 && frame <= 15 && (frame % 3 == 0)) {
            offset--;
        }
        // frame is compared before the increment, so it resets after the draw that has frame 15.
        if (frame++ >= 15) {
            frame = 0;
        }

        if (listener != null) {
            listener.popupDrawn(this);
        }

    }

    private void buildImage() {
        int x = view.getLeft();
        int y = view.getTop();

        // The extra font height plus 8 pixels below the text holds the button row.
        int h = view.getViewHeight() + BaseScreen.font.getHeight() + 8;
        int buttonWidth = Math.max(BaseScreen.font.stringWidth("Yes"), BaseScreen.font.stringWidth("No"));
        // Wide enough for both labels with 10 pixels of padding each.
        int w = Math.max(view.getWidth(), (buttonWidth + 10) * 2);

        image = Image.createImage(w, h);
        Graphics g = image.getGraphics();

        GraphicsUtil.tileImageFileInRect("/screen/muster_idialog.png", g, 0, 0, w, h);
        GraphicsUtil.drawFrameFromPath("/screen/info.png", 0, 0, w, h, g);

        // The clip of a new image's graphics is the whole image, so the labels sit buttonWidth/2 +
        // 10 left and right of its centre. For example, w 100 and buttonWidth 20 put No at 30 and
        // Yes at 70.
        BaseScreen.font.drawString(g, "No", (g.getClipWidth() / 2) - (buttonWidth / 2) - 10,
                view.getViewHeight() + 4, Graphics.HCENTER | Graphics.VCENTER);
        BaseScreen.font.drawString(g, "Yes", (g.getClipWidth() / 2) + (buttonWidth / 2) + 10,
                view.getViewHeight() + 4, Graphics.HCENTER | Graphics.VCENTER);

        // Bounds are shifted by the view position so drawSelection can use them on the screen.
        // With the numbers above, No spans 19 to 40 and Yes 59 to 80, relative to x.
        noBounds[0] = x + ((g.getClipWidth() / 2) - buttonWidth - 10) - 1;
        noBounds[1] = y + view.getViewHeight() - 1;
        noBounds[2] = buttonWidth + 1;
        noBounds[3] = BaseScreen.font.getHeight() + 1;

        yesBounds[0] = x + ((g.getClipWidth() / 2) + 10) - 1;
        yesBounds[1] = y + view.getViewHeight() - 1;
        yesBounds[2] = buttonWidth + 1;
        yesBounds[3] = BaseScreen.font.getHeight() + 1;

        redraw = false;
    }

    private void drawSelection(Graphics g) {
        if (yesSelected) {
            g.setColor(150, 120, 220);
            // Two rectangles one pixel apart give a two-pixel frame that grows by offset on every
            // side.
            g.drawRect(yesBounds[0] - offset - 1, yesBounds[1] - offset - 1, yesBounds[2] + 2 * offset + 2, yesBounds[3] + 2 * offset + 2);
            g.drawRect(yesBounds[0] - offset, yesBounds[1] - offset, yesBounds[2] + 2 * offset, yesBounds[3] + 2 * offset);
        } else {
            g.setColor(150, 120, 220);
            g.drawRect(noBounds[0] - offset - 1, noBounds[1] - offset - 1, noBounds[2] + 2 * offset + 2, noBounds[3] + 2 * offset + 2);
            g.drawRect(noBounds[0] - offset, noBounds[1] - offset, noBounds[2] + 2 * offset, noBounds[3] + 2 * offset);
        }
    }

    public final void dismiss() {
        running = false;
    }

    public final void drawText(String text, Graphics graphics) {
        redraw = true;
        // Text is wrapped 10 pixels narrower than the target's clip width.
        view.addWrappedText(1, text, graphics.getClipWidth() - 10);
    }

    /**
     * Get the view associated with this dialog.
     */
    public final ScrollTextView getView() {
        redraw = true;
        return view;
    }
}
