/*
 * Drives the main menu of one MIDlet, started once with the "memory" record store, through
 * Emulator's key presses. It checks highlight movement, opening and closing submenus, option
 * toggles saved to record "S", and the help text's scrolling and wrapping. It also calls the
 * private script interpreter and the record helpers directly by reflection. Every test shares the
 * one RaceCanvas, and the @After walks back to menu 0 so the next test starts there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Menu 0: one player, against the CPU, tournament, options (menu 6), help (menu 7: scrolling text
// 8, key screen 10, other background 11)
public class MenuTest {

    /**
     * Set once for all tests, so settings and record contents changed by one test carry into the
     * next; only the menu is put back afterwards.
     */
    static RaceCanvas rc;

    @BeforeClass
    public static void startMidlet() throws Exception {
        rc = Emulator.start("memory");
    }

    @After
    public void backToTheRoot() throws Exception {
        while (rc.currentMenuId != 0) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
    }

    @Test
    public void arrowsMoveTheHighlight() throws Exception {
        // The highlight wraps both ways: with n = 5 and at = 0, down gives 1 and two ups give 4.
        // Bit 128 of itemFlags marks the highlighted item and moves with it.
        int n = rc.menuItemCount;
        int at = rc.menuIndex;
        Emulator.press(Emulator.DOWN);
        assertEquals((at + 1) % n, rc.menuIndex);
        assertEquals(128, rc.itemFlags[rc.menuIndex] & 128);
        assertEquals(0, rc.itemFlags[at] & 128);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals((at + n - 1) % n, rc.menuIndex);
    }

    @Test
    public void selectOpensEachEntryAndBackReturns() throws Exception {
        // Back leaves the highlight on the entry the submenu was opened from (3), not on the first
        // item.
        Emulator.choose(3);
        assertEquals(6, rc.currentMenuId);
        assertEquals("Volver", rc.softKeyRight);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, rc.currentMenuId);
        assertEquals(3, rc.menuIndex);
        Emulator.choose(4);
        assertEquals(7, rc.currentMenuId);
        // Help items 0 to 2 open menus 8, 10 and 11 with menu states 3, 2 and 4. A stack top of 2
        // means the root and help lie below, and select on the page goes back to help on the same
        // item.
        int[] states = {3, 2, 4};
        int[] menus = {8, 10, 11};
        for (int i = 0; i < 3; i++) {
            Emulator.choose(i);
            assertEquals(menus[i], rc.currentMenuId);
            assertEquals(states[i], rc.menuState);
            assertEquals(2, rc.menuStackTop);
            Emulator.press(Emulator.SELECT);
            assertEquals(7, rc.currentMenuId);
            assertEquals(i, rc.menuIndex);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, rc.currentMenuId);
        assertEquals(0, rc.menuStackTop);
    }

    @Test
    public void optionsTurnSoundAndMusicOnAndOff() throws Exception {
        Emulator.choose(3);
        // Items 0 and 1 flip their setting between 0 and 1, and the item text ends with string 15
        // plus the new value, upper-cased. The new value is written at once to record "S", and the
        // second select flips it back, so the test leaves both settings as it found them.
        for (int item = 0; item < 2; item++) {
            byte was = rc.gameSettings[item];
            Emulator.choose(item);
            assertEquals(1 - was, rc.gameSettings[item]);
            assertTrue(rc.itemText[item].endsWith(" " + rc.getString(15 + 1 - was).toUpperCase()));
            byte[] saved = new byte[21];
            assertTrue((Boolean) Emulator.call(RaceCanvas.class, "readRecord", "S", saved));
            assertEquals(1 - was, saved[item]);
            Emulator.press(Emulator.SELECT);
            assertEquals(was, rc.gameSettings[item]);
        }
    }

    @Test
    public void helpTextScrollsWithTheArrows() throws Exception {
        Emulator.choose(4);
        Emulator.choose(0);
        // Lines that fit: 61 divided by the font height plus one pixel gap, e.g. 61 / 13 = 4 for a
        // 12-pixel font.
        int visible = 61 / (Font.getFont(64, 0, 8).getHeight() + 1);
        assertTrue(rc.menuLineCount > visible);
        // Holding down for more frames than there are lines drives menuScroll to its limit, a
        // negative count that leaves the last visible lines on screen. One up press moves it back
        // off that limit.
        Emulator.hold(Emulator.DOWN);
        Emulator.frames(rc.menuLineCount + 3);
        Emulator.letGo(Emulator.DOWN);
        assertEquals(-(rc.menuLineCount - visible), rc.menuScroll);
        Emulator.press(Emulator.UP);
        assertTrue(rc.menuScroll > -(rc.menuLineCount - visible));
        Emulator.press(Emulator.SELECT);
        assertEquals(7, rc.currentMenuId);
    }

    @Test
    public void stateThreeTextWrapsIntoLinesNarrowerThanThePanel() throws Exception {
        Emulator.choose(4);
        Emulator.choose(0);
        Font font = Font.getFont(64, 0, 8);
        StringBuffer joined = new StringBuffer();
        // Each wrapped line is narrower than 84 pixels and sits font height plus one below the
        // last. Joined with single spaces, the lines give back string 45 exactly, so the wrapping
        // breaks only at spaces and drops no word.
        for (int i = 0; i < rc.menuItemCount; i++) {
            assertTrue(font.stringWidth(rc.itemText[i]) < 84);
            if (i > 0) {
                assertEquals(font.getHeight() + 1, rc.itemY[i] - rc.itemY[i - 1]);
            }
            joined.append(rc.itemText[i]).append(' ');
        }
        assertEquals(rc.getString(45) + " ", joined.toString());
    }

    // Script words: opcode << 28 | setting << 8 | value
    static int op(int code, int setting, int value) {
        // For example, op(8, 19, 2) = 0x80001302. The value must stay under 256 or it runs into
        // the setting field, and opcodes of 8 and above make the word negative.
        return code << 28 | setting << 8 | value;
    }

    /**
     * The words array starts with a script id and the interpreter looks up the requested id in it.
     * Asking for 0x7004 in a table that holds only 0x7003 gives 6.
     */
    static byte run(int id, int... words) throws Exception {
        return (Byte) Emulator.call(rc, "runScript", id, words);
    }

    @Test
    public void scriptIfElseEndIfNestSetAndCopy() throws Exception {
        // Cleared first so the value each script leaves in setting 19 shows which branch ran.
        rc.gameSettings[19] = 0;
        // outer if true, inner if false: the inner else runs
        assertEquals(0, run(0x7001, 0x7001, op(1, 0, rc.gameSettings[0]), op(1, 15, 99), op(8, 19, 1), op(2, 0, 0),
                op(8, 19, 2), op(3, 0, 0), op(2, 0, 0), op(8, 19, 3), op(3, 0, 0), -1));
        assertEquals(2, rc.gameSettings[19]);
        // an if inside a false branch stays false, and its else cannot make it true
        run(0x7002, 0x7002, op(1, 15, 99), op(1, 15, 98), op(8, 19, 4), op(2, 0, 0), op(8, 19, 5), op(3, 0, 0),
                op(3, 0, 0), op(5, 19, 3), -1);
        // Setting 19 matches setting 3 only through the copy after both end-ifs, so neither set
        // inside the false branch took effect.
        assertEquals(rc.gameSettings[3], rc.gameSettings[19]);
        // open menu gives 1, return stops the script, a missing id gives 6
        assertEquals(1, run(0x7003, 0x7003, op(7, 6, 0), op(4, 0, 0), op(8, 19, 7), -1));
        // Opening menu 6 stores 6 with the top bit set in menuSelectFlag, and the return before
        // the set leaves setting 19 untouched.
        assertEquals(0x80000006, rc.menuSelectFlag);
        assertEquals(rc.gameSettings[3], rc.gameSettings[19]);
        assertEquals(6, run(0x7004, 0x7003, -1));
    }

    @Test
    public void menusToPopLeaveTheStackShorter() throws Exception {
        Emulator.choose(4);
        int[] table = rc.menuScripts;
        // A copy of the script table gets script 0x7005: open menu 6, then opcode 0xB with value
        // 1. The highlighted help item is pointed at it, and the original table is put back right
        // after the press so later tests run the real scripts.
        int[] script = new int[table.length + 4];
        System.arraycopy(table, 0, script, 0, table.length);
        script[table.length] = 0x7005;
        script[table.length + 1] = op(7, 6, 0);
        script[table.length + 2] = op(0xB, 0, 1);
        script[table.length + 3] = -1;
        rc.menuScripts = script;
        rc.itemScript[rc.menuIndex] = 0x7005;
        Emulator.press(Emulator.SELECT);
        rc.menuScripts = table;
        // menu 6 opened in place of help: back goes straight to the root
        assertEquals(6, rc.currentMenuId);
        assertEquals(1, rc.menuStackTop);
        assertEquals(0x80000000, rc.menuStack[0]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, rc.currentMenuId);
        assertEquals(4, rc.menuIndex);
    }

    @Test
    public void settingsRecordMissingOrTooLongReadsAsNone() throws Exception {
        byte[] into = new byte[21];
        // A missing store reads as false, and so does a 30-byte record that cannot fit the 21-byte
        // buffer.
        assertFalse((Boolean) Emulator.call(RaceCanvas.class, "readRecord", "missing", into));
        RecordStore store = RecordStore.openRecordStore("long", true);
        store.addRecord(new byte[30], 0, 30);
        store.closeRecordStore();
        assertFalse((Boolean) Emulator.call(RaceCanvas.class, "readRecord", "long", into));
        // Only the first 2 bytes are written, so byte 2 of the buffer stays zero after the read.
        Emulator.call(RaceCanvas.class, "writeRecord", "short", new byte[] {1, 2, 3}, 2);
        assertTrue((Boolean) Emulator.call(RaceCanvas.class, "readRecord", "short", into));
        assertArrayEquals(new byte[] {1, 2, 0}, new byte[] {into[0], into[1], into[2]});
    }
}
