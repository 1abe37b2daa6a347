/*
 * Drives an offscreen canvas by hand, so each screen can be reached and drawn without the game
 * thread. open puts the canvas on the menu, sets a row and select, calls updateMenu once, then
 * paints. The last test counts the process's open file descriptors around many paints.
 */
package TelvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

public class ScreensTest {

    private Graphics g;

    /** Chooses a menu row the way the player does, and paints the screen it opens. */
    private MazeCanvas canvas() {
        MazeCanvas c = Phone.offscreen();
        g = Image.createImage(c.getWidth(), c.getHeight()).getGraphics();
        return c;
    }

    private void open(MazeCanvas c, int row, int screen) {
        c.screen = 2;
        c.selection = row;
        c.selectPressed = true;
        // Only one update runs, so the expected screen must follow from a single select.
        c.updateMenu();
        assertEquals(screen, c.screen);
        c.paint(g);
    }

    @Test
    public void everyScreenPaintsAWholeFrame() {
        MazeCanvas c = canvas();
        c.screen = 0;
        c.paint(g);
        c.screen = 2;
        c.paint(g);
        open(c, 0, 3);
        open(c, 3, 4);
        open(c, 2, 6);
        open(c, 4, 5);
        for (int page = 0; page < c.helpPageCount; page++) {
            c.selection = page;
            c.needsRedraw = true;
            c.paint(g);
        }
    }

    @Test
    public void helpHasTheAboutPageAndThePagesOfHelpText() {
        MazeCanvas c = canvas();
        open(c, 4, 5);
        // Page -1 is passed, and the returned value plus one is taken as the number of text pages;
        // the help screen adds the about page to them.
        int textPages = c.drawWrappedText(g, "/help.txt", -1, 9, 9, c.getHeight() - 18) + 1;
        assertTrue("help.txt fills more than one page", textPages > 1);
        assertEquals(textPages + 1, c.helpPageCount);
        c.selection = c.helpPageCount - 1;
        // Holding right on the last page must not move past it.
        c.rightHeld = true;
        c.updateHelp();
        assertEquals("the last page stays the last", c.helpPageCount - 1, c.selection);
    }

    @Test
    public void screensThatReadTheirTextsEveryFrameCloseThem() {
        MazeCanvas c = canvas();
        open(c, 2, 6);
        // The cast needs a Unix-like JVM, whose bean reports the count of open file descriptors.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        // High scores without a name, help, the score prompt and the closing text.
        for (int frame = 0; frame < 100; frame++) {
            for (int screen = 5; screen <= 8; screen++) {
                c.screen = screen;
                c.selection = 1;
                c.needsRedraw = true;
                c.paint(g);
            }
        }
        // 400 paints that each read a text file would leave hundreds of descriptors if streams
        // stayed open; 50 allows for other files opened meanwhile.
        assertTrue("no stream is left open", os.getOpenFileDescriptorCount() < open + 50);
    }
}
