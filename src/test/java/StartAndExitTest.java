/*
 * Drives the game in the emulator through three paths: the loading screens into the main menu,
 * quitting from the root menu, and toggling both options then starting again to see them kept.
 * Each test reads RaceCanvas fields directly and polls with Emulator.waitFor, so the asserts
 * follow the game's own timing rather than fixed sleeps. The "memory" and "file" arguments pick
 * the storage, and only the "file" run expects settings to outlive the first canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartAndExitTest {

    @Test
    public void loadingScreensLeadToTheMainMenu() throws Exception {
        long start = System.currentTimeMillis();
        RaceCanvas rc = Emulator.launch("memory", 4);
        assertEquals(3, rc.screenMode);
        assertEquals(3, rc.screenId);
        // The first screen moves on by itself after 8 s; the second loads the rest with its bar
        Emulator.waitFor(() -> rc.screenId != 3, 15000);
        // The bound sits half a second under the 8 s the first screen waits, leaving room for
        // timer granularity without letting an early jump pass.
        assertTrue(System.currentTimeMillis() - start >= 7500);
        Emulator.waitFor(() -> rc.screenId == 1 && !rc.loadingFlag, 5000);
        // Both checks pin the end of loading: progress stops at 256 and imageCount has reached the
        // length of the images array.
        assertEquals(256, rc.progress);
        assertEquals(rc.images.length, rc.imageCount);
        Emulator.press(Emulator.FIVE);
        Emulator.waitFor(() -> rc.screenMode == 1 && rc.menuReady, 5000);
        assertEquals(0, rc.currentMenuId);
        assertEquals("UN JUGADOR", rc.itemText[0]);
        assertEquals("Salir", rc.softKeyRight);
        // a key in the frame before the first sheets are set up leaves the game running
        RaceCanvas early = Emulator.launch("memory", 1);
        Emulator.press(Emulator.FIVE);
        // The game passes this step only if frameNumber keeps advancing after the key, which shows
        // the canvas did not stop on the early press.
        Emulator.waitFor(() -> early.frameNumber > 5, 5000);
    }

    @Test
    public void backAtTheRootEndsTheMidlet() throws Exception {
        RaceCanvas rc = Emulator.start("memory");
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(rc.quitting);
        // the wait screen: black, with its line in white
        Image shot = Image.createImage(128, 127);
        // Painting into an offscreen image lets the test read pixels back, and the row of 128
        // values covers the top line of the wait screen.
        rc.paint(shot.getGraphics());
        int[] row = new int[128];
        shot.getRGB(row, 0, 128, 0, 0, 128, 1);
        assertEquals(0, row[0] & 0xFFFFFF);
        Emulator.waitFor(() -> CTmidlet.screen == null, 5000);
        // Both waits are needed: the screen field clears first, and only later does the emulator
        // stop reporting CTmidlet as the current MIDlet.
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof CTmidlet), 5000);
        assertNull(rc.dataBuffers);
    }

    @Test
    public void optionsStaySetAfterARestart() throws Exception {
        RaceCanvas rc = Emulator.start("file");
        byte sound = rc.gameSettings[0];
        byte music = rc.gameSettings[1];
        openOptions();
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        // Each SELECT flips its setting between 0 and 1, so the expected value is 1 minus the
        // value read before.
        assertEquals(1 - sound, rc.gameSettings[0]);
        assertEquals(1 - music, rc.gameSettings[1]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> CTmidlet.screen == null, 5000);

        RaceCanvas again = Emulator.start("file");
        assertFalse(again == rc);
        assertEquals(1 - sound, again.gameSettings[0]);
        assertEquals(1 - music, again.gameSettings[1]);
        openOptions();
        // Worked case: with sound 0 at the start, the stored byte is now 1, and 16 - 0 picks
        // string 16 "Sí". So the first item reads "EFECTOS SÍ".
        assertEquals(again.getString(9).toUpperCase() + " " + again.getString(16 - sound).toUpperCase(), again.itemText[0]);
    }

    // Main menu entry 3 opens the options
    static void openOptions() throws Exception {
        Emulator.choose(3);
        // Id 6 is the menu whose two items carry the effects and music toggles.
        assertEquals(6, RaceCanvas.instance.currentMenuId);
    }
}
