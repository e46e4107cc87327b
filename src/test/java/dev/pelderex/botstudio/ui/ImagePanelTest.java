/*
 * Drives an ImagePanel with synthetic mouse events and records each listener call as a string, so
 * one list comparison checks both the calls and their order. Events go in as panel pixels and come
 * out as image pixels, divided by the zoom factor. The action the listener returns decides whether
 * a release ends a crop or reports a relative click.
 */
package dev.pelderex.botstudio.ui;

import static org.junit.jupiter.api.Assertions.*;

import dev.pelderex.botstudio.BotStudio;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The UI tab's screenshot panel reports crops, the mouse and relative clicks in image pixels. */
class ImagePanelTest {

    /**
     * Listener calls in arrival order, as "crop x,y,w,h", "moved x,y" or "relative dx,dy".
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The panel reads this through getAction, so a test switches the mode just by assigning it.
     */
    private BotStudio.Action action = BotStudio.Action.DEFAULT;
    /**
     * At 200 x 100 px, the panel's preferred size at zoom 2 is 400 x 200.
     */
    private final BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);

    private final ImagePanel panel = new ImagePanel(100, 100, new ImagePanelListener() {
        public void crop(int x, int y, int w, int h, BufferedImage img) {
            // Compares by identity, so a crop handed any image other than this one is marked "
            // other image".
            calls.add("crop " + x + "," + y + "," + w + "," + h + (img == image ? "" : " other image"));
        }

        public void mouseMoved(int x, int y) {
            calls.add("moved " + x + "," + y);
        }

        public BotStudio.Action getAction() {
            return action;
        }

        public void setClickRelative(int xdiff, int ydiff) {
            calls.add("relative " + xdiff + "," + ydiff);
        }
    });

    private void drag(int x1, int y1, int x2, int y2) {
        // Component.dispatchEvent delivers on the calling thread, so each event's calls are
        // recorded before the next event is sent.
        panel.dispatchEvent(event(MouseEvent.MOUSE_PRESSED, x1, y1));
        panel.dispatchEvent(event(MouseEvent.MOUSE_DRAGGED, x2, y2));
        panel.dispatchEvent(event(MouseEvent.MOUSE_RELEASED, x2, y2));
    }

    private void click(int x, int y) {
        panel.dispatchEvent(event(MouseEvent.MOUSE_PRESSED, x, y));
        panel.dispatchEvent(event(MouseEvent.MOUSE_RELEASED, x, y));
    }

    private MouseEvent event(int id, int x, int y) {
        // Only the drag carries BUTTON1_DOWN_MASK; every event names BUTTON1 as its button and has
        // a click count of 1.
        return new MouseEvent(panel, id, 0, id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    @Test
    void cropsInImagePixelsAtTheZoom() {
        // With no image loaded a drag may still report moves, so only crops are checked and the
        // list is cleared afterwards.
        drag(10, 10, 40, 40); // no image yet: nothing
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("crop")));
        calls.clear();

        panel.updateImage(image);
        panel.setZoomFactor(2.0);
        assertEquals(new Dimension(400, 200), panel.getPreferredSize());
        // At zoom 2, 31,15 is reported as 16,8, so the halves 15.5 and 7.5 come out rounded up.
        panel.dispatchEvent(event(MouseEvent.MOUSE_MOVED, 31, 15));
        // Press at 20,20 and release at 60,40 give image 10,10 with width (60-20)/2 = 20 and
        // height (40-20)/2 = 10; the drag step also reports a move.
        drag(20, 20, 60, 40);
        drag(60, 40, 20, 20); // either direction
        // The move still reports 250,150, but the crop from 190,90 is cut at the image edge:
        // 200-190 = 10 and 100-90 = 10.
        drag(380, 180, 500, 300); // the part outside the image is left out
        click(30, 30); // a click is no crop
        assertEquals(List.of("moved 16,8", "moved 30,20", "crop 10,10,20,10", "moved 10,10", "crop 10,10,20,10",
                "moved 250,150", "crop 190,90,10,10"), calls);

        panel.reset();
        // After reset the preferred size is the image's own size again, as at zoom 1.
        assertEquals(new Dimension(200, 100), panel.getPreferredSize());
    }

    @Test
    void clickRelativeToTheLastCrop() {
        panel.updateImage(image);
        drag(10, 20, 50, 40);
        action = BotStudio.Action.CLICK_RELATIVE;
        panel.reset(); // as BotStudio does after the crop
        panel.setZoomFactor(2.0);
        calls.clear();

        // At zoom 2, 60,50 is image 30,25; minus the last crop's corner 10,20 this gives 20,5.
        click(60, 50); // image pixel 30,25; the panel is reset after it
        // The reset after that click puts the zoom back to 1, so 120,120 minus 10,20 gives
        // 110,100.
        drag(100, 100, 120, 120); // still waiting: the release is the click, no crop
        assertEquals(List.of("relative 20,5", "moved 120,120", "relative 110,100"), calls);
    }
}
