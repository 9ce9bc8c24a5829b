/*
 * Shows a scrollable text popup with a tiled, framed background and closes it on a key press or
 * after a timer, reporting the result to a GuiCallback. Text comes in through loadText or by
 * editing the view returned by getView; both set redraw, so the next draw rebuilds the background
 * image at the view's current size. handleKey, the timer task and dismiss share the running flag.
 * Every report goes through the same params table: its "id" entry is fixed at construction, while
 * "dialog", "outcome" and "lkp" are overwritten on each close.
 */
package de.bb.monster.handy.screens;

import de.bb.handy.gui.GuiCallback;
import de.bb.handy.gui.Popup;
import de.bb.handy.gui.BaseScreen;
import de.bb.handy.graphics.GraphicsUtil;
import de.bb.handy.graphics.ScrollTextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A popup window that shows a text. The scroll keys move the text, any other
 * key or the optional timer closes the dialog and reports the outcome to the
 * listener.
 */
public final class InfoDialogScreen implements Popup {

    /**
     * Cleared by dismiss and by the timer task; isActive reports it.
     */
    private boolean running = true;

    private GuiCallback listener;

    private ScrollTextView view;

    private Timer timer = null;

    private Hashtable params = new Hashtable();

    private Image image;

    /**
     * Set whenever the text may have changed size, and draw rebuilds the image only while it is
     * true. It starts false, so a draw before loadText or getView shows no background.
     */
    private boolean redraw;

    public InfoDialogScreen(BaseScreen screen, Graphics graphics) {
        this.view = new ScrollTextView(BaseScreen.font, BaseScreen.font, graphics);
        params.put("id", "unidentified");
    }

    public InfoDialogScreen(BaseScreen screen, Graphics graphics, String identifier) {
        this(screen, graphics);
        params.put("id", identifier);
    }

    public final void setListener(GuiCallback listener) {
        this.listener = listener;
    }

    public final void dismiss() {
        System.out.println("CANCELED: " + this);
        running = false;
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Get the view associated with this dialog.
     */
    public final ScrollTextView getView() {
        // The caller may change the text through the returned view, so the background is rebuilt
        // on the next draw.
        redraw = true;
        return view;
    }

    public final boolean isActive() {
        return running;
    }

    public final boolean handleKey(int lkp) {
        boolean result = false;
        // Key 2 closes with outcome "cancel", and the dialog is dismissed even when no listener is
        // set.
        if (lkp == 2) {
            result = true;
            dismiss();

            if (listener == null) {
                return result;
            }

            params.put("dialog", "InfoDialog");
            params.put("outcome", "cancel");
            params.put("lkp", String.valueOf(lkp));

        } else if (lkp == 1 || lkp == 6 || (lkp == 8 && !view.isScrolledToEnd())) {
            // these keys scroll the text instead of closing the dialog
            if (lkp == 1) {
                view.scroll(-16);
            }
            // Key 8 only lands here while more text remains below; once the view is at its end,
            // the same key falls through and closes with "ok".
            if (lkp == 6 || lkp == 8) {
                view.scroll(16);
            }
            // Scrolling keys return false and leave the dialog open.
            return result;

        } else {
            // Every other key, and key 8 at the end of the text, closes with outcome "ok".
            result = true;
            dismiss();

            if (listener == null) {
                return result;
            }

            params.put("dialog", "InfoDialog");
            params.put("outcome", "ok");
            params.put("lkp", String.valueOf(lkp));
        }

        // Reached only on a close with a listener set; params still holds the "id" from
        // construction.
        listener.handleData(params);

        return result;
    }

    public final void draw(Graphics graphics) {
        if (redraw) {
            buildImage();
        }
        if (image != null) {
            graphics.drawImage(image, view.getLeft(), view.getTop(), Graphics.TOP | Graphics.LEFT);
        }

        view.paint();

        if (listener != null) {
            listener.popupDrawn(this);
        }
    }

    /**
     * Fill the text view with content read from the specified resource path.
     */
    public final void loadText(String location) {
        StringBuffer helpText = new StringBuffer();
        try {
            InputStream is = getClass().getResourceAsStream(location);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            // Reads in 32-char chunks until read returns -1, so text of any length is appended
            // whole.
            char[] cbuf = new char[32];
            int lenRead;
            while ((lenRead = isr.read(cbuf, 0, cbuf.length)) > -1) {
                helpText.append(cbuf, 0, lenRead);
            }
            isr.close();
        } catch (IOException e) {
            // On a read error, the text gathered so far is still put into the view.
            e.printStackTrace();
        }

        view.setText(helpText.toString());
        redraw = true;
    }

    /**
     * Closes the dialog with the outcome "timeout" after the given time.
     */
    public final void startTimer(int time) {
        timer = new Timer();
        // Delay and period are both time, but the task cancels itself and its timer on the first
        // run, so it fires once, time milliseconds after the call, on the timer's own thread.
        timer.schedule(new TimerTask() {
            public final void run() {
                running = false;
                this.cancel();
                timer.cancel();

                if (listener == null) {
                    return;
                }

                params.put("dialog", "InfoDialog");
                params.put("outcome", "timeout");
                listener.handleData(params);

            }
        }, time, time);

    }

    /**
     * Renders the dialog background into an off-screen image.
     */
    private void buildImage() {

        int h = view.getViewHeight();
        int w = view.getWidth();
        // The image matches the view's current width and height, which is why it is recreated
        // rather than reused whenever redraw is set.
        image = Image.createImage(w, h);
        Graphics g = image.getGraphics();

        GraphicsUtil.tileImageFileInRect("/screen/muster_idialog.png", g, 0, 0, w, h);
        GraphicsUtil.drawFrameFromPath("/screen/info.png", 0, 0, w, h, g);

        redraw = false;
    }

}
