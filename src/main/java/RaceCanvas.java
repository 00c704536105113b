/*
 * Runs a game with two cars and a ball on a 128x127 MIDP canvas. One game thread, started by the
 * constructor, first loads the data files, sheet headers, sounds, saved settings, strings and
 * tables, then paces its loop to at least 83 ms a frame, calling tick for logic and a synchronous
 * repaint for drawing. screenMode picks one of three flows: loading (updateLoading, paintLoading),
 * menu (updateMenu, paintMenu, driven by layout and script tables from "/17") or race (updateRace,
 * paintRace); tick switches between them by calling the leave and init methods in order. Sprites
 * come from sheets queued with addSpriteSheet, which buildSprites turns into shared glyph,
 * animation, frame, piece and event tables, and a pooled sprite list draws them sorted by depth.
 * Key events from the system thread collect in keyBits and become per-frame keyState and keyDown
 * in updateKeys, while hideNotify and showNotify park and wake the game thread on this object's
 * lock.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// RaceCanvas = main canvas class that handles all rendering and input for the game
public final class RaceCanvas extends Canvas implements Runnable, CommandListener {

    // --- Sound and music ---
    // sound effect file names (resource paths)
    String[] soundPaths = new String[]{
        "/18", "/9", "/3", "/4", "/5", "/1", "/2", "/6"
    };
    // index into mimeTypes for each sound
    int[] soundLoops = new int[]{
        1, 1, 1, 1, 1, 1, 1, 1
    };
    // MIME types for sound files
    String[] mimeTypes = new String[]{
        "audio/amr", "audio/midi"
    };
    // loaded MIDP audio players
    Player[] players;
    /**
     * Index of the sound started last, or -1 after closePlayers; playSound compares against it to
     * decide whether the started sounds must be closed first.
     */
    int currentPlayer;
    // players in this state or later are closed and recreated (400 = STARTED, 300 = PREFETCHED)
    int playerState;

    // --- Raw binary data files ---
    // paths to binary data files and their sizes
    String[] dataPaths = new String[]{
        "/17", "/13", "/11", "/12", "/8", "/15"
    };
    /**
     * Exact byte length of each file in dataPaths, by the same index; loadDataFiles allocates that
     * many bytes, and readFully fails if the resource is shorter, which ends loading of that file
     * and of every later one.
     */
    int[] dataSizes = new int[]{
        2392, 1648, 6192, 1776, 2976, 24528
    };
    // data files that hold sprite sheets
    String[] imagePaths = new String[]{
        "/11", "/12", "/8", "/15"
    };
    // loaded binary data buffers
    byte[][] dataBuffers;
    /**
     * Read cursor per file into dataBuffers, moved by the read helpers; findDataFile sets it to a
     * start offset and resetRead puts it back to zero, so only one reader can walk a file at a
     * time.
     */
    int[] readOffsets;

    // --- Sprite sheet images ---
    Image[] images;
    /**
     * Number of sheet images decoded so far, which is also the next free slot in images; it only
     * grows until initImageArrays sets it back to zero.
     */
    int imageCount;
    // number of sheets already loaded
    int loadedCount;
    // header block of each sheet
    byte[][] sheetHeaders;
    /**
     * Value of imageCount when the second loading batch starts, so the progress bar measures only
     * the images still to load.
     */
    int imageBase;

    // --- Strings from the string data file ---
    String textBuffer;
    /**
     * Number of strings in the text table; getString accepts 0 to stringCount - 1.
     */
    short stringCount;
    /**
     * Start offset of each string in textBuffer, plus a last entry holding the total length, so
     * string i spans stringOffsets[i] up to stringOffsets[i + 1].
     */
    int[] stringOffsets;

    // --- Sprite pool ---
    int objectCount;
    /**
     * Number of live sprites; the first spriteCount entries of slotIds are the ids in use and the
     * rest are free.
     */
    int spriteCount;
    /**
     * Pool of sprite ids; allocSlot hands out slotIds[spriteCount], and allocObjects fills it with
     * 0 to objectCount - 1, so ids are given out in order after each reset.
     */
    int[] slotIds;
    /**
     * Reverse map from a sprite id to its position in slotIds, written by allocSlot.
     */
    int[] slotIndex;
    /**
     * Scratch copy of the live ids, sorted by depth on each drawSprites call so the pool order
     * itself is left alone.
     */
    int[] drawOrder;
    // sprite position and depth
    int[] posX, posY, depth;
    /**
     * Flag word per sprite: bit 2 draws it, 0x10000 lets it animate, 0x20000 marks it finished,
     * 0x100000 says it moved to the next sequence step on this update, 0x1000000 keeps its
     * animation state when allocated, 0x10000000 marks a sequence as set and 0x20000000 marks the
     * current frame's events as handled.
     */
    int[] spriteFlags;
    // current animation of each sprite
    short[] spriteFrame;
    // animation frame state
    short[] frameIndex;
    /**
     * Time spent on the current frame, in the same 1/256 units as frameDelay; animSpeed is added
     * on each update.
     */
    short[] frameTimer;
    /**
     * Amount added to frameTimer per update; resetSprite sets 640, so a frame with delay 512 lasts
     * one or two updates depending on the time carried over from the frame before.
     */
    short[] animSpeed;
    /**
     * Animation sequence per sprite, as animation offsets within its sheet, set by setAnimation;
     * the caller's array is stored itself, not a copy.
     */
    short[][] sequences;
    /**
     * Current step of the sequence in the low byte and the low byte of the sheet id in the high
     * byte.
     */
    short[] sequenceState;
    /**
     * Number of steps in the sprite's sequence; updateAnimations marks the sprite finished on the
     * last one.
     */
    byte[] sequenceLength;

    // --- Sprite tables built from the queued sheets ---
    // sheets queued for buildSprites
    int[] queuedSheets;
    /**
     * Number of sheets queued since the last resetCounters; it is also the slot placed in bits
     * 12-15 of each sheet id.
     */
    int queuedCount;
    /**
     * Sum of the animation counts of the queued sheets, and so the index the next queued sheet's
     * first animation gets; the totals below work the same way for frames, glyphs, pieces, events
     * and images.
     */
    int animationTotal;
    int frameTotal;
    int glyphTotal;
    int pieceTotal;
    int eventTotal;
    int imageTotal;
    // per animation: loop flag, first and last frame
    int[] animationFlags;
    /**
     * Index of the last frame of each animation, inclusive; an animation with three frames
     * starting at frame 10 holds 12 here.
     */
    short[] frameEnd;
    short[] frameStart;
    // per frame: piece list, event list and duration
    short[] framePieces;
    short[] frameEvents;
    short[] frameDelay;
    // per glyph: size, offset, source image and source y
    short[] glyphWidth;
    short[] glyphHeight;
    short[] glyphOffsetX;
    short[] glyphOffsetY;
    short[] glyphImage;
    short[] glyphSourceY;
    Image[] glyphImages;
    // pieces (x, y, glyph, flags)
    short[] pieceData;
    /**
     * Next free index in pieceData while buildSprites runs; each piece takes four entries.
     */
    int pieceDataPos;
    // frame events (4 values each)
    short[] eventData;
    /**
     * Next free index in eventData while buildSprites runs; each event takes four entries.
     */
    int eventDataPos;

    // --- Per-sheet values read from the sheet headers ---
    int[] sheetHeaderSize = new int[imagePaths.length];
    /**
     * Counts from each sheet header, indexed like imagePaths; addSpriteSheet sums them to size the
     * tables, and initImageArrays uses the image counts to size images.
     */
    short[] sheetGlyphCount = new short[imagePaths.length];
    short[] sheetAnimationCount = new short[imagePaths.length];
    short[] sheetFrameCount = new short[imagePaths.length];
    short[] sheetPieceCount = new short[imagePaths.length];
    short[] sheetEventCount = new short[imagePaths.length];
    short[] sheetImageCount = new short[imagePaths.length];

    // --- Menu tables ---
    // menu script table
    int[] menuScripts;
    // redraw flags of the menu layers
    int scriptFlags;
    /**
     * Labels of the menu soft key commands; openMenu sets them and paintMenu turns them into
     * Commands while softKeysSet is false.
     */
    String softKeyLeft;
    String softKeyRight;
    /**
     * False after openMenu changes the labels, so the next sprite layer paint replaces the
     * commands once.
     */
    boolean softKeysSet;
    /**
     * Set on the first armed updateMenu after a menu screen starts; paintMenu draws nothing until
     * then.
     */
    boolean menuReady;
    /**
     * True once initMenuScreen has run; later calls keep menuSelections and the result settings
     * instead of resetting them.
     */
    boolean menuLoaded;
    // idle timer
    int menuTimer;
    /**
     * Kind of the open menu, from the low nibble of its layout header: 0 is a selectable list, 1 a
     * panel that runs its first item's script and starts the race, 2 a panel left on any key, 3
     * scrolling text and 4 a screen on the alternative background.
     */
    int menuState;
    /**
     * Number of filled entries in the item arrays for the open menu.
     */
    int menuItemCount;
    /**
     * Lines produced by text wrapping, blank ones included; it bounds how far a state 3 screen
     * scrolls.
     */
    int menuLineCount;
    /**
     * Menu id, with its top bit set, that the last script chose to open; updateMenu passes it to
     * openMenu.
     */
    int menuSelectFlag;
    /**
     * Number of stack entries a script asked to drop after the next menu is pushed.
     */
    int menuPopCount;
    /**
     * Id of the open menu without its top bit, used to index menuSelections.
     */
    int currentMenuId;
    // currently highlighted menu item index
    int menuIndex;
    // menu layout table
    int[] menuLayouts;
    // last selection of each menu
    int[] menuSelections;
    // stack of opened menus
    int[] menuStack;
    /**
     * Number of entries in menuStack; zero means the root menu, where Back quits.
     */
    int menuStackTop;
    /**
     * Vertical offset of the menu: the y of the item list in state 0, a fixed 42 in states 1 and
     * 2, and a line count of 0 or less for scrolling text.
     */
    int menuScroll;
    // menu images: current, default background, alternative background
    Image menuImage;
    /**
     * True while menuImage is menuBg, so openMenu swaps images only when the state moves between 4
     * and the others.
     */
    boolean menuImageFlag;
    Image menuBg;
    Image menuBgAlt;
    // menu item positions, flags, script ids and text
    short[] itemX;
    short[] itemY;
    short[] itemFlags;
    short[] itemScript;
    String[] itemText;

    // --- Camera/viewport state ---
    int cameraBaseX;
    /**
     * cameraBaseX and cameraBaseY shift every projected point; updateCamera keeps them within -40
     * to 10 and 36 to 61.
     */
    int cameraBaseY;
    /**
     * Top-left corner of the background image, derived from the camera base: viewX runs from -50
     * to 0 and viewY from -1 to 24.
     */
    int viewX;
    int viewY;
    Image trackImage;
    /**
     * Shake strength; while it is nonzero updateCamera runs the shake pattern and then shrinks it
     * to 232/256 each frame until it reaches zero.
     */
    int cameraKick;
    /**
     * Index into the shake displacement pattern, advanced two at a time.
     */
    int cameraStep;
    /**
     * Camera base saved when a shake starts, so the shake moves around it.
     */
    int cameraSavedX;
    int cameraSavedY;

    // --- Ball physics ---
    // current position [0-2], projected screen coords [3-4]
    int[] carCamPos = new int[5];
    // previous position
    int[] carPrevPos = new int[5];
    // start of the current flight
    int[] flightStart = new int[5];
    // target of the current flight
    int[] flightTarget = new int[5];
    // [0..3] velocity, [4] time step, [5] flight time, [6] elapsed time, [7] inactive, [8] touched floor,
    // [9] spread, [10] fresh shot, [11] in play, [12] bounce pending, [13..16] sprites, [18] shot type
    int[] physicsState = new int[19];
    // car positions of this frame
    int[][] carRelPos = new int[2][3];

    // --- Race state ---
    boolean leftPenalty;
    /**
     * leftPenalty and rightPenalty latch while car 0 or car 1 blocks the ball, so the ball is
     * slowed once per contact; each clears when its car is more than 2560 away again.
     */
    boolean rightPenalty;
    /**
     * While true, updateCarPhysics skips the ground pick-up; it clears when the ball touches the
     * floor or no car is near it.
     */
    boolean skidFlag;
    // frames until the HUD is fully redrawn
    int hudAnim;
    /**
     * Sprite ids from the pool: crashSprite is placed at the hoop by paintRace, sparkSprite
     * follows the background and skidSprite sits at the top of the race area.
     */
    int crashSprite;
    int sparkSprite;
    int skidSprite;
    /**
     * Sheet ids returned by addSpriteSheet; their low 12 bits give the first animation and their
     * high 16 bits the first glyph of the sheet.
     */
    int carSpriteA;
    int carSpriteB;
    int spareSprite;
    int spriteSheetA;
    int spriteSheetB;
    /**
     * Sheet id whose glyph base drawHud adds to each HUD glyph number.
     */
    int hudSprite;
    // sprite sheet id for each car
    int[] carSpriteIds = new int[2];
    // this frame's catch (1 by car 0, 2 by car 1) or pick-up (3, 4), else 0
    int ballTaken;
    /**
     * Car that made the last shot; it decides who scores and whether the next shot is a foul.
     */
    int playerIndex;
    /**
     * Car that scored last; leaderHasWon tests its score.
     */
    int leaderIndex;
    /**
     * Frames since the last power drain; updateScore drains at 71 and starts again.
     */
    int idleCounter;
    // [0], [1] = scores, [2] = timer
    int[] lapCounts = new int[3];
    /**
     * Values drawHud shows: shot clock tens and units, the two scores as tens and units, and the
     * two power values.
     */
    int[] hudDigits = new int[8];
    /**
     * What drawHud drew last for each hudDigits entry; -1 forces a redraw.
     */
    int[] hudCache = new int[8];
    // current race message being shown
    String messageText;
    /**
     * Frames left for the message; it counts down from 9 once a message appears.
     */
    int messageTimer;
    /**
     * Set to 1 when a car other than the last shooter shoots while the ball is in play; awardPoint
     * then gives the point to the other car.
     */
    int raceFlag;
    /**
     * Frames left in the wipe between rounds: 18 starts it, the round restarts when it reaches 9,
     * and cars only move while it is 0 or above 9.
     */
    int countdown;
    /**
     * Car placed with init(0) when the round restarts.
     */
    int nextPlayer;
    // per-car tables read from the data file
    int[][] trackPaths;

    // --- Car objects ---
    Car[] carObjects = new Car[2];
    /**
     * Nonzero ends the race; updateRace returns it on the next update.
     */
    byte resultCode;
    /**
     * Pause menu row, 0 or 1; row 1 ends the race on select.
     */
    byte menuCursor;
    /**
     * False until the first armed updateRace; paintRace draws nothing before that.
     */
    boolean introDone;
    boolean pausedFlag;
    /**
     * Set for the demo race that the menu's idle timeout starts; any key ends it, and skidSprite
     * is not shown on catches or pick-ups.
     */
    boolean tutorialFlag;
    // pause menu needs a redraw
    boolean redrawMenu;
    /**
     * False until paintRace installs its pause commands for this race.
     */
    boolean commandsSet;
    /**
     * startRace clears it right before testing it, so both cars use carSpriteA.
     */
    boolean twoCarFlag;
    Image bannerImage;
    /**
     * Set on loading screen 4; the next pass through screen 1 then loads the remaining sheets and
     * builds the menu.
     */
    boolean loadingFlag;

    // --- Loading screen state ---
    int screenId;
    Image loadingImage;
    Image loadingBg;
    /**
     * Sheet id of "/11" in the menu; being the first and only queued sheet, its animation and
     * glyph bases are 0.
     */
    int menuSheetId;
    // off-screen buffer (128x127)
    Image backBuffer;
    /**
     * Graphics of backBuffer; the menu and loading screens draw here and then copy the whole
     * buffer to the screen.
     */
    Graphics backGraphics;

    // --- Canvas/repaint thread state ---
    // static reference to the canvas instance (singleton pattern)
    public static RaceCanvas instance = null;
    CTmidlet midlet;
    Display display;
    // flag to signal the game thread to exit
    volatile boolean quitting;
    /**
     * Set by the game thread before each repaint; paint draws the current screen only when it is
     * set, and clears it afterwards.
     */
    volatile boolean repaintNeeded;
    /**
     * Set by paint after a resume, so the next menu or race paint redraws every layer.
     */
    volatile boolean forceRepaint;
    /**
     * Set by hideNotify and showNotify; the next paint first clears the screen to a wait message.
     */
    volatile boolean resumeFlag;
    /**
     * True until run finishes its one-time setup; while it is set paint draws nothing but the quit
     * text and the progress bar.
     */
    boolean firstRun;
    // 1 = menu, 2 = race, 3 = loading
    int screenMode;
    /**
     * Seeded from the clock in run; used for shot spread, board rebounds and menu shuffles.
     */
    Random random;
    // soft key commands
    Command leftCommand;
    Command rightCommand;

    // --- Input state ---
    boolean keyHeld;
    /**
     * keyHeld, lastKeys and keyTime remember a recent press; a second press of the same keys
     * within three frames sets pressedKeys.
     */
    int lastKeys;
    int pressedKeys;
    int keyTime;

    // --- Loading progress bar state ---
    boolean progressVisible;
    /**
     * Geometry of the loading bar in pixels, set on loading screen 4; progressBorder pixels of
     * borderColor surround it.
     */
    int progressX;
    int progressY;
    int progressW;
    int progressH;
    int progressBorder;
    int borderColor;
    int fillColor;
    int barColor;
    // progress in 1/256 units
    int progress;

    // --- Game thread state ---
    int musicPending;
    // set while the canvas is hidden
    volatile boolean pauseWait;
    // time at which input is enabled again
    long nextTimeout;
    // whether input is enabled (prevents early keypresses)
    boolean inputReady;
    /**
     * Counts game loop passes; the loading screens start work at frame 3, and initMenuScreen uses
     * it to pick a setting.
     */
    int frameNumber;
    /**
     * Time at which the next frame may start; the loop busy-waits for it.
     */
    long nextFrameTime;
    Player musicPlayer;
    // saved settings (record "S")
    byte[] gameSettings = new byte[21];
    // key bit masks: [0]=held, [1]=pressed, [2]=released (release events at +2)
    int[] keyBits = new int[5];
    // keys held this frame
    int keyState;
    // keys pressed this frame
    int keyDown;

    // --------------------------------------------------------
    // Integer math helpers

    // Approximate distance from origin (integer math approximation)
    // Uses the octagon approximation: max * 0.961 + min * 0.398
    static int approxDistance(int x, int y) {
        // Only magnitudes matter, so both inputs are made non-negative first.
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int hi, lo;
        // hi takes the larger magnitude and lo the smaller; the shifts below weigh them by 246/256
        // and 102/256. Example: (3, 4) gives (4 * 246 + 3 * 102) >> 8 = 1290 >> 8 = 5.
        if (x < y) {
            hi = y;
            lo = x;
        } else {
            hi = x;
            lo = y;
        }
        // fixed-point multiply by (0.961 * 256) for the larger, (0.398 * 256) for the smaller
        return ((hi << 8) + (hi << 3) - (hi << 4) - (hi << 1)
                + (lo << 7) - (lo << 5) + (lo << 3) - (lo << 1)) >> 8;
    }

    // Integer square root, computed bit by bit
    private static int integerSqrt(int i) {
        // Digit-by-digit square root: each pass tries adding bit to result, and next is how much
        // the square grows, (2 * result + bit) * bit, since bit equals 1 << shift. The result is
        // the floor of the root, so 100 gives 10 and 99 gives 9.
        int result = 0;
        int bit = 0x8000;
        int shift = 15;
        do {
            int next = (result << 1) + bit << shift--;
            if (i >= next) {
                result += bit;
                i -= next;
            }
            bit >>= 1;
        } while (bit != 0);
        return result;
    }

    // Integer square root of a long, computed bit by bit
    static int integerSqrtLong(long l) {
        // Same method on a long with 32 result bits, for sums of squared coordinates too large for
        // int; the result is cast to int.
        long result = 0L;
        long bit = 0x80000000L;
        long shift = 31L;
        do {
            long next = (result << 1) + bit << (int) shift--;
            if (l >= next) {
                result += bit;
                l -= next;
            }
            bit >>= 1;
        } while (bit != 0L);
        return (int) result;
    }

    // Absolute value for integer
    static int absInt(int val) {
        return val < 0 ? -val : val;
    }

    // Absolute value for long
    static long absLong(long val) {
        return val < 0L ? -val : val;
    }

    // Copy 3 ints (vector copy helper)
    static void copyVector(int[] dst, int[] src) {
        // Copies only the world coordinates, not the projected [3] and [4].
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    // Direction key masks from one projected point towards another (-1 = unused slot)
    final void computeDirection(int[] from, int[] to, int[] out) {
        // Works on the projected screen coordinates [3] and [4] only; when both points coincide
        // nothing is written, and out keeps its old values.
        long dx = from[3] - to[3];
        long dy = from[4] - to[4];
        if (dx != 0L || dy != 0L) {
            // slope is the sine of the angle from the horizontal in 1/256 units: |dy| * 4096 / (16
            // * distance) = |dy| * 256 / distance. Example: dx = 30 and dy = 40 give (40 << 12) /
            // 800 = 204.
            int slope = (int) ((absLong(dy) << 12) / integerSqrtLong((dx * dx << 8) + (dy * dy << 8)));
            // Slots that the chosen band does not fill stay -1.
            out[2] = -1;
            out[1] = -1;
            out[0] = -1;
            int vertical;
            // Bit 1 when the target is higher on screen and bit 2 when it is lower, the masks
            // handleKey gives to the up and down keys; bits 8 and 4 likewise match right and left.
            if (from[4] > to[4]) {
                vertical = 1;
            } else {
                vertical = 2;
            }
            int horizontal;
            if (from[3] < to[3]) {
                horizontal = 8;
            } else {
                horizontal = 4;
            }
            // The thresholds split the angle into bands: a near-flat angle gives only the
            // horizontal key, a steep one only the vertical key, and the bands between give the
            // diagonal first with one or both single directions after it. The example slope 204
            // falls in the 196 to 251 band and gives the diagonal, then the vertical key.
            if (slope <= 50) {
                out[0] = horizontal;
                return;
            }
            if (slope <= 164) {
                out[0] = vertical | horizontal;
                out[1] = horizontal;
                return;
            }
            if (slope <= 196) {
                out[0] = vertical | horizontal;
                out[1] = horizontal;
                out[2] = vertical;
                return;
            }
            if (slope <= 251) {
                out[0] = vertical | horizontal;
                out[1] = vertical;
                return;
            }
            out[0] = vertical;
        }
    }

    // --------------------------------------------------------
    // Sound initialization and playback

    // Initialize all sound player objects (MIDP)
    private void initPlayers() {
        // closePlayers replaces players at STARTED or later; playSound lowers this to PREFETCHED
        // for one retry.
        playerState = Player.STARTED;
        currentPlayer = -1;
        players = new Player[soundPaths.length];
        for (int i = 0; i < soundPaths.length; i++) {
            createPlayer(i);
        }
    }

    // Create/realize a single sound player
    private void createPlayer(int index) {
        try {
            // Each sound gets its own realized Player, with soundLoops picking the MIME type; with
            // the current table all eight use mimeTypes[1]. If creation throws, the slot stays as
            // it was, null on the first pass, and playSound recreates null slots before starting.
            InputStream in = getClass().getResourceAsStream(soundPaths[index]);
            players[index] = Manager.createPlayer(in, mimeTypes[soundLoops[index]]);
            players[index].realize();
        } catch (Exception e) {
            // Silent fail - sound is non-critical
        }
    }

    // Close all players and recreate (used when stopping sound)
    private void closePlayers() {
        for (int i = 0; i < soundPaths.length; i++) {
            try {
                // A closed Player cannot be started again, so each one closed here is replaced by
                // a freshly realized one, whose REALIZED state is below either threshold.
                if (players[i] != null && players[i].getState() >= playerState) {
                    players[i].close();
                    // recreate for future use
                    createPlayer(i);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // Forgetting the last sound makes the next playSound treat any index as a switch.
        currentPlayer = -1;
    }

    // Start playback of a sound effect
    // gameSettings[0] controls sound enabled/disabled
    final void playSound(int soundIndex) {
        // -1 means no sound.
        if (soundIndex == -1) return;
        // gameSettings[0] switches sound effects; it is read through the static instance, which
        // the constructor sets to this canvas.
        if (RaceCanvas.instance.gameSettings[0] != 0) {
            // If switching sounds, stop current
            if (soundIndex != currentPlayer) {
                // Only a sound different from the last one stops the started players first.
                closePlayers();
            }
            // Recreate player if lost
            if (players[soundIndex] == null) {
                createPlayer(soundIndex);
            }
            try {
                players[soundIndex].start();
            } catch (Exception e) {
                // If playback fails, try once more with prefetched players closed as well
                if (playerState == Player.STARTED) {
                    // The retry calls playSound again with playerState at PREFETCHED, so any
                    // closePlayers it runs also replaces prefetched players; inside the retry
                    // playerState is not STARTED, so a second failure returns without recursing
                    // further.
                    playerState = Player.PREFETCHED;
                    playSound(soundIndex);
                    playerState = Player.STARTED;
                }
            }
            // Recorded even when both attempts failed.
            currentPlayer = soundIndex;
        }
    }

    // --------------------------------------------------------
    // Binary data file loading

    // Load all raw binary data files
    private void loadDataFiles() {
        try {
            dataBuffers = new byte[dataPaths.length][];
            readOffsets = new int[dataPaths.length];
            for (int i = 0; i < dataPaths.length; i++) {
                // Files are read whole into memory in dataPaths order; after this every reader
                // below works on the buffers only.
                InputStream in = getClass().getResourceAsStream(dataPaths[i]);
                DataInputStream dis = new DataInputStream(in);
                readOffsets[i] = 0;
                dataBuffers[i] = new byte[dataSizes[i]];
                // readFully needs exactly dataSizes[i] bytes; an exception leaves this buffer
                // partly filled, the later ones null, and is swallowed.
                dis.readFully(dataBuffers[i]);
                dis.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    // Release data file buffers to free memory
    private void releaseDataFiles() {
        if (dataBuffers != null) {
            for (int i = 0; i < dataBuffers.length; i++) {
                dataBuffers[i] = null;
            }
        }
        dataBuffers = null;
        readOffsets = null;
    }

    // --------------------------------------------------------
    // Sprite sheet image loading

    // Index of the first image of a sheet
    private int firstImageIndex(int sheetIndex) {
        // Images are stored sheet after sheet in imagePaths order, so a sheet's first image index
        // is the sum of the image counts before it. Example: counts 3, 5 and 2 give sheet 2 the
        // index 8.
        int sum = 0;
        for (int i = 0; i < sheetIndex; i++) {
            sum += sheetImageCount[i];
        }
        return sum;
    }

    // Get an image of a sheet by its index in the sheet
    private Image getImage(int firstImage, int imageIndex) {
        return images[firstImage + imageIndex];
    }

    // Pre-allocate all image arrays (call before loading)
    private void initImageArrays() {
        // Sizes images for every sheet at once so loadImages can fill it over several batches;
        // readSheetHeaders must have filled sheetImageCount first.
        int totalSprites = 0;
        imageCount = 0;
        loadedCount = 0;
        imageBase = 0;
        for (int i = 0; i < imagePaths.length; i++) {
            totalSprites += sheetImageCount[i];
        }
        images = new Image[totalSprites];
        sheetHeaders = new byte[totalSprites][];
    }

    // Load a batch of sheets (-1 = all remaining)
    private void loadImages(int batchSize) {
        // batchSize counts sheets, not images. Example: loadImages(3) from loadedCount 0 loads
        // sheets 0 to 2, and loadImages(-1) then loads sheet 3.
        int end;
        if (batchSize == -1) {
            end = imagePaths.length; // load all at once
        } else {
            end = batchSize + loadedCount;
        }

        // Nothing to do once every sheet is in; loadedCount only moves forward.
        if (loadedCount >= imagePaths.length) return;

        for (int sheet = loadedCount; sheet < end; sheet++) {
            // Each sheet file holds its header block, then for every image a 2-byte big-endian
            // length followed by that many bytes of image data for Image.createImage.
            int fileIndex = findDataFile(imagePaths[sheet], 0);

            // Sheet header block
            sheetHeaders[sheet] = new byte[sheetHeaderSize[sheet]];
            readBytes(fileIndex, sheetHeaders[sheet]);

            for (int i = 0; i < sheetImageCount[sheet]; i++) {
                int size = readShort(fileIndex);
                byte[] bytes = new byte[size];
                readBytes(fileIndex, bytes);
                // Images are appended at imageCount, which keeps the sheet-by-sheet order
                // firstImageIndex relies on.
                images[imageCount] = Image.createImage(bytes, 0, bytes.length);
                imageCount++;

                if (progressVisible) {
                    // progress is in 1/256 of the batch. Example: imageBase 5, 15 images in all
                    // and 10 decoded give (5 << 8) / 10 = 128, half the bar. The repaint is served
                    // right here because this runs inside tick on the game thread, whose own
                    // per-frame repaint waits until loading ends.
                    progress = ((imageCount - imageBase) << 8) / (images.length - imageBase);
                    RaceCanvas.instance.repaintNeeded = true;
                    RaceCanvas.instance.repaint(0, 0, 128, 127);
                    RaceCanvas.instance.serviceRepaints();
                    try {
                        // The short sleep lets other threads, such as key handling, run between
                        // images.
                        Thread.sleep(1L);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // The cursor goes back to zero once the sheet's images are read.
            resetRead(fileIndex);
        }
        // With batchSize -1 end is imagePaths.length, so later calls return at once.
        loadedCount = end;
    }

    // Release all loaded images
    private void releaseImages() {
        if (sheetHeaders != null) {
            for (int i = 0; i < sheetHeaders.length; i++) {
                sheetHeaders[i] = null;
            }
        }
        sheetHeaders = null;
        images = null;
    }

    // --------------------------------------------------------
    // Binary data file reader

    // Find a binary data file by path name and set its read pointer
    private int findDataFile(String path, int offsetHint) {
        // Lookup is by exact path; a path not in dataPaths returns -1, and the readers then fail
        // inside their try blocks and return -1. A found file restarts at offsetHint, so an
        // earlier read position is never reused.
        for (int i = 0; i < dataPaths.length; i++) {
            if (dataPaths[i].compareTo(path) == 0) {
                readOffsets[i] = 0;
                advanceRead(i, offsetHint);
                return i;
            }
        }
        return -1;
    }

    // Advance the read pointer by a given number of bytes
    private void advanceRead(int fileIndex, int bytes) {
        // Zero or negative counts are ignored, so the cursor never moves backwards here.
        if (bytes > 0) {
            try {
                readOffsets[fileIndex] += bytes;
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // Reset read pointer to start of file
    private void resetRead(int fileIndex) {
        try {
            readOffsets[fileIndex] = 0;
        } catch (Exception e) {
            // ignore
        }
    }

    // Read a signed 16-bit value
    private short readShort(int fileIndex) {
        try {
            // Big-endian: the first byte is the high one, so bytes 0x12 and 0x34 give 0x1234.
            // Reading past the buffer returns -1.
            byte hi = dataBuffers[fileIndex][readOffsets[fileIndex]++];
            byte lo = dataBuffers[fileIndex][readOffsets[fileIndex]++];
            return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
        } catch (Exception e) {
            return -1;
        }
    }

    // Read a signed 8-bit value
    private byte readByte(int fileIndex) {
        try {
            // Past the end of the buffer this returns -1.
            return dataBuffers[fileIndex][readOffsets[fileIndex]++];
        } catch (Exception e) {
            return -1;
        }
    }

    // Read a 32-bit int
    private int readInt(int fileIndex) {
        try {
            // Big-endian over four bytes; past the end the result is -1.
            byte b0 = dataBuffers[fileIndex][readOffsets[fileIndex]++];
            byte b1 = dataBuffers[fileIndex][readOffsets[fileIndex]++];
            byte b2 = dataBuffers[fileIndex][readOffsets[fileIndex]++];
            byte b3 = dataBuffers[fileIndex][readOffsets[fileIndex]++];
            return (((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16)
                    | ((b2 & 0xFF) << 8) | ((b3 & 0xFF)));
        } catch (Exception e) {
            return -1;
        }
    }

    // Read a buffer of signed bytes
    private void readBytes(int fileIndex, byte[] dest) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = readByte(fileIndex);
        }
    }

    // Read a buffer of 32-bit ints
    private void readInts(int fileIndex, int[] dest) {
        for (int i = 0; i < dest.length; i++) {
            dest[i] = readInt(fileIndex);
        }
    }

    // Read one of the int tables stored after the strings in "/17"
    private int[] readIntArray(int tableIndex) {
        // The search starts 768 bytes into "/17", at a row of 2-byte entries with one entry per
        // table.
        int fileIdx = findDataFile("/17", 24 * 32);
        // Each entry holds the distance from the entry itself to its table; reading it moves past
        // 2 bytes, hence the - 2 below. Example: table 1 has its entry at byte 770, and an entry
        // of 100 puts the table at byte 870.
        advanceRead(fileIdx, tableIndex * 2);

        // Skip to the table
        int headerSkip = readShort(fileIdx) - 2;
        advanceRead(fileIdx, headerSkip);

        // Read the array data
        int size = readShort(fileIdx);
        // A table is a 2-byte count followed by that many big-endian ints.
        int[] arr = new int[size];
        readInts(fileIdx, arr);

        // The cursor is rewound so other readers of "/17" start clean.
        resetRead(fileIdx);
        return arr;
    }

    // --------------------------------------------------------
    // Image loading

    // Load a PNG image from resources
    private static Image loadImage(String path) {
        // Returns null when the resource is missing or cannot be decoded, and callers store that
        // as is.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // --------------------------------------------------------
    // String loading

    // Strings are stored as length-prefixed byte sequences; they are joined into
    // one buffer and stringOffsets gives the start offset of each string.
    private void loadStrings(String path, int hint) {
        // The table starts with a 2-byte count; each string is a 2-byte length that includes a
        // terminator byte, then the text bytes, then the terminator itself.
        int fileIndex = findDataFile(path, hint);
        stringCount = (short) readShort(fileIndex);

        // One extra offset holds the end of the last string, so getString needs no special case
        // for it.
        stringOffsets = new int[stringCount + 1];
        textBuffer = new String();

        int totalBytes = 0;
        for (int i = 0; i < stringCount; i++) {
            // len leaves out the terminator, which is read and dropped just below.
            short len = (short) (readShort(fileIndex) - 1);
            byte[] raw = new byte[len];
            readBytes(fileIndex, raw);
            readByte(fileIndex);  // skip terminator

            // Convert signed bytes to unsigned chars
            char[] chars = new char[len];
            for (int j = 0; j < len; j++) {
                // Each byte becomes the char with the same value 0 to 255, one char per byte.
                chars[j] = (char) raw[j];
                chars[j] = (char) (chars[j] & 0xFF);
            }

            String str = new String(chars);
            // Strings are joined into one buffer; offsets count chars, which equal bytes here
            // since each byte makes one char.
            textBuffer = textBuffer + str;
            stringOffsets[i] = totalBytes;
            totalBytes += len;
        }

        stringOffsets[stringCount] = totalBytes;
        resetRead(fileIndex);
    }

    // Extract one string from the pre-loaded text buffer
    final String getString(int index) {
        // Example: strings "AB" and "C" give offsets 0, 2 and 3, so getString(1) returns the
        // substring from 2 to 3, "C".
        return textBuffer.substring(stringOffsets[index], stringOffsets[index + 1]);
    }

    // --------------------------------------------------------
    // Save/load game settings

    // Read game save data from RMS
    private static boolean readRecord(String storeName, byte[] dest) {
        // The store is created when missing; it then has no records and the method returns false.
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Only record 1 is used. A record longer than dest makes getRecord throw, which reads
            // as "no settings", and run() then writes the defaults. The store is closed either way.
            try {
                if (store.getNumRecords() == 0) return false;
                store.getRecord(1, dest, 0);
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Write game save data to RMS
    private static void writeRecord(String storeName, byte[] data, int length) {
        try {
            // The first write adds the record, which in a new store gets id 1, and later writes
            // replace record 1. Callers pass a length of 15, so only settings 0 to 14 are kept,
            // and 15 to 20 live only for the session.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, length);
            } else {
                store.setRecord(1, data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // ignore, saving is optional
        }
    }

    // --------------------------------------------------------
    // Sprite pool / object management

    // Initialize the sprite pool
    private void initObjects(int maxObjects) {
        // initObjects(0) drops the old pool before releaseObjects and buildSprites; a pool of n
        // allows at most n createSprite calls before the next reset.
        objectCount = maxObjects;
        allocObjects();
    }

    // Allocate the sprite pool data arrays
    private void allocObjects() {
        // Every call replaces all arrays, so sprite ids from an earlier pool lose their meaning.
        slotIds = new int[objectCount];
        slotIndex = new int[objectCount];
        drawOrder = new int[objectCount];
        spriteCount = 0;
        posX = new int[objectCount];
        posY = new int[objectCount];
        depth = new int[objectCount];
        spriteFlags = new int[objectCount];
        spriteFrame = new short[objectCount];
        frameIndex = new short[objectCount];
        sequences = new short[objectCount][];
        sequenceState = new short[objectCount];
        sequenceLength = new byte[objectCount];
        frameTimer = new short[objectCount];
        animSpeed = new short[objectCount];

        // Ids start in order, so the k-th createSprite after a reset gets id k - 1.
        for (int i = 0; i < objectCount; i++) {
            slotIds[i] = i;
            slotIndex[i] = i;
            // Free slots carry 0x8000; allocSlot replaces the whole word with the caller's flags.
            spriteFlags[i] = 0x8000;
        }
        System.gc();
    }

    // Release the sprite tables
    private void releaseObjects() {
        // resetCounters also empties the sheet queue, so addSpriteSheet calls must come after
        // this.
        resetCounters();
        glyphImage = null;
        glyphSourceY = null;
        glyphImages = null;
        animationFlags = null;
        frameEnd = null;
        frameStart = null;
        frameDelay = null;
        framePieces = null;
        frameEvents = null;
        eventData = null;
        glyphWidth = null;
        glyphHeight = null;
        glyphOffsetX = null;
        glyphOffsetY = null;
        pieceData = null;
        System.gc();
    }

    // Read the header values of every sheet
    private void readSheetHeaders() {
        for (int i = 0; i < imagePaths.length; i++) {
            int fileIndex = findDataFile(imagePaths[i], 0);
            byte[] header = new byte[32];
            readBytes(fileIndex, header);
            resetRead(fileIndex);
            // Only the first 32 bytes are read: the block size unsigned, the counts as signed
            // shorts. This must run after loadDataFiles and before initImageArrays, which sizes
            // its arrays from sheetImageCount.
            sheetHeaderSize[i] = ((header[0] & 0xff) << 8 | header[1] & 0xff) & 0xffff;
            sheetGlyphCount[i] = (short) ((header[6] & 0xff) << 8 | header[7] & 0xff);
            sheetAnimationCount[i] = (short) ((header[8] & 0xff) << 8 | header[9] & 0xff);
            sheetFrameCount[i] = (short) ((header[10] & 0xff) << 8 | header[11] & 0xff);
            sheetPieceCount[i] = (short) ((header[12] & 0xff) << 8 | header[13] & 0xff);
            sheetEventCount[i] = (short) ((header[18] & 0xff) << 8 | header[19] & 0xff);
            sheetImageCount[i] = (short) ((header[20] & 0xff) << 8 | header[21] & 0xff);
        }
    }

    // --------------------------------------------------------
    // Sprite table building

    // Queue a sheet for buildSprites; the returned id holds the sheet's first
    // animation (low 12 bits), sheet slot (bits 12-15) and first glyph (high 16 bits)
    private int addSpriteSheet(String path) {
        // The id is built before the totals grow, so it holds this sheet's bases. Example: as the
        // second queued sheet, after 12 animations and 300 glyphs, the id is 12 | 1 << 12 | 300 <<
        // 16, and (id & ~0xffff) >> 16 gives back 300.
        int sheetId = (animationTotal & 0xFFF)
 | (glyphTotal << 16 & 0xFFFF0000) | (queuedCount << 12 & 0xF000);
        int sheetIndex = 0;
        // path must be one of imagePaths; the counts below are read at the matching index.
        while (sheetIndex < imagePaths.length && imagePaths[sheetIndex].compareTo(path) != 0) {
            sheetIndex++;
        }
        // Each total grows by this sheet's header count; buildSprites reads the same header bytes.
        animationTotal += sheetAnimationCount[sheetIndex];
        frameTotal += sheetFrameCount[sheetIndex];
        glyphTotal += sheetGlyphCount[sheetIndex];
        pieceTotal += sheetPieceCount[sheetIndex];
        eventTotal += sheetEventCount[sheetIndex];
        imageTotal += sheetImageCount[sheetIndex];
        // queuedSheets has 4 entries, so at most 4 sheets can be queued per build.
        queuedSheets[queuedCount] = sheetIndex;
        queuedCount++;
        return sheetId;
    }

    // Build the glyph, animation, frame, piece and event tables of all queued sheets
    private void buildSprites() {
        // The queued sheets must already be loaded by loadImages, since their headers and images
        // are read from sheetHeaders and images; every table is sized from the totals
        // addSpriteSheet summed.
        int animIdx = 0;
        int frameIdx = 0;
        // glyphIdx and imgOffset run across all queued sheets, so each sheet's glyphs and images
        // follow those of the sheets queued before it, matching the bases in the ids
        // addSpriteSheet returned.
        short glyphIdx = 0;
        short imgOffset = 0;
        System.gc();
        animationFlags = new int[animationTotal];
        frameEnd = new short[animationTotal];
        frameStart = new short[animationTotal];
        framePieces = new short[frameTotal];
        frameEvents = new short[frameTotal];
        frameDelay = new short[frameTotal];
        glyphWidth = new short[glyphTotal];
        glyphHeight = new short[glyphTotal];
        glyphOffsetX = new short[glyphTotal];
        glyphOffsetY = new short[glyphTotal];
        glyphImage = new short[glyphTotal];
        glyphSourceY = new short[glyphTotal];
        glyphImages = new Image[imageTotal];
        pieceData = new short[4 * pieceTotal];
        pieceDataPos = 0;
        eventData = new short[4 * eventTotal];
        eventDataPos = 0;
        for (int sheet = 0; sheet < queuedCount; sheet++) {
            byte[] data = sheetHeaders[queuedSheets[sheet]];
            // Counts from the sheet header; the entries follow its 22 bytes
            int glyphCount = (data[6] & 0xFF) << 8 | data[7] & 0xFF;
            int animCount = (data[8] & 0xFF) << 8 | data[9] & 0xFF;
            int sheetImages = (data[20] & 0xFF) << 8 | data[21] & 0xFF;
            int offset = 22;
            // firstGlyph turns the sheet-relative glyph numbers in copy entries and pieces into
            // global indexes.
            short firstGlyph = glyphIdx;
            for (int glyph = 0; glyph < glyphCount; glyph++) {
                // A glyph entry starts with a word: with bit 0x4000 set it is a 2-byte copy entry,
                // otherwise the word is the image number within the sheet and 8 more bytes follow,
                // source y, width and height, x offset and y offset.
                int glyphWord = (data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF;
                if ((glyphWord & 0x4000) == 16384) {
                    // Copy of another glyph of this sheet
                    short copiedGlyph = (short) ((short) (glyphWord & ~0x4000) + firstGlyph);
                    // The copied glyph must come earlier in the sheet, because its values are read
                    // from entries already filled.
                    glyphWidth[glyphIdx] = glyphWidth[copiedGlyph];
                    glyphHeight[glyphIdx] = glyphHeight[copiedGlyph];
                    glyphOffsetX[glyphIdx] = glyphOffsetX[copiedGlyph];
                    glyphOffsetY[glyphIdx] = glyphOffsetY[copiedGlyph];
                    glyphImage[glyphIdx] = glyphImage[copiedGlyph];
                    glyphSourceY[glyphIdx] = glyphSourceY[copiedGlyph];
                } else {
                    glyphSourceY[glyphIdx] = (short) ((data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF);
                    int size = (data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF;
                    // The high byte is the width and the low byte the height, which drawGlyph clips
                    // to and layoutText uses for line height.
                    glyphWidth[glyphIdx] = (short) ((size & 0xff00) >> 8);
                    glyphHeight[glyphIdx] = (short) (size & 0xff);
                    glyphOffsetX[glyphIdx] = (short) ((data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF);
                    glyphOffsetY[glyphIdx] = (short) ((data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF);
                    // imgOffset counts the images of sheets already processed, whose images are
                    // appended to glyphImages after their glyphs.
                    glyphImage[glyphIdx] = (short) (glyphWord + imgOffset);
                }
                glyphIdx++;
            }
            for (int anim = 0; anim < animCount; anim++) {
                // Animation word: frame count in the high byte and type in the low nibble; only
                // type 1 loops.
                int animWord = (data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF;
                int animFrames = (animWord & 0xff00) >> 8;
                int animType = animWord & 0xf;
                animationFlags[animIdx] = 0;
                if (animType == 1) {
                    // looping animation
                    animationFlags[animIdx] |= 1;
                }
                // Frames are numbered across all queued sheets, so frameStart and frameEnd index
                // the frame tables directly.
                frameStart[animIdx] = (short) (frameIdx & 0xffff);
                frameEnd[animIdx] = (short) (frameStart[animIdx] + animFrames - 1 & 0xffff);
                for (int frame = 0; frame < animFrames; frame++) {
                    // Frame word: piece count in bits 12-15, event count in bits 4-5 and delay in
                    // the low nibble. Example: 0x2012 gives 2 pieces, 1 event and a delay of 2 <<
                    // 8 = 512.
                    int frameWord = (data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF;
                    int framePieceCount = (frameWord & 0xf000) >> 12;
                    int frameEventCount = (frameWord & 0x30) >> 4;
                    frameDelay[frameIdx] = (short) ((frameWord & 0xf) << 8);
                    // framePieces and frameEvents pack the start in pieceData or eventData into 12
                    // bits with the count on top, the form drawSprite and getEventValue unpack.
                    framePieces[frameIdx] = (short) (pieceDataPos & 0xfff | (framePieceCount & 0xf) << 12);
                    frameEvents[frameIdx] = (short) (eventDataPos & 0xfff | (frameEventCount & 0xf) << 12);
                    // Pieces of this frame
                    for (int piece = 0; piece < framePieceCount; piece++) {
                        // Each piece is 6 bytes: x and y offsets from the sprite position, then a
                        // glyph word whose low 14 bits pick a glyph of this sheet and whose top 2
                        // bits are kept as flags.
                        pieceData[pieceDataPos + 0] = (short) ((data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF);
                        pieceData[pieceDataPos + 1] = (short) ((data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF);
                        int glyphRef = (data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF;
                        pieceData[pieceDataPos + 2] = (short) ((glyphRef & 0x3fff) + firstGlyph);
                        pieceData[pieceDataPos + 3] = (short) ((glyphRef & 0xc000) >> 14);
                        pieceDataPos += 4;
                    }
                    // Events of this frame
                    for (int event = 0; event < frameEventCount; event++) {
                        // Each event is four shorts; handleFrameEvents reads the first as the
                        // event type and the next two as arguments.
                        eventData[eventDataPos + 0] = (short) ((data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF);
                        eventData[eventDataPos + 1] = (short) ((data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF);
                        eventData[eventDataPos + 2] = (short) ((data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF);
                        eventData[eventDataPos + 3] = (short) ((data[offset++] & 0xFF) << 8 | data[offset++] & 0xFF);
                        eventDataPos += 4;
                    }
                    frameIdx++;
                }
                animIdx++;
            }
            // Images of this sheet
            int firstImage = firstImageIndex(queuedSheets[sheet]);
            for (int image = 0; image < sheetImages; image++) {
                glyphImages[imgOffset] = getImage(firstImage, image);
                imgOffset++;
            }
        }
        // Clears the queue and the totals, so the next build starts from an empty queue; the built
        // tables stay until releaseObjects.
        resetCounters();
    }

    // --------------------------------------------------------
    // Sprite pool allocations / creation

    // Create a new sprite playing an animation of a sheet
    final int createSprite(int flags, int sheetId, int animation, int depthValue, int depthExtra) {
        // flags becomes the sprite's whole flag word; the last two arguments are not used. Example:
        // createSprite(0, spriteSheetA, 10, ...) plays animation (spriteSheetA & 4095) + 10.
        int index = allocSlot(flags);
        setFrame(index, sheetId, animation);
        return index;
    }

    // Allocate a sprite slot from the pool
    private int allocSlot(int flags) {
        // The pool must still have a free id: with spriteCount equal to objectCount this read
        // throws.
        int idx = slotIds[spriteCount];
        slotIndex[idx] = spriteCount;
        spriteFlags[idx] = flags;
        // Flag 0x1000000 in the caller's flags keeps the slot's old animation state; otherwise
        // resetSprite rewinds it.
        if ((flags & 0x1000000) != 0x1000000) {
            resetSprite(idx);
        }
        spriteCount++;
        return idx;
    }

    // Set sprite screen position
    private void setPosition(int spriteIdx, int x, int y) {
        posX[spriteIdx] = x;
        posY[spriteIdx] = y;
    }

    // Set sprite depth for z-ordering
    private void setDepth(int spriteIdx, int d) {
        depth[spriteIdx] = d;
    }

    // Set sprite position and depth together
    final void setPositionDepth(int spriteIdx, int x, int y, int d) {
        posX[spriteIdx] = x;
        posY[spriteIdx] = y;
        depth[spriteIdx] = d;
    }

    // Reset sprite animation to beginning
    private void resetSprite(int spriteIdx) {
        // Rewinds to the first frame, sets speed 640 and the playing bit, and clears the finished
        // and sequence-step bits (~0x120000); visibility and the sequence flag are left alone.
        setFrameTime(spriteIdx, 0);
        animSpeed[spriteIdx] = 640;
        frameTimer[spriteIdx] = 0;
        spriteFlags[spriteIdx] |= 0x10000;
        spriteFlags[spriteIdx] &= -1179649;
    }

    // Set the sprite's animation (sheet id plus animation index)
    final void setFrame(int spriteIdx, int sheetId, int animation) {
        // A plain animation change drops any sequence set by setAnimation; setAnimation sets the
        // flag again after calling this.
        spriteFlags[spriteIdx] &= -268435457;
        // Example: a sheet id with animation base 12 and animation 3 give global animation 15.
        int animIdx = animation + (sheetId & 4095);
        // Setting the animation already playing keeps its frame and timer, so callers can set it
        // every frame without restarting it.
        if (spriteFrame[spriteIdx] != animIdx) {
            spriteFlags[spriteIdx] &= -536870913;
            spriteFrame[spriteIdx] = (short) (65535 & animIdx);
            resetSprite(spriteIdx);
        }
    }

    // Set a sequence of animations; without restart the current frame position is kept
    final void setAnimation(int spriteIdx, int sheetId, short[] sequence, int step, int stepCount, boolean restart) {
        sequences[spriteIdx] = sequence;
        if (restart) {
            // sequenceLength is the number of steps in sequence. updateAnimations marks the sprite
            // finished on the last step, so sequences is never read past it.
            sequenceLength[spriteIdx] = (byte) (stepCount & 127);
            if (step == -1) {
                // sequenceState keeps the step in its low byte and the sheet id in its high byte.
                // Being a short, it keeps only the low 8 bits of the sheet id, so the step change
                // in updateAnimations expects the sheet's first animation to be below 256.
                sequenceState[spriteIdx] = (short) (sheetId << 8);
                // Step -1 starts the sequence at step 0.
                setFrame(spriteIdx, sheetId, sequence[0]);
            } else {
                sequenceState[spriteIdx] = (short) (sheetId << 8 | step);
                setFrame(spriteIdx, sheetId, sequence[step]);
            }
        } else {
            short savedSpeed = animSpeed[spriteIdx];
            // Without a restart, the frame offset, timer and speed carry over. A sprite on frame 2
            // of the old animation continues on frame 2 of sequence[current step].
            short frameOffset = (short) (frameIndex[spriteIdx] - frameStart[spriteFrame[spriteIdx]]);
            sequenceState[spriteIdx] = (short) (sheetId << 8 | (sequenceState[spriteIdx] & 255));
            // Uses the step already held in sequenceState, so the new sequence continues at the
            // same step.
            spriteFrame[spriteIdx] = (short) (sequence[sequenceState[spriteIdx] & 255] + (sheetId & 4095) & 65535);
            frameIndex[spriteIdx] = (short) (frameStart[spriteFrame[spriteIdx]] + frameOffset & 65535);
            animSpeed[spriteIdx] = savedSpeed;
        }
        spriteFlags[spriteIdx] |= 0x10000000;
    }

    // Jump to a frame of the sprite's animation
    private void setFrameTime(int spriteIdx, int frame) {
        // frame counts from the animation's first frame; clearing 0x20000000 lets the events of
        // the new frame run again.
        frameIndex[spriteIdx] = (short) (frameStart[spriteFrame[spriteIdx]] + frame & 65535);
        frameTimer[spriteIdx] = 0;
        spriteFlags[spriteIdx] &= -536870913;
    }

    // Set animation speed
    final void setAnimSpeed(int spriteIdx, int speed) {
        animSpeed[spriteIdx] = (short) (speed & 65535);
    }

    // Resume animation
    final void resumeAnimation(int spriteIdx) {
        // Sets only the playing bit; a finished sprite (0x20000) still does not update until
        // resetSprite or setFrame clears that bit.
        spriteFlags[spriteIdx] |= 0x10000;
    }

    // Stop animation
    final void stopAnimation(int spriteIdx) {
        spriteFlags[spriteIdx] &= -65537;
    }

    // Returns whether sprite is done animating
    final boolean isFinished(int spriteIdx) {
        // Set by updateAnimations in the update where a non-looping animation's last frame has
        // used up its time, while that frame is still shown; resetSprite clears it.
        if ((spriteFlags[spriteIdx] & 0x20000) != 0) return true;
        return false;
    }

    // Returns whether the sprite moved on to the next animation of its sequence
    final boolean isWrapped(int spriteIdx) {
        // True only for the update that moved to the next step, since updateAnimations clears the
        // bit at the start of each update of a running sprite.
        if ((spriteFlags[spriteIdx] & 0x100000) != 0) return true;
        return false;
    }

    // Gets number of frames in animation for sprite
    final int getFrameCount(int spriteIdx) {
        // Example: frames 10 to 12 give 3.
        return (frameEnd[spriteFrame[spriteIdx]] - frameStart[spriteFrame[spriteIdx]]) + 1;
    }

    // Draw the sprite
    final void enableSprite(int spriteIdx) {
        // Bit 2 also gates animation: updateAnimations skips sprites without it.
        spriteFlags[spriteIdx] |= 2;
    }

    // Stop drawing the sprite
    final void disableSprite(int spriteIdx) {
        spriteFlags[spriteIdx] &= -3;
    }

    // --------------------------------------------------------
    // Sprite drawing

    // Draw all visible sprites in depth order
    private void drawSprites(Graphics g) {
        // Copies the live ids so sorting never reorders the pool itself.
        for (int i = 0; i < spriteCount; i++) {
            drawOrder[i] = slotIds[i];
        }
        sortDrawOrder();
        for (int i = 0; i < spriteCount; i++) {
            int spriteIdx = drawOrder[i];
            if ((spriteFlags[spriteIdx] & 2) != 0) {
                drawSprite(g, posX[spriteIdx], posY[spriteIdx],
                        frameIndex[spriteIdx], null);
            }
        }
    }

    // Draw a single sprite frame with its individual pieces
    private void drawSprite(Graphics g, int x, int y, int frameIdx, byte[] skipAnim) {
        // framePieces packs the frame's first piece (low 12 bits, an index into pieceData) and its
        // piece count (top 4 bits). A frame has at most 15 pieces, and all pieces of the built
        // sheets must start below 4096.
        int firstPiece = framePieces[frameIdx] & 4095;
        int pieces = (framePieces[frameIdx] & 61440) >> 12;
        for (int i = pieces; i > 0; i--) {
            // Pieces are drawn in stored order, so later pieces of a frame cover earlier ones.
            int dataIdx = firstPiece + (pieces - i) * 4;
            short glyph = pieceData[dataIdx + 2];
            drawGlyph(g, x + pieceData[dataIdx + 0], y + pieceData[dataIdx + 1], glyph);
        }
    }

    // --------------------------------------------------------
    // Animation update

    // Animates sprites
    private void updateAnimations() {
        // Runs once per race update; only sprites that are visible, playing and not finished,
        // (flags & 0x30002) == 0x10002, move on.
        for (int i = 0; i < spriteCount; i++) {
            int spriteIdx = slotIds[i];
            if ((spriteFlags[spriteIdx] & 0x30002) == 0x10002) {
                // The step-advance bit lasts a single update.
                spriteFlags[spriteIdx] &= -1048577;
                // Advance animation frame
                if (frameTimer[spriteIdx] + 127 >= frameDelay[frameIndex[spriteIdx]]) {
                    // A frame advances once the timer is within 127 of its delay, and the time
                    // left over carries into the next frame; leaving the frame also re-arms event
                    // handling for the new one.
                    spriteFlags[spriteIdx] &= -536870913;
                    frameTimer[spriteIdx] -= frameDelay[frameIndex[spriteIdx]];
                    frameIndex[spriteIdx]++;
                    if (frameIndex[spriteIdx] > frameEnd[spriteFrame[spriteIdx]]) {
                        frameTimer[spriteIdx] = 0;
                        if ((animationFlags[spriteFrame[spriteIdx]] & 1) == 0) {
                            if ((spriteFlags[spriteIdx] & 0x10000000) == 0) {
                                // No sequence set: stay on last frame
                                frameIndex[spriteIdx] = frameEnd[spriteFrame[spriteIdx]];
                            } else {
                                // Next animation of the sequence
                                short savedSpeed = animSpeed[spriteIdx];
                                // Next step of the sequence: step + 1, with animation
                                // sequence[step] plus the sheet base from the high byte. The speed
                                // is saved because resetSprite sets it to 640.
                                int step = sequenceState[spriteIdx] & 255;
                                int sheetId = (sequenceState[spriteIdx] & 65280) >> 8;
                                step++;
                                sequenceState[spriteIdx] = (short) (sheetId << 8 | step);
                                int animation = sequences[spriteIdx][step] + (sheetId & 4095);
                                spriteFrame[spriteIdx] = (short) (animation & 65535);
                                resetSprite(spriteIdx);
                                animSpeed[spriteIdx] = savedSpeed;
                                spriteFlags[spriteIdx] |= 0x100000;
                            }
                        } else {
                            // Looping: restart
                            frameIndex[spriteIdx] = frameStart[spriteFrame[spriteIdx]];
                        }
                    }
                }
                // Frame has events
                if ((frameEvents[frameIndex[spriteIdx]] & 61440) != 0) {
                    // Any sprite whose frame has events is handled as a car sprite. This runs on
                    // every update spent on the frame, but getEventValue returns MAX_VALUE once
                    // all of the frame's events were read, so each event fires once per visit.
                    handleFrameEvents(spriteIdx);
                }
                // Speed is added after the events ran, so an event that changes the speed already
                // affects this update's timing.
                frameTimer[spriteIdx] += animSpeed[spriteIdx];
                // Mark as finished on the last frame
                if (frameTimer[spriteIdx] + 127 >= frameDelay[frameIndex[spriteIdx]]
                        && (animationFlags[spriteFrame[spriteIdx]] & 1) == 0
                        && frameIndex[spriteIdx] + 1 > frameEnd[spriteFrame[spriteIdx]]) {
                    // The finished check looks one update ahead, so isFinished turns true while
                    // the last frame is still on screen.
                    if ((spriteFlags[spriteIdx] & 0x10000000) == 0) {
                        spriteFlags[spriteIdx] |= 0x20000;
                    } else if ((sequenceState[spriteIdx] & 255) + 1 >= sequenceLength[spriteIdx]) {
                        spriteFlags[spriteIdx] |= 0x20000;
                    }
                }
            }
        }
    }

    // --------------------------------------------------------
    // Draw order sort (by depth)

    // Bubble sort by depth (higher depth = drawn first = further back)
    private void sortDrawOrder() {
        // Sorts by descending depth: the largest depth is drawn first and so appears behind, which
        // puts Integer.MAX_VALUE sprites such as the shadow under everything. Equal depths keep
        // their order since only a strict < swaps, and a pass without swaps ends the sort.
        for (int pass = spriteCount; pass-- >= 0;) {
            boolean swapped = false;
            for (int i = 0; i < pass; i++) {
                int spriteIdx = drawOrder[i];
                int nextIdx = drawOrder[i + 1];
                if (depth[spriteIdx] < depth[nextIdx]) {
                    swapped = true;
                    int tmp = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 1];
                    drawOrder[i + 1] = tmp;
                }
            }
            if (!swapped) return;
        }
    }

    // Clear the queued sheets and their counters
    private void resetCounters() {
        // Totals go back to zero, so the next queued sheet gets bases 0.
        queuedSheets = new int[4];
        pieceTotal = 0;
        glyphTotal = 0;
        frameTotal = 0;
        animationTotal = 0;
        queuedCount = 0;
        eventTotal = 0;
        imageTotal = 0;
    }

    // --------------------------------------------------------
    // Text measurement and layout

    // Measure the width of a text string
    private int measureText(String s, int spacing, int sheetId, int glyphBase) {
        // Runs the layout without drawing and keeps the right edge; a string of only spaces gives
        // -1, since no glyph sets maxRight.
        return layoutText(null, s, 0, 0, spacing, sheetId, glyphBase, null) >> 16;
    }

    // Lay out bitmap-font text for drawing (g != null) or measuring.
    // Returns right edge << 16 | bottom edge.
    private int layoutText(Graphics g, String text, int x, int y, int spacing, int sheetId, int glyphBase, byte[] unused) {
        // Empty text returns 0 before any glyph is looked up.
        if (text.length() == 0) return 0;
        int maxRight = -1;
        short maxBottom = -1;
        int rowHeight = 0;
        boolean newLine = true;
        boolean pendingBreak = false;
        boolean indent = false;
        // The glyph for a char is firstGlyph + (char - 32) + hoff. The menu passes sheetId 0 and
        // glyphBase 1, so ' ' maps to glyph 1 and 'A' (65) to glyph 34.
        int firstGlyph = glyphBase + ((sheetId & ~0xffff) >> 16);
        int lineStart = x;
        int len = text.length();
        int hoff = 0;
        int ti = 0;
        do {
            char tc = text.charAt(ti);
            switch (tc) {
                case '\b':  // toggle second glyph set
                    // Switches to the glyphs 128 further on, and back on the next '\b'.
                    hoff ^= 0x80;
                    break;
                case '\t':  // indented line break
                    // Breaks are applied only at the next visible glyph, so trailing breaks do not
                    // move y.
                    pendingBreak = true;
                    newLine = true;
                    indent = true;
                    break;
                case '\n':  // line break
                    pendingBreak = true;
                    newLine = true;
                    indent = false;
                    break;
                case '\r':  // following lines start here
                    // The current x becomes the start of the following lines.
                    lineStart = x;
                    newLine = true;
                    break;
                default: {
                    int idx = firstGlyph + (tc - 32) + hoff;
                    // Row height comes from the first visible glyph of a line plus one; a line
                    // started with '\t' uses 6 plus one instead.
                    if (tc != ' ' && newLine) {
                        if (indent) {
                            rowHeight = 6;
                        } else {
                            rowHeight = glyphHeight[idx];
                        }
                        indent = false;
                        rowHeight++;
                        newLine = false;
                    }
                    if (pendingBreak) {
                        y += rowHeight;
                        x = lineStart;
                        pendingBreak = false;
                    }
                    if (tc != ' ') {
                        if (g != null) {
                            drawGlyph(g, x, y, idx);
                        }
                        int right = x + (glyphWidth[idx] + glyphOffsetX[idx]);
                        short bottom = (short) (glyphHeight[idx] + (y + glyphOffsetY[idx]));
                        if (right > maxRight) maxRight = right;
                        if (bottom > maxBottom) maxBottom = bottom;
                        // spacing is added after each glyph; the menu passes -1, so glyph boxes
                        // overlap by one pixel.
                        x = right + spacing;
                        break;
                    }
                    // A space moves 2 pixels and draws nothing.
                    x += 2;
                    break;
                }
            }
        } while (++ti < len);
        // Packs the right edge in the high half and the bottom in the low 16 bits. Example: one
        // glyph of width 5 at x 0 with no offset gives a right edge of 5, which measureText reads
        // back with >> 16.
        return maxRight << 16 | maxBottom & 0xffff;
    }

    // Draw a single glyph from its sheet image
    private void drawGlyph(Graphics g, int x, int y, int idx) {
        // 127 is the screen height used throughout, so glyphs whose top is at or below it are
        // skipped.
        if (y + glyphOffsetY[idx] >= 127) return;  // offscreen
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        // The glyph is a rectangle of a larger sheet image: the clip is narrowed to the glyph's
        // box and the whole image is drawn glyphSourceY pixels higher, so only the glyph's rows
        // show. clipRect intersects with the caller's clip, which is restored afterwards.
        g.clipRect(x + glyphOffsetX[idx], y + glyphOffsetY[idx],
                glyphWidth[idx], glyphHeight[idx]);
        g.drawImage(glyphImages[glyphImage[idx]],
                x + glyphOffsetX[idx],
                y + glyphOffsetY[idx] - glyphSourceY[idx], 0);
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    // Read a value of an event of the sprite's current frame (MAX_VALUE = no more events)
    private int getEventValue(int spriteIdx, int eventIndex, int field) {
        // Once the flag is set, every further call for this frame returns MAX_VALUE.
        if ((spriteFlags[spriteIdx] & 0x20000000) != 0) return Integer.MAX_VALUE;
        short frame = frameIndex[spriteIdx];
        // A frame holds (frameEvents >> 12) & 15 events of four shorts each, starting at the low 12
        // bits of frameEvents.
        if (eventIndex > ((frameEvents[frame] & 0xf000) >> 12) - 1) {
            spriteFlags[spriteIdx] |= 0x20000000;
            return Integer.MAX_VALUE;
        }
        return eventData[(frameEvents[frame] & 0xfff) + field + eventIndex * 4];
    }

    // --------------------------------------------------------
    // Menu tables

    private void loadResourceTables() {
        // Tables 0 and 1 of "/17"; instance is this canvas.
        menuLayouts = instance.readIntArray(0);
        menuScripts = instance.readIntArray(1);
    }

    // --------------------------------------------------------
    // Menu screen initialization and cleanup

    // Initialize the menu screen
    private void initMenuScreen() {
        // Drops the previous pool and empties the sheet queue, then builds the tables from "/11"
        // alone; the second initObjects(0) leaves the menu with no pooled sprites, so its
        // drawSprites call draws nothing.
        instance.initObjects(0);
        instance.releaseObjects();
        scriptFlags = 0;
        // As the only queued sheet, "/11" gets bases 0, which is why the menu draws glyphs by
        // plain numbers and calls layoutText with sheetId 0.
        instance.menuSheetId = instance.addSpriteSheet("/11");
        instance.buildSprites();
        instance.initObjects(0);

        // Load background images
        menuBg = loadImage("/10");
        menuBgAlt = loadImage("/7");

        // Initialize menu state
        menuImage = menuBg;
        menuImageFlag = true;
        // Room for 50 items, which also caps the lines of a wrapped text screen.
        itemX = new short[50];
        itemY = new short[50];
        itemFlags = new short[50];
        itemScript = new short[50];
        itemText = new String[50];
        menuLineCount = 0;
        menuItemCount = 0;
        // Room for 18 stacked menu ids.
        menuStack = new int[18];
        menuStackTop = 0;

        // First run only: fresh selections, gameSettings[15] = -1 and gameSettings[16] = 2, so the
        // root menu opens.
        if (!menuLoaded) {
            menuSelections = new int[12];
            instance.gameSettings[15] = -1;
            instance.gameSettings[16] = 2;
        }

        // Open the menu that follows the last race result
        if (instance.gameSettings[16] == 2) {
            // gameSettings[16] holds the last race result: 2 after quitting or the demo, 0 or 1
            // after a match won by car 0 or car 1. Menu ids carry their top bit, so
            // Integer.MIN_VALUE is menu 0.
            openMenu(Integer.MIN_VALUE, 0);
        }
        if (instance.gameSettings[16] == 0) {
            // With gameSettings[15] at 2, a win by car 0 moves gameSettings[2] on: below 8 it is
            // raised and menu 4 opens on a fresh stack; at 8 menu 9 opens over a stack holding
            // menu 0, so Back returns to the root.
            if (instance.gameSettings[15] == 2) {
                if (instance.gameSettings[2] == 8) {
                    pushStack(new int[]{Integer.MIN_VALUE});
                    openMenu(-2147483639, -1);
                } else {
                    instance.gameSettings[2]++;
                    openMenu(-2147483644, 0);
                }
            } else {
                openMenu(Integer.MIN_VALUE, 0);
            }
        }
        if (instance.gameSettings[16] == 1) {
            openMenu(Integer.MIN_VALUE, 0);
        }

        // gameSettings[20] takes one of the eight shuffled values in settings 7 to 14, chosen by
        // the frame count; drawHud shows glyph 20 plus it in two-car races.
        instance.gameSettings[19] = 0;
        instance.gameSettings[20] = instance.gameSettings[7 + instance.frameNumber % 8];
        // Save settings
        writeRecord("S", instance.gameSettings, 15);

        menuLoaded = true;
        menuReady = false;
        menuTimer = 0;

        // The menu paints into this buffer and keeps it between frames, so layers not flagged for
        // redraw stay as they were.
        backBuffer = Image.createImage(128, 127);
        backGraphics = backBuffer.getGraphics();
        System.gc();
    }

    // Called when leaving the menu screen
    private void leaveMenuScreen() {
        menuReady = false;
        // Stops any started sound.
        instance.closePlayers();
        menuImage = null;
        menuBg = null;
        menuBgAlt = null;
        clearMenuItems();
        itemScript = null;
        itemFlags = null;
        itemY = null;
        itemX = null;
        itemText = null;
        menuStack = null;
        // menuSelections survive unless the game is quitting, so the menus reopen on the same
        // items after a race.
        if (instance.quitting) {
            menuSelections = null;
        }
        // Drops the menu pool and tables before the next screen builds its own.
        instance.initObjects(0);
        instance.releaseObjects();
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }

    // --------------------------------------------------------
    // Menu update

    // Update the menu state and handle input.
    // Returns 1 to quit, 3 to start a race, 0 otherwise
    private byte updateMenu() {
        // Nothing happens while setTimeout blocks input.
        if (!instance.inputReady) return 0;

        // The first armed update only arms painting and plays sound 1, except on state 1 screens.
        if (!menuReady) {
            menuReady = true;
            if (menuState != 1) {
                instance.playSound(1);
            }
            return 0;
        }

        // Reset idle timer on any key
        if ((instance.keyDown & 0x7000003f) != 0) {
            // 0x7000003f covers every bit handleKey sets, so any mapped key resets the timer.
            menuTimer = 0;
        }

        // At 83 ms a tick, 1080 ticks are about 90 seconds without a key; menu 3 then opens, and
        // gameSettings[15] = 3 makes startRace run the next race as the demo.
        if (++menuTimer >= 1080) {
            // Idle timeout: start the demo
            menuTimer = 0;
            openMenu(-2147483645, -1);
            instance.gameSettings[15] = 3;
            return 0;
        }

        // A state 1 screen runs its first item's script and starts the race on its first armed
        // update.
        if (menuState == 1) {
            runScript(itemScript[0], menuScripts);
            return 3;
        }
        if (menuState == 2 && (instance.keyDown & 0x7000003f) != 0) {
            openMenu(0, 2);
            return 0;
        }
        if (menuState == 0) {
            // Navigate menu items up/down
            if ((instance.keyDown & 10) != 0) {
                // Down or right (10) moves to the next item and up or left (5) to the previous
                // one, wrapping at both ends; the old item is unhighlighted first.
                setItemState((byte) 0, menuIndex);
                menuIndex++;
                if (menuIndex >= menuItemCount) menuIndex = 0;
                setItemState((byte) 1, menuIndex);
            }
            if ((instance.keyDown & 5) != 0) {
                setItemState((byte) 0, menuIndex);
                menuIndex--;
                if (menuIndex < 0) menuIndex = menuItemCount - 1;
                setItemState((byte) 1, menuIndex);
            }
            // Run the item's script on select
            if ((instance.keyDown & 0x50000010) != 0 && runScript(itemScript[menuIndex], menuScripts) == 1) {
                // Fire or the two select soft keys run the item's script; only a script that chose
                // a menu (result 1) opens it, pushing the current one. A pop count then drops that
                // many more entries, never below zero. Example: depth 2, the push gives 3, and a
                // pop count of 2 leaves 1.
                openMenu(menuSelectFlag, 1);
                if (menuPopCount != 0) {
                    menuStackTop -= menuPopCount;
                    if (menuStackTop < 0) menuStackTop = 0;
                    menuPopCount = 0;
                }
                return 0;
            }
        }
        // Scrolling text
        if (menuState == 3) {
            if ((instance.keyState & 10) != 0
                    && menuScroll > -(menuLineCount - 61 / (Font.getFont(64, 0, 8).getHeight() + 1))) {
                menuScroll--;
                scriptFlags |= 0xFFFF;
            }
            if ((instance.keyState & 5) != 0 && menuScroll < 0) {
                menuScroll++;
                scriptFlags |= 0xFFFF;
            }
            if ((instance.keyDown & 0x50000010) != 0) {
                openMenu(0, 2);
                return 0;
            }
        }
        if (menuState == 4 && (instance.keyDown & 0x50000010) != 0) {
            openMenu(0, 2);
            return 0;
        }

        // Back
        if ((instance.keyDown & 0x20000000) != 0) {
            // Back at the root returns 1, which makes tick quit; deeper in, the previous menu is
            // popped.
            if (menuStackTop == 0) {
                return 1;
            }
            openMenu(0, 2);
        }
        return 0;
    }

    // --------------------------------------------------------
    // Menu rendering

    // Paint the menu to the off-screen buffer and then to the Graphics context
    private void paintMenu(Graphics g) {
        // Nothing is drawn until updateMenu arms the menu.
        if (!menuReady) return;

        // After a resume all 16 layer bits are set, so everything is drawn again over the wait
        // message.
        if (instance.forceRepaint) {
            scriptFlags |= 0xFFFF;
        }

        g.setClip(0, 0, 128, 127);
        g.clipRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        // From here on drawing goes to the back buffer; realG only receives the finished buffer.
        Graphics realG = g;
        g = backGraphics;

        // Background layer
        if ((scriptFlags & 1) == 1) {
            // Bit 1 is the background, bit 4 the items and bit 2 the top glyph layer with sprites;
            // each bit is cleared as its layer is drawn.
            scriptFlags &= -2;
            if (menuState == 4) {
                g.drawImage(menuImage, 0, 0, 0);
            } else {
                g.drawImage(menuImage, 0, 0, 0);
                if (menuState == 3 || menuState == 1 || menuState == 2) {
                    // Text panel with rounded corners
                    int panelHeight = 73;
                    // State 1 panels are 12 pixels taller, 85 instead of 73.
                    if (menuState == 1) {
                        panelHeight += 12;
                    }
                    g.setColor(16777215);
                    g.fillRoundRect(24, 33, 102, panelHeight, 18, 18);
                    g.setColor(5265023);
                    g.fillRoundRect(26, 35, 98, panelHeight - 4, 16, 16);
                }
            }
        }

        // Item layer
        if ((scriptFlags & 4) == 4) {
            scriptFlags &= -5;
            paintMenuItems(g);
        }

        // Sprite layer
        if ((scriptFlags & 2) == 2) {
            scriptFlags &= -3;
            if (menuState != 4) {
                // Glyph 0 of the menu sheet is drawn at the top-left corner.
                instance.drawGlyph(g, 0, 0, 0);
                // Scroll arrows
                if (menuState == 3) {
                    if (menuScroll < 0) {
                        instance.drawGlyph(g, 58, 110, 244);
                    }
                    if (menuScroll > -(menuLineCount - 61 / (Font.getFont(64, 0, 8).getHeight() + 1))) {
                        instance.drawGlyph(g, 58, 119, 245);
                    }
                }
                // Update soft key commands
                if (!softKeysSet) {
                    instance.removeCommand(instance.leftCommand);
                    instance.removeCommand(instance.rightCommand);
                    // This compares references: openMenu assigns the literal " " for state 1, so
                    // those screens get no commands.
                    if (softKeyLeft != "" && softKeyLeft != " ") {
                        instance.leftCommand = new Command(softKeyLeft, Command.OK, 0);
                        instance.rightCommand = new Command(softKeyRight, Command.SCREEN, 1);
                        instance.addCommand(instance.leftCommand);
                        instance.addCommand(instance.rightCommand);
                    }
                    softKeysSet = true;
                }
            }
            // The menu pool is empty, since initMenuScreen leaves it with zero sprites.
            instance.drawSprites(g);
        }

        // Draw back buffer to screen
        realG.drawImage(backBuffer, 0, 0, 0);
    }

    // Push values onto the menu stack
    private void pushStack(int[] vals) {
        for (int i = 0; i < vals.length; i++) {
            menuStack[menuStackTop++] = vals[i];
        }
    }

    // --------------------------------------------------------
    // Menu open

    // Open a menu from the layout table (mode 0 = reset stack, 1 = push, 2 = pop)
    private void openMenu(int menuId, int pushOrPop) {
        // Items are cleared first, so the item count restarts at zero.
        clearMenuItems();
        menuLineCount = 0;

        switch (pushOrPop) {
            case 0:
                menuStackTop = 0;
                break;
            // The current selection is saved under the current id, and that id is pushed with its
            // top bit set, the form ids have in menuLayouts. A pop restores it.
            case 1:
                menuSelections[currentMenuId] = menuIndex;
                menuStack[menuStackTop++] = currentMenuId | 0x80000000;
                break;
            case 2:
                menuSelections[currentMenuId] = menuIndex;
                // Popping ignores menuId and reopens the id on top of the stack.
                menuId = menuStack[--menuStackTop];
                break;
            // Any other mode, such as -1, leaves the stack as it is.
            default:
                break;
        }

        // Find the menu in the layout table
        int i = 0;
        // menuLayouts holds a menu id, a header word, then item words up to -1. The id must exist,
        // or i runs to the end of the table and the next read throws.
        while (i < menuLayouts.length && menuLayouts[i++] != menuId) {
        }
        // Header word: state in bits 0-3, the item selected on opening in bits 4-7 (15 restores
        // the last selection) and the shuffle switch in bits 8-11.
        int layoutAndType = menuLayouts[i++];
        menuState = (layoutAndType & 0xf) >> 0;

        // Read the menu's items
        int line;
        // Each item word keeps its script id in the low 16 bits; buildMenuItem reads the text,
        // value and type fields from the upper bits.
        while ((line = menuLayouts[i++]) != -1) {
            itemScript[menuItemCount] = (short) (line & 0xffff);
            buildMenuItem(menuItemCount, line);
            menuItemCount++;
        }

        currentMenuId = menuId & 0x7fffffff;

        // Clears every highlight before choosing one.
        setItemState((byte) 0, -1);
        if (menuState == 0) {
            // Item list centred in the panel, 18 pixels apart
            menuScroll = (69 - 18 * menuItemCount) / 2 + 35 + 3;
            // Example: 3 items give (69 - 54) / 2 + 38 = 45, so the rows sit at 45, 63 and 81.
            for (int j = 0; j < menuItemCount; j++) {
                itemY[j] = (short) (18 * j);
            }
            if ((layoutAndType & 0xf0) >> 4 == 15) {
                menuIndex = menuSelections[currentMenuId];
            } else {
                menuIndex = (layoutAndType & 0xf0) >> 4;
            }
            setItemState((byte) 1, menuIndex);
        }
        if (menuState == 1 || menuState == 2) {
            menuScroll = 42;
            for (int j = 0; j < menuItemCount; j++) {
                // buildMenuItem upper-cases its text, so the line equal to string 35 is found by
                // its upper-case form and given back its own case.
                if (itemText[j].compareTo(instance.getString(35).toUpperCase()) == 0) {
                    // "press a key" line in the bottom right corner
                    itemText[j] = instance.getString(35);
                    itemX[j] = (short) (124 - Font.getFont(64, 0, 8).stringWidth(instance.getString(35)) - 4);
                    itemY[j] = (short) (104 - 42 * (Font.getFont(64, 0, 8).getHeight() + 1) - 1 + 12 - 0);
                } else {
                    itemY[j] = (short) (12 * j);
                    if (j != 0) {
                        itemY[j] += 5;
                    }
                }
            }
        }
        if (menuState == 3) {
            menuScroll = 0;
        }

        // Handle background image swapping
        if (menuState == 4) {
            if (menuImageFlag) {
                menuImage = menuBgAlt;
                menuImageFlag = false;
            }
        } else if (!menuImageFlag) {
            menuImage = menuBg;
            menuImageFlag = true;
        }

        // Shuffle settings 7..14
        if ((layoutAndType & 0xf00) >> 8 == 1) {
            for (int k = 7; k <= 14; k++) {
                for (int l = 7; l <= 14; l++) {
                    if ((instance.random.nextInt() & 1) == 0) {
                        byte temp = instance.gameSettings[l];
                        instance.gameSettings[l] = instance.gameSettings[k];
                        instance.gameSettings[k] = temp;
                    }
                }
            }
        }

        // Set soft key labels
        if (menuState == 1) {
            softKeyLeft = " ";
            softKeyRight = " ";
        } else {
            softKeyLeft = new String(instance.getString(0));
            softKeyRight = menuStackTop == 0 ? new String(instance.getString(1)) : new String(instance.getString(2));
        }
        softKeysSet = false;
        scriptFlags |= 0xFFFF;
    }

    // --------------------------------------------------------
    // Script execution

    // Run a menu script. Returns 1 if a menu should be opened, 0 if not, 6 if the script is missing
    private byte runScript(int command, int[] script) {
        int conditionDepth = 0;
        boolean[] conditions = new boolean[10];
        for (int i = 0; i < 10; i++) conditions[i] = true;
        boolean currentCondition = true;
        int currentResult = 0;

        for (int i = 0; i < script.length; i++) {
            if (script[i] == command) {
                for (; script[i] != -1; i++) {
                    int op = script[i] & 0xfffffff;
                    int menuType = (script[i] & 0xff00) >> 8;
                    byte val = (byte) (script[i] & 0xff);
                    int opcode = script[i] & 0xf0000000;
                    switch (opcode) {
                        case 268435456: // if setting equals value
                            conditions[conditionDepth++] = currentCondition;
                            if (currentCondition) {
                                currentCondition = instance.gameSettings[menuType] == val;
                            }
                            break;
                        case 536870912: // else
                            if (conditions[conditionDepth - 1]) {
                                currentCondition = !currentCondition;
                            }
                            break;
                        case 805306368: // end if
                            conditionDepth--;
                            currentCondition = conditions[conditionDepth];
                            break;
                        default:
                            break;
                    }
                    if (currentCondition) {
                        switch (opcode) {
                            case -2147483648: // set setting
                                instance.gameSettings[menuType] = val;
                                writeRecord("S", instance.gameSettings, 15);
                                break;
                            case -1610612736: // rebuild selected item
                                buildMenuItem(menuIndex, op << 16);
                                scriptFlags |= 6;
                                break;
                            case -1342177280: // menus to pop
                                menuPopCount = op;
                                break;
                            case -1073741824:
                                instance.playSound(1);
                                break;
                            case -805306368:
                                instance.closePlayers();
                                break;
                            case -536870912:
                                if (instance.gameSettings[0] == 0) {
                                    instance.setSound(333);
                                }
                                break;
                            case 1073741824: // return
                                return (byte) currentResult;
                            case 1342177280: // copy setting
                                instance.gameSettings[menuType] = instance.gameSettings[val];
                                break;
                            case 1879048192: { // open menu
                                // The setting-index byte names the menu to open; the top bit puts
                                // it in the form menuLayouts uses.
                                int nextMenu = menuType | 0x80000000;
                                currentResult = 1;
                                menuSelectFlag = nextMenu;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                return (byte) currentResult;
            }
        }
        return 6;
    }

    // --------------------------------------------------------
    // Menu item management

    // Clear all menu items
    private void clearMenuItems() {
        while (menuItemCount > 0) {
            menuItemCount--;
            itemFlags[menuItemCount] = 0;
            itemText[menuItemCount] = null;
        }
    }

    // Paint all menu items to the off-screen graphics
    private void paintMenuItems(Graphics g) {
        int i = menuItemCount;
        while (i > 0) {
            i--;
            if (menuState != 3 && itemText[i].compareTo(instance.getString(35)) != 0) {
                if (menuState == 0) {
                    // Main menu: highlight selected item
                    if ((itemFlags[i] & 128) != 0) {
                        g.setColor(12845057);
                    } else {
                        g.setColor(5330560);
                    }
                    g.fillRect(0, menuScroll + itemY[i], 128, 15);
                }
                instance.layoutText(g, itemText[i], itemX[i], itemY[i] + menuScroll + 2 - 2, -1, 0, 1, null);
                continue;
            }
            // Scrolling text or "press a key" line
            int lineHeight = Font.getFont(64, 0, 8).getHeight() + 1;
            int visibleLines = 61 / lineHeight;
            int linesTop = 35 + (69 - visibleLines * lineHeight) / 2 + lineHeight;
            int yPos = itemY[i] + menuScroll * lineHeight - 1;

            // Only draw if visible in the scroll window
            if (yPos < visibleLines * lineHeight + linesTop - 1
                    && yPos >= linesTop - 1
                    || itemText[i].compareTo(instance.getString(35)) == 0) {
                g.setFont(Font.getFont(64, 0, 8));
                g.setColor(0xFFFFFF);
                g.drawString(itemText[i], itemX[i], yPos + 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    // Set item highlight state (-1 = all items)
    private void setItemState(byte value, int itemIndex) {
        if (itemIndex == -1) {
            for (int i = menuItemCount; i > 0;) {
                setItemFlag(--i, value);
            }
        } else {
            setItemFlag(itemIndex, value);
        }
    }

    // Build the text of a menu item, or wrap a text into lines for text screens
    private void buildMenuItem(int itemIndex, int itemData) {
        int text = (itemData & 0x7f0000) >> 16;
        int value = (itemData & 0x1f800000) >> 23;
        if (menuState != 3 && menuState != 4) {
            switch (itemData & 0xe0000000) {
                case -2147483648:
                    itemText[itemIndex] = instance.getString(36 + instance.gameSettings[7 + instance.gameSettings[value] - 1]);
                    break;
                case -1610612736:
                    itemText[itemIndex] = instance.getString(36 + instance.gameSettings[value]);
                    break;
                case 536870912:
                    itemText[itemIndex] = new StringBuffer().append(instance.getString(text)).append(" ")
                            .append(Integer.toString(instance.gameSettings[value])).toString();
                    break;
                case 1073741824:
                    itemText[itemIndex] = new StringBuffer().append(instance.getString(text)).append(" ")
                            .append(instance.getString(15 + instance.gameSettings[value])).toString();
                    break;
                case 1610612736:
                    itemText[itemIndex] = instance.getString(17 + instance.gameSettings[value]);
                    break;
                default:
                    itemText[itemIndex] = instance.getString(text);
                    break;
            }
            itemText[itemIndex] = itemText[itemIndex].toUpperCase();
            itemX[itemIndex] = (short) ((128 - instance.measureText(itemText[itemIndex], -1, 0, 1)) / 2 + 16);
            return;
        }
        // Text screens: wrap the text into lines narrower than 84 pixels
        int count = menuItemCount;
        String str = instance.getString(text);
        boolean wordBuffered = false;
        boolean lineDone = false;
        boolean newPara = false;
        boolean finished = false;
        String word = "";
        String line = "";
        int textIndent = 37;
        int nextIndent = 37;
        short rowY = (short) (count * (Font.getFont(64, 0, 8).getHeight() + 1) + (35
                + (69 - 61 / (Font.getFont(64, 0, 8).getHeight() + 1) * (Font.getFont(64, 0, 8).getHeight() + 1)) / 2
                + (Font.getFont(64, 0, 8).getHeight() + 1)));
        int ci = 0;
        while (!finished) {
            char c = str.charAt(ci);
            switch (c) {
                case '\t':  // paragraph start
                    wordBuffered = true;
                    nextIndent = 42;
                    textIndent = 42;
                    break;
                case '\n':  // line break
                    lineDone = true;
                    wordBuffered = true;
                    nextIndent = 37;
                    break;
                case ' ':
                    wordBuffered = true;
                    break;
                case '\u00b7':
                    word = new StringBuffer().append(word).append('#').toString();
                    break;
                default:
                    word = new StringBuffer().append(word).append(c).toString();
                    break;
            }
            if (ci == str.length() - 1) {
                // Last character: flush everything
                lineDone = true;
                wordBuffered = true;
                finished = true;
            }
            while (wordBuffered || lineDone || newPara) {
                if (wordBuffered) {
                    String lastLine = line;
                    if (line.length() == 0) {
                        line = word;
                    } else {
                        line = new StringBuffer().append(line).append(" ").append(word).toString();
                    }
                    if (Font.getFont(64, 0, 8).stringWidth(line) < 84) {
                        word = "";
                        wordBuffered = false;
                        if (finished) {
                            lineDone = true;
                        }
                    } else {
                        // Word does not fit: emit the line first
                        line = lastLine;
                        newPara = true;
                        nextIndent = 37;
                    }
                }
                if (!lineDone && !newPara) {
                    continue;
                }
                if (line.length() == 0) {
                    rowY += (short) (Font.getFont(64, 0, 8).getHeight() + 1);
                } else {
                    itemText[count] = line;
                    itemX[count] = (short) textIndent;
                    itemY[count] = rowY;
                    rowY += (short) (Font.getFont(64, 0, 8).getHeight() + 1);
                    count++;
                }
                line = "";
                menuLineCount++;
                if (newPara) {
                    newPara = false;
                } else {
                    lineDone = false;
                }
                textIndent = nextIndent;
            }
            ci++;
        }
        // the caller counts the item it asked for
        menuItemCount = count - 1;
    }

    // Set or clear an item's highlight flag
    private void setItemFlag(int itemIndex, int value) {
        if (value == 0) {
            itemFlags[itemIndex] &= -129;
            scriptFlags |= 6;
            return;
        }
        if (value == 1) {
            itemFlags[itemIndex] |= 128;
            scriptFlags |= 6;
        }
    }

    // --------------------------------------------------------
    // 3D projection

    // Project a 3D point to 2D screen coordinates
    // input[0,1,2] = world xyz, input[3,4] = screen xy
    final void projectPoint(int[] input) {
        int x = input[0] - 54150 >> 8;
        int negX = -x;
        int y = (input[1] * 256 >> 8) - 107413 >> 8;
        int z = input[2] + 452312 >> 8;
        int rotX = 65536 * negX >> 8;
        int rotY = 63762 * y + 15142 * z >> 8;
        int rotZ = -15142 * y + 63762 * z >> 8;
        int depthY = (-15142 * y + 112603692 >> 8) * 38 >> 8;
        int depthX = rotZ * 38 >> 8;
        if (depthX == 0) depthX = 1;
        if (depthY == 0) depthY = 1;

        // Project onto screen with perspective division
        input[3] = 112 * rotX / depthX + 64 + cameraBaseX;
        input[4] = -(112 * rotY) / depthY + 63 + cameraBaseY;
    }

    // Project a point at ground height (used for shadows)
    final void projectCopy(int[] input) {
        int[] dst = new int[5];
        dst[0] = input[0];
        dst[2] = input[2];
        projectPoint(dst);
        input[3] = dst[3];
        input[4] = dst[4];
    }

    // --------------------------------------------------------
    // Camera

    // Load the background image
    private void loadTrackImage() {
        trackImage = loadImage("/0");
    }

    // Initialize camera starting position
    private void initCamera() {
        cameraKick = 0;
        cameraStep = 0;

        cameraBaseX = 10;
        viewX = -50 + (cameraBaseX - -40);
        cameraBaseY = 36;
        viewY = -1 + (cameraBaseY - 36);

        // Run a few update frames to settle position
        for (int i = 0; i < 3; i++) {
            projectPoint(carObjects[0].pos);
            if (instance.gameSettings[15] != 0) {
                projectPoint(carObjects[1].pos);
            }
            updateCamera(1);
        }
    }

    // Update camera follow logic (mode 1 = jump to the target at once)
    private void updateCamera(int mode) {
        if (cameraKick == 0) {
            // Normal follow mode
            int targetX, targetY;

            if (instance.gameSettings[15] == 0) {
                // One car mode
                if (instance.physicsState[7] == 0 && instance.physicsState[13] == instance.physicsState[15]) {
                    targetX = (carObjects[0].pos[3] * 1 + carCamPos[3] * 2) / 3;
                    targetY = carCamPos[4];
                } else {
                    targetX = carObjects[0].pos[3];
                    targetY = carObjects[0].pos[4] - 48;
                }
            } else {
                // Two car mode
                int idleCarY = -1;
                if (carObjects[1].active == 0) idleCarY = 1;
                if (carObjects[0].active == 0) idleCarY = 0;

                if (instance.physicsState[7] == 0 && instance.physicsState[13] == instance.physicsState[15]) {
                    targetX = (carObjects[0].pos[3] * 1 + carObjects[1].pos[3] * 1 + carCamPos[3] * 3) / 5;
                    targetY = carCamPos[4];
                } else if (idleCarY == -1) {
                    targetX = (carObjects[0].pos[3] * 1 + carObjects[1].pos[3] * 1) / 2;
                    targetY = (carObjects[0].pos[4] - 48 + (carObjects[1].pos[4] - 48)) / 2;
                } else {
                    targetX = (carObjects[idleCarY].pos[3] * 2 + carObjects[idleCarY ^ 1].pos[3] * 1) / 3;
                    targetY = carObjects[idleCarY].pos[4] - 48;
                }
            }

            // Smooth approach to target position
            int smoothFactorX = (mode == 1) ? 1 : 5;
            cameraBaseX += (40 - targetX) / smoothFactorX;
            if (cameraBaseX > 10) cameraBaseX = 10;
            if (cameraBaseX < -40) cameraBaseX = -40;

            int smoothFactorY = (mode == 1) ? 1 : 5;
            cameraBaseY += (41 - targetY) / smoothFactorY;
            if (cameraBaseY > 61) cameraBaseY = 61;
            if (cameraBaseY < 36) cameraBaseY = 36;

        } else if (cameraKick != 0) {
            // Screen shake mode
            int[] displacement = {0, 0, 1, 2, 0, 0, 1, 1};

            if (cameraStep == 0) {
                cameraSavedX = cameraBaseX;
                cameraSavedY = cameraBaseY;
            }

            if (cameraStep < displacement.length) {
                cameraBaseX = cameraSavedX + displacement[cameraStep++];
                cameraBaseY = cameraSavedY + displacement[cameraStep++] + cameraKick;
            } else {
                cameraBaseX = cameraSavedX;
                cameraBaseY = cameraSavedY + cameraKick;
                cameraKick = (cameraKick * 232) >> 8;
            }

            if (cameraBaseX > 10) cameraBaseX = 10;
            if (cameraBaseX < -40) cameraBaseX = -40;
            if (cameraBaseY > 61) cameraBaseY = 61;
            if (cameraBaseY < 36) cameraBaseY = 36;
        }

        viewX = -50 + (cameraBaseX - -40);
        viewY = -1 + (cameraBaseY - 36);
    }

    // Draw the background image and move the sprite anchored to it
    private void drawTrack(Graphics g) {
        g.drawImage(trackImage, viewX, viewY, 0);
        setPosition(sparkSprite, viewX, viewY);
    }

    // Create the ball sprites and clear the flight state
    private void initBall() {
        physicsState[13] = physicsState[15] = createSprite(0, spriteSheetA, 10, spriteSheetB, 0);
        physicsState[14] = physicsState[16] = createSprite(0, spriteSheetA, 0, spriteSheetB, 3);
        clearVector(carCamPos);
        clearVector(carPrevPos);
        clearVector(flightStart);
        stopFlight();
        physicsState[11] = 0;
    }

    private static void clearVector(int[] v) {
        v[0] = 0;
        v[1] = 0;
        v[2] = 0;
        v[3] = 0;
        v[4] = 0;
    }

    // Start a new flight of the ball (type 0..4) from a position with the given spread or height
    final void startShot(int shotType, int[] from, int spread) {
        stopFlight();
        int[] target = new int[3];
        physicsState[18] = shotType;
        int peakHeight;
        if (shotType == 1) {
            target[0] = 6768;
            target[1] = 34200;
            target[2] = 0 + (from[2] * 21 >> 8);
            peakHeight = target[1] + (approxDistance(from[0] - target[0], from[2] - target[2]) * 128 >> 8);
            physicsState[4] = 320;
        } else if (shotType == 2) {
            target[0] = 10524;
            target[1] = 4400;
            target[2] = 0 + spread;
            if (spread != Integer.MAX_VALUE) {
                peakHeight = target[1] + (approxDistance(from[0] - target[0], from[2] - target[2]) * 96 >> 8) + 2850
                        + carObjects[instance.playerIndex].power * 30720 / 3328;
            } else {
                peakHeight = target[1];
            }
            physicsState[4] = 480;
            spread = 0;
        } else if (shotType == 4) {
            playSound(5);
            target[0] = from[0] + absInt(random.nextInt() % 25650);
            target[2] = from[2] + random.nextInt() % 36100;
            target[1] = 0;
            peakHeight = from[1] + spread;
            physicsState[4] = 320;
            setFrame(crashSprite, spriteSheetA, 8);
            spread = 0;
        } else if (shotType == 3) {
            long[] dir = new long[3];
            flightStart[0] = carObjects[spread ^ 1].pos[0];
            flightStart[2] = carObjects[spread ^ 1].pos[2];
            flightStart[1] = 8192;
            int dz = flightStart[2] - carObjects[spread].pos[2];
            if (carObjects[spread].track == 36) {
                dir[0] = -32768L;
                dir[2] = -56755L;
            } else if (carObjects[spread].track == 37) {
                dir[0] = -32768L;
                dir[2] = 56755L;
            } else if (dz > 0) {
                dir[0] = -32768L;
                dir[2] = -56755L;
            } else {
                dir[0] = -32768L;
                dir[2] = 56755L;
            }
            dir[2] = dir[2] * 560L / 256L;
            flightTarget[0] = carObjects[spread ^ 1].pos[0] + (int) (dir[0] * 18050L >> 16);
            flightTarget[1] = 0;
            flightTarget[2] = carObjects[spread ^ 1].pos[2] + (int) (dir[2] * 18050L >> 16);
            copyVector(carCamPos, flightStart);
            peakHeight = flightStart[1] * 204 >> 8;
            physicsState[4] = 320;
            spread = 0;
        } else {
            target[0] = 9500;
            target[1] = 29688;
            target[2] = 0;
            peakHeight = target[1] + (approxDistance(from[0] - target[0], from[2] - target[2]) * 96 >> 8) + 2850;
            physicsState[4] = 320;
        }
        physicsState[9] = spread;
        target[0] += random.nextInt() % 31 * spread;
        target[1] += random.nextInt() % 31 * spread;
        target[2] += random.nextInt() % 31 * spread;
        if (shotType != 3) {
            copyVector(carCamPos, from);
            copyVector(flightStart, from);
            copyVector(flightTarget, target);
        }
        // Flight time from the peak height, velocities from the flight time
        physicsState[5] = (peakHeight * 2 - flightTarget[1] - flightStart[1] << 8) / 96;
        int absTime;
        if (physicsState[5] < 0) {
            absTime = -physicsState[5];
        } else {
            absTime = physicsState[5];
        }
        int root = integerSqrt(absTime << 8);
        if (physicsState[5] < 0) {
            physicsState[5] = -root;
        } else {
            physicsState[5] = root;
        }
        if (physicsState[5] == 0) {
            physicsState[5] = 1;
        }
        physicsState[0] = (flightTarget[0] - flightStart[0] << 8) / absInt(physicsState[5]);
        physicsState[2] = (flightTarget[2] - flightStart[2] << 8) / absInt(physicsState[5]);
        // Vertical speed is 96 * T - (startY - targetY) / T, with T = physicsState[5] / 256. With
        // it, updateFlight's height formula lands exactly on flightTarget[1] when the elapsed time
        // reaches physicsState[5]. Gravity there is 192 per squared unit.
        physicsState[3] = 192 * physicsState[5] / 2 / 256 - (flightStart[1] - flightTarget[1] << 8) / physicsState[5];
        if (physicsState[3] == 0) {
            physicsState[3] = -1;
        }
        physicsState[6] = 0;
        physicsState[11] = 0;
        physicsState[7] = 0;
        enableSprite(physicsState[13]);
        if (raceFlag == 0) {
            disableSprite(skidSprite);
        }
        if (physicsState[13] == physicsState[15]) {
            enableSprite(physicsState[14]);
        }
        updateFlight();
        projectPoint(carCamPos);
    }

    // Move the ball along its flight and handle bounces
    private void updateFlight() {
        if (physicsState[7] == 0) {
            copyVector(carPrevPos, carCamPos);
            // Positions are recomputed each frame from flightStart and the elapsed time, not
            // integrated, so rounding does not build up. Height is y0 + vy * T - 96 * T
            // * T, with T = physicsState[6] / 256.
            carCamPos[0] = flightStart[0] + physicsState[0] * physicsState[6] / 256;
            carCamPos[2] = flightStart[2] + physicsState[2] * physicsState[6] / 256;
            if (physicsState[3] != 0) {
                physicsState[1] = physicsState[3] - (192 * physicsState[6] >> 8);
                carCamPos[1] = flightStart[1] + physicsState[3] * physicsState[6] / 256
                        - (192 * (physicsState[6] * physicsState[6] >> 8) >> 9);
            }
            if (physicsState[13] == physicsState[15]) {
                setAnimSpeed(physicsState[13], absInt(physicsState[0]) * 640 >> 8);
                if (physicsState[8] == 0) {
                    // Crossing the hoop height
                    if (carCamPos[1] < 29688 && carPrevPos[1] >= 29688) {
                        int crossX = carPrevPos[0] + (carCamPos[0] - carPrevPos[0]) * (carPrevPos[1] - 29688) / (carPrevPos[1] - carCamPos[1]);
                        int crossZ = carPrevPos[2] + (carCamPos[2] - carPrevPos[2]) * (carPrevPos[1] - 29688) / (carPrevPos[1] - carCamPos[1]);
                        long dx = crossX - 9500;
                        long dz = crossZ - 0;
                        int dist = integerSqrtLong(dx * dx + dz * dz);
                        if (dist < 3918) {
                            if (dist > 1782) {
                                // Bounce off the rim
                                carCamPos[1] = 29688 + (29688 - carCamPos[1]) * 176 / 256;
                                carCamPos[0] = crossX;
                                carCamPos[2] = crossZ;
                                physicsState[3] = -(physicsState[1] * 176 / 256);
                                int nx = ((int) dx << 8) / dist;
                                int nz = ((int) dz << 8) / dist;
                                int speed = approxDistance(physicsState[0], physicsState[2]) * ((dist - 2850 << 8) / 2315) / 256;
                                if (speed < 0 && speed > -304) {
                                    speed = -304;
                                }
                                if (speed >= 0 && speed < 304) {
                                    speed = 304;
                                }
                                physicsState[0] = speed * nx / 256;
                                physicsState[2] = speed * nz / 256;
                                startSegment(true);
                                physicsState[11] = 1;
                                playSound(5);
                                if (physicsState[1] > 768) {
                                    setFrame(crashSprite, spriteSheetA, 8);
                                    resetSprite(crashSprite);
                                }
                            } else {
                                // Through the hoop
                                physicsState[8] = 1;
                                physicsState[12] = 1;
                                if (raceFlag == 0) {
                                    physicsState[11] = 0;
                                }
                                carCamPos[0] = 9500;
                                carCamPos[1] = 29688;
                                carCamPos[2] = 0;
                                physicsState[0] = physicsState[0] * 64 / 256;
                                physicsState[2] = 0;
                                physicsState[3] = physicsState[1];
                                startSegment(true);
                            }
                        }
                    }
                    // Hitting the board
                    if ((carCamPos[0] < 5700 && carPrevPos[0] > 5700 || carCamPos[0] < 7125 && carCamPos[0] > 4275)
                            && (carCamPos[2] < 0 && carPrevPos[2] > 0 || carCamPos[2] < 13775 && carCamPos[2] > -13775)
                            && (carCamPos[1] < 34200 && carPrevPos[1] > 34200 || carCamPos[1] < 40375 && carCamPos[1] > 28025)) {
                        if (absInt(carPrevPos[2] - 0) > 13775) {
                            if (carPrevPos[2] > 0) {
                                carCamPos[2] = 13775;
                                if (physicsState[2] < 0) {
                                    physicsState[2] = -physicsState[2];
                                }
                            } else {
                                carCamPos[2] = -13775;
                                if (physicsState[2] > 0) {
                                    physicsState[2] = -physicsState[2];
                                }
                            }
                            physicsState[0] = physicsState[2] * 128 / 256;
                            physicsState[3] = physicsState[1] * 176 / 256;
                            physicsState[2] = physicsState[2] * 128 / 256;
                        } else if (absInt(carPrevPos[1] - 34200) > 6175) {
                            if (carPrevPos[1] > 34200) {
                                carCamPos[1] = 40375;
                                if (physicsState[1] < 0) {
                                    physicsState[1] = -physicsState[1];
                                }
                            } else {
                                carCamPos[1] = 28025;
                                if (physicsState[1] > 0) {
                                    physicsState[1] = -physicsState[1];
                                }
                            }
                            physicsState[3] = physicsState[1] * 176 / 256;
                        } else {
                            physicsState[3] = physicsState[1] * 176 / 256;
                            if (carPrevPos[0] >= carCamPos[0]) {
                                carCamPos[0] = 7125;
                                if (physicsState[0] < 0) {
                                    physicsState[0] = -physicsState[0];
                                }
                            } else {
                                carCamPos[0] = 4275;
                                if (physicsState[0] > 0) {
                                    physicsState[0] = -physicsState[0];
                                }
                            }
                            if (physicsState[10] == 1 && physicsState[1] < 0 && carPrevPos[0] >= carCamPos[0]) {
                                // Aim the rebound of a fresh shot at the hoop
                                int time = absInt((carCamPos[1] - 29688 << 8) / physicsState[3]);
                                if (time < 192) {
                                    time = 192;
                                }
                                physicsState[0] = (9500 + physicsState[0] * 96 / 256
                                        - (carCamPos[0] + random.nextInt() % 31 * physicsState[9]) << 8) / time;
                                physicsState[2] = (0 + physicsState[2] * 256 / 256
                                        - (carCamPos[2] + random.nextInt() % 31 * physicsState[9]) << 8) / time;
                            } else {
                                physicsState[0] = physicsState[0] * 128 / 256;
                                physicsState[2] = physicsState[2] * 128 / 256;
                            }
                        }
                        startSegment(true);
                        physicsState[11] = 1;
                    }
                } else if (physicsState[12] == 1 && carCamPos[1] < 28797) {
                    // Leaving the net after a score
                    physicsState[12] = 0;
                    if (physicsState[0] < -288) {
                        setFrame(crashSprite, spriteSheetA, 6);
                    } else if (physicsState[0] > 288) {
                        setFrame(crashSprite, spriteSheetA, 5);
                    } else {
                        setFrame(crashSprite, spriteSheetA, 7);
                    }
                    physicsState[0] = physicsState[0] * 192 / 256;
                    physicsState[3] = physicsState[1] * 64 / 256;
                    startSegment(true);
                    awardPoint();
                    if (physicsState[18] == 2) {
                        if (instance.gameSettings[15] == 0) {
                            playSound(2);
                        } else {
                            playSound(2);
                        }
                    } else if (instance.gameSettings[15] == 0) {
                        playSound(3);
                    } else {
                        playSound(4);
                    }
                }
                // Floor
                if (carCamPos[1] < 890) {
                    physicsState[0] = physicsState[0] * 248 / 256;
                    physicsState[2] = physicsState[2] * 248 / 256;
                    if (-physicsState[1] < 640) {
                        physicsState[3] = 0;
                    } else {
                        physicsState[3] = -(physicsState[1] * 176 / 256);
                    }
                    carCamPos[1] = 890;
                    startSegment(false);
                    skidFlag = false;
                }
                // Walls
                if (carCamPos[0] < 0) {
                    carCamPos[0] = 0;
                    physicsState[0] = -(physicsState[0] * 128 / 256);
                    physicsState[3] = physicsState[1];
                    startSegment(true);
                } else if (carCamPos[0] > 93100) {
                    carCamPos[0] = 93100;
                    physicsState[0] = -(physicsState[0] * 128 / 256);
                    physicsState[3] = physicsState[1];
                    startSegment(true);
                }
                if (carCamPos[2] < -72200) {
                    carCamPos[2] = -72200;
                    physicsState[2] = -(physicsState[2] * 128 / 256);
                    physicsState[3] = physicsState[1];
                    startSegment(true);
                } else if (carCamPos[2] > 72200) {
                    carCamPos[2] = 72200;
                    physicsState[2] = -(physicsState[2] * 128 / 256);
                    physicsState[3] = physicsState[1];
                    startSegment(true);
                }
            }
            // physicsState[4] is the time step per frame: 320 is 1.25 units and 480 (type 2) is
            // 1.875 units. It is added after the tests, so a segment restarted by startSegment
            // this frame starts next frame at elapsed time physicsState[4].
            physicsState[6] += physicsState[4];
        }
    }

    // Start a new flight segment from the current position (optionally clamping the velocity)
    private void startSegment(boolean clamp) {
        if (clamp) {
            if (physicsState[3] == 0) {
                physicsState[3] = -1;
            } else if (physicsState[3] < -3072) {
                physicsState[3] = -3072;
            } else if (physicsState[3] > 3072) {
                physicsState[3] = 3072;
            }
            if (physicsState[0] < -1024) {
                physicsState[0] = -1024;
            } else if (physicsState[0] > 1024) {
                physicsState[0] = 1024;
            }
            if (physicsState[2] < -1024) {
                physicsState[2] = -1024;
            } else if (physicsState[2] > 1024) {
                physicsState[2] = 1024;
            }
        }
        copyVector(flightStart, carCamPos);
        // This is the time to come back to the start height, 2 * vy / 192 in 1/256 units. Example:
        // vy 768 gives (768 << 9) / 192 = 2048, eight units. flightTarget holds the point reached
        // at that time.
        physicsState[5] = (physicsState[3] << 9) / 192;
        physicsState[1] = physicsState[3];
        flightTarget[0] = carCamPos[0] + physicsState[0] * physicsState[5] / 256;
        flightTarget[1] = carCamPos[1] + physicsState[1] * physicsState[5] / 256;
        flightTarget[2] = carCamPos[2] + physicsState[2] * physicsState[5] / 256;
        physicsState[6] = 0;
        physicsState[10] = 0;
    }

    // Place the ball and shadow sprites
    private void updateBallSprites() {
        if (physicsState[7] == 0) {
            projectCopy(carCamPos);
            setPositionDepth(physicsState[14], carCamPos[3], carCamPos[4], Integer.MAX_VALUE);
            projectPoint(carCamPos);
            setPositionDepth(physicsState[13], carCamPos[3], carCamPos[4], carCamPos[2]);
        }
    }

    // Take the ball out of flight
    final void stopFlight() {
        physicsState[7] = 1;
        disableSprite(physicsState[13]);
        disableSprite(physicsState[14]);
        clearVector(carCamPos);
        physicsState[8] = 0;
        physicsState[10] = 1;
    }

    // --------------------------------------------------------
    // Car physics and collision

    private void updateCarPhysics() {
        copyVector(carRelPos[0], carObjects[0].pos);
        copyVector(carRelPos[1], carObjects[1].pos);

        if (instance.gameSettings[15] != 0) {
            // Cars push each other apart
            applyCarPush(0, 1);
            applyCarPush(1, 0);
        }

        if (instance.gameSettings[15] != 0) {
            clampCarBounds(1);
        }
        clampCarBounds(0);

        if (instance.physicsState[7] == 0 && instance.physicsState[13] == instance.physicsState[15] && raceFlag == 0) {
            boolean cornerHit = false;
            int reachDist0 = integerSqrtLong(
                    (long) (carObjects[0].pos[0] - carCamPos[0]) * (carObjects[0].pos[0] - carCamPos[0])
                    + (long) ((carObjects[0].pos[1] + 24000 - carCamPos[1]) * 128 >> 8) * ((carObjects[0].pos[1] + 24000 - carCamPos[1]) * 128 >> 8)
                    + (long) ((carObjects[0].pos[2] - carCamPos[2]) * 128 >> 8) * ((carObjects[0].pos[2] - carCamPos[2]) * 128 >> 8));
            int reachDist1 = integerSqrtLong(
                    (long) (carObjects[1].pos[0] - carCamPos[0]) * (carObjects[1].pos[0] - carCamPos[0])
                    + (long) ((carObjects[1].pos[1] + 24000 - carCamPos[1]) * 128 >> 8) * ((carObjects[1].pos[1] + 24000 - carCamPos[1]) * 128 >> 8)
                    + (long) ((carObjects[1].pos[2] - carCamPos[2]) * 128 >> 8) * ((carObjects[1].pos[2] - carCamPos[2]) * 128 >> 8));

            if (physicsState[10] == 0 && !leftPenalty && !rightPenalty) {
                int hitCar = -1;

                if (carObjects[0].kind == 8 && carObjects[0].hit != 0 && reachDist0 < 2560
                        && (physicsState[8] == 0 || instance.gameSettings[15] == 0)) {
                    hitCar = 0;
                }
                if (carObjects[1].kind == 8 && carObjects[1].hit != 0 && reachDist1 < 2560
                        && (physicsState[8] == 0 || instance.gameSettings[15] == 0)) {
                    hitCar = 1;
                }

                if (hitCar != -1) {
                    // Car catches the ball
                    stopFlight();
                    if (hitCar == 0) {
                        ballTaken = 1;
                        if (instance.physicsState[11] == 1 && 0 != instance.playerIndex && !tutorialFlag) {
                            resetSprite(skidSprite);
                            enableSprite(skidSprite);
                        }
                    }
                    if (hitCar == 1) {
                        ballTaken = 2;
                    }

                    carObjects[hitCar].trackPos[1] = (short) instance.trackPaths[hitCar][carObjects[hitCar].track * 2];
                    carObjects[hitCar].trackPos[2] = (short) instance.trackPaths[hitCar][(carObjects[hitCar].track + 1) * 2];
                    instance.setAnimation(carObjects[hitCar].spriteId, instance.carSpriteIds[hitCar],
                            carObjects[hitCar].trackPos, -1, 3, false);
                    return;
                }
                int pickupDist0 = integerSqrtLong(
                        (long) (carObjects[0].pos[0] - carCamPos[0]) * (carObjects[0].pos[0] - carCamPos[0])
                        + (long) ((carObjects[0].pos[1] + 10000 - carCamPos[1]) * 128 >> 8) * ((carObjects[0].pos[1] + 10000 - carCamPos[1]) * 128 >> 8)
                        + (long) ((carObjects[0].pos[2] - carCamPos[2]) * 128 >> 8) * ((carObjects[0].pos[2] - carCamPos[2]) * 128 >> 8));
                int pickupDist1 = integerSqrtLong(
                        (long) (carObjects[1].pos[0] - carCamPos[0]) * (carObjects[1].pos[0] - carCamPos[0])
                        + (long) ((carObjects[1].pos[1] + 10000 - carCamPos[1]) * 128 >> 8) * ((carObjects[1].pos[1] + 10000 - carCamPos[1]) * 128 >> 8)
                        + (long) ((carObjects[1].pos[2] - carCamPos[2]) * 128 >> 8) * ((carObjects[1].pos[2] - carCamPos[2]) * 128 >> 8));

                if (carObjects[0].pos[1] <= 0 && pickupDist0 < 6400
                        && (physicsState[8] == 0 || instance.gameSettings[15] == 0)) {
                    if (!skidFlag) {
                        ballTaken = 3;
                        if (instance.physicsState[11] == 1 && 0 != instance.playerIndex && !tutorialFlag) {
                            resetSprite(skidSprite);
                            enableSprite(skidSprite);
                            return;
                        }
                    }
                } else if (carObjects[1].pos[1] <= 0 && pickupDist1 < 6400 && physicsState[8] == 0) {
                    if (!skidFlag) {
                        ballTaken = 4;
                        return;
                    }
                } else {
                    skidFlag = false;
                }
            } else {
                // Blocking cars slow the ball down once per contact
                if (physicsState[8] == 0 && carObjects[0].kind == 7
                        && !leftPenalty && reachDist0 < 2560) {
                    leftPenalty = true;
                    cornerHit = true;
                } else if (reachDist0 > 2560) {
                    leftPenalty = false;
                }

                if (physicsState[8] == 0 && carObjects[1].kind == 7
                        && !rightPenalty && reachDist1 < 2560) {
                    rightPenalty = true;
                    cornerHit = true;
                } else if (reachDist1 > 2560) {
                    rightPenalty = false;
                }

                if (cornerHit) {
                    physicsState[0] = physicsState[0] * 128 >> 8;
                    physicsState[2] = physicsState[2] * 128 >> 8;
                    physicsState[3] = 0;
                    startSegment(true);
                    return;
                }
            }
        }
    }

    // Apply car-vs-car collision push
    private void applyCarPush(int carIndex, int otherCar) {
        if (instance.gameSettings[15] == 0 && carIndex == 1) return;

        long dist = (long) (carRelPos[carIndex][0] - carRelPos[otherCar][0])
                * (carRelPos[carIndex][0] - carRelPos[otherCar][0])
                + (long) (carRelPos[carIndex][2] - carRelPos[otherCar][2])
                * (carRelPos[carIndex][2] - carRelPos[otherCar][2]);
        dist = integerSqrtLong(dist);

        if (dist < 7680L) {
            // Stop movement unless both cars move the same way
            if (carObjects[otherCar].wallX == 0
                    || (carObjects[carIndex].wallX & Integer.MIN_VALUE)
                    != (carObjects[otherCar].wallX & Integer.MIN_VALUE)) {
                carObjects[carIndex].wallXCount = 0;
                carObjects[carIndex].wallXTimer = 0;
                carObjects[carIndex].pos[0] = carObjects[carIndex].startPos[0];
            }
            if (carObjects[otherCar].wallZ == 0
                    || (carObjects[carIndex].wallZ & Integer.MIN_VALUE)
                    != (carObjects[otherCar].wallZ & Integer.MIN_VALUE)) {
                carObjects[carIndex].wallZCount = 0;
                carObjects[carIndex].wallZTimer = 0;
                carObjects[carIndex].pos[2] = carObjects[carIndex].startPos[2];
            }

            int halfLen = 1699;
            if (carObjects[carIndex].wallX == 0) {
                halfLen = 424;
            }

            // Push along Z
            if (carRelPos[carIndex][2] < carRelPos[otherCar][2]) {
                carObjects[carIndex].pos[2] -= halfLen;
            }
            if (carRelPos[carIndex][2] > carRelPos[otherCar][2]) {
                carObjects[carIndex].pos[2] += halfLen;
            }

            int halfWidth = 1024;
            if (carObjects[carIndex].wallZ == 0) {
                halfWidth = 256;
            }

            // Push along X
            if (carRelPos[carIndex][0] < carRelPos[otherCar][0]) {
                carObjects[carIndex].pos[0] -= halfWidth;
            }
            if (carRelPos[carIndex][0] > carRelPos[otherCar][0]) {
                carObjects[carIndex].pos[0] += halfWidth;
            }
        }
    }

    // A car outside the court goes back to its last position
    private void clampCarBounds(int carIndex) {
        if (carObjects[carIndex].pos[0] >= 88140
                || carObjects[carIndex].pos[0] <= 0) {
            carObjects[carIndex].wallXCount = 0;
            carObjects[carIndex].wallXTimer = 0;
            carObjects[carIndex].pos[0] = carObjects[carIndex].startPos[0];
        }
        if (carObjects[carIndex].pos[2] >= 72200
                || carObjects[carIndex].pos[2] <= -72200) {
            carObjects[carIndex].wallZCount = 0;
            carObjects[carIndex].wallZTimer = 0;
            carObjects[carIndex].pos[2] = carObjects[carIndex].startPos[2];
        }
    }

    // Read the per-car tables
    private void loadTrackData() {
        trackPaths = new int[2][];
        trackPaths[0] = readIntArray(2);
        trackPaths[1] = trackPaths[0];
    }

    // --------------------------------------------------------
    // Race initialization

    // Start a new race
    private void startRace() {
        tutorialFlag = false;
        if (instance.gameSettings[15] == 3) {
            // Demo race
            instance.gameSettings[15] = 1;
            instance.gameSettings[18] = 100;
            instance.gameSettings[17] = 1;
            tutorialFlag = true;
        }

        setTimeout(2500);
        resultCode = 0;
        messageText = null;
        messageTimer = 0;
        countdown = 0;
        ballTaken = 0;
        lapCounts[2] = 191999;
        leftPenalty = false;
        rightPenalty = false;
        pausedFlag = false;
        skidFlag = false;
        raceFlag = 0;
        idleCounter = 0;
        commandsSet = false;

        loadTrackImage();
        initObjects(0);
        releaseObjects();

        twoCarFlag = false;
        carSpriteA = addSpriteSheet("/15");
        carSpriteIds[0] = carSpriteA;

        if (twoCarFlag) {
            carSpriteB = addSpriteSheet("/15");
            carSpriteIds[1] = carSpriteB;
        } else {
            carSpriteIds[1] = carSpriteA;
        }

        spriteSheetA = addSpriteSheet("/12");
        hudSprite = addSpriteSheet("/8");
        buildSprites();
        initObjects(15);
        bannerImage = loadImage("/14");
        carObjects[0] = new Car(0);
        carObjects[1] = new Car(1);
        carObjects[0].init(0);
        carObjects[1].init(1);

        crashSprite = createSprite(2, spriteSheetA, 9, spriteSheetB, 2);
        sparkSprite = createSprite(0, spriteSheetA, 3, spriteSheetB, 3);
        // Depth Integer.MAX_VALUE draws it behind everything, and drawTrack moves it with the
        // background.
        setDepth(sparkSprite, Integer.MAX_VALUE);
        skidSprite = createSprite(0, spriteSheetA, 1, spriteSheetB, 0);
        setPositionDepth(skidSprite, 0, 25, Integer.MAX_VALUE);

        initBall();
        initCamera();
        lapCounts[0] = 0;
        lapCounts[1] = 0;
        hudAnim = 3;
        introDone = false;
        System.gc();
    }

    // Clean up after the race
    private void endRace() {
        trackImage = null;

        removeCommand(leftCommand);
        removeCommand(rightCommand);
        carObjects[0] = null;
        carObjects[1] = null;
        initObjects(0);
        releaseObjects();
        bannerImage = null;
        setTimeout(2500);
        System.gc();
    }

    // --------------------------------------------------------
    // Race main loop

    // Update race state; returns 2 when the race is over
    private byte updateRace() {
        if (!inputReady) return 0;

        if (!introDone) {
            introDone = true;
            return 0;
        }

        if (resultCode != 0) {
            return resultCode;
        }

        if (!pausedFlag) {
            // In the demo any key ends the race
            if (tutorialFlag && (keyDown & 0x7000003f) != 0) {
                instance.gameSettings[16] = 2;
                resultCode = 2;
                return 0;
            }

            if (countdown == 0 || countdown > 9) {
                carObjects[0].update();
                carObjects[1].update();
            }

            ballTaken = 0;
            updateFlight();
            updateCarPhysics();
            updateCamera(0);
            updateScore();
            updateAnimations();

            if ((keyDown & 0x30000000) != 0) {
                openPauseMenu();
            }
        } else if (countdown == 0) {
            // Pause menu
            if ((keyDown & 0xf) != 0) {
                redrawMenu = true;
                menuCursor ^= 1;
            }
            if ((keyDown & 0x70000030) != 0) {
                pausedFlag = false;
                if (menuCursor == 1) {
                    instance.gameSettings[16] = 2;
                    resultCode = 2;
                }
            }
        }

        // Restart after a score or timeout
        if (countdown != 0 && --countdown == 9) {
            raceFlag = 0;
            disableSprite(skidSprite);
            idleCounter = 0;
            ballTaken = 0;
            stopFlight();
            physicsState[11] = 0;
            carObjects[nextPlayer].init(0);
            carObjects[nextPlayer ^ 1].init(1);
            initCamera();
        }

        hudDigits[0] = lapCounts[2] / 7680 / 10;
        hudDigits[1] = lapCounts[2] / 7680 % 10;
        hudDigits[2] = lapCounts[0] / 10;
        hudDigits[3] = lapCounts[0] % 10;
        hudDigits[4] = lapCounts[1] / 10;
        hudDigits[5] = lapCounts[1] % 10;
        hudDigits[6] = carObjects[0].power;
        hudDigits[7] = 0;
        if (instance.gameSettings[15] != 0) {
            hudDigits[7] = carObjects[1].power;
        }
        return 0;
    }

    // Handle the events of a car sprite's current frame
    private void handleFrameEvents(int spriteIdx) {
        int car;
        if (carObjects[0].spriteId == spriteIdx) {
            car = 0;
        } else {
            car = 1;
        }
        int event;
        for (int n = 0; (event = getEventValue(spriteIdx, n, 0)) != Integer.MAX_VALUE; n++) {
            int arg1 = getEventValue(spriteIdx, n, 1);
            int arg2 = getEventValue(spriteIdx, n, 2);
            switch (event) {
                case 0: {
                    long dx = carObjects[car].pos[0] - carObjects[car ^ 1].pos[0];
                    long dz = (carObjects[car].pos[2] - carObjects[car ^ 1].pos[2] << 8) / 560;
                    int dist = integerSqrtLong(dx * dx + dz * dz);
                    if (dist <= 12800) {
                        carObjects[car].dodge();
                    }
                    break;
                }
                case 1:
                    carObjects[car].moveSpeed = 1408;
                    if (carObjects[car].kind == 7) {
                        // Move between the other car and the hoop
                        long lineX = 9500 - carObjects[car ^ 1].pos[0];
                        long lineZ = 0 - carObjects[car ^ 1].pos[2];
                        long lineLen = integerSqrtLong(lineX * lineX + lineZ * lineZ);
                        if (lineLen == 0L) {
                            lineLen += 1L;
                        }
                        long relX = carObjects[car].pos[0] - carObjects[car ^ 1].pos[0];
                        long relZ = carObjects[car].pos[2] - carObjects[car ^ 1].pos[2];
                        long along = (relX * lineX + lineZ * relZ) / lineLen + 6144L;
                        if (lineLen < along) {
                            along = lineLen;
                        }
                        long moveX = lineX * along / lineLen - relX;
                        long moveZ = lineZ * along / lineLen - relZ;
                        int dist = integerSqrtLong(moveX * moveX + moveZ * moveZ);
                        if (dist == 0) {
                            dist++;
                        }
                        if (dist < 23750) {
                            carObjects[car].moveDir[0] = ((int) moveX << 8) / dist;
                            carObjects[car].moveDir[2] = ((int) moveZ << 8) / dist;
                            carObjects[car].faceDir[0] = carObjects[car].moveDir[0];
                            carObjects[car].faceDir[2] = carObjects[car].moveDir[2];
                            carObjects[car].applyMove();
                            int timer = dist * 3200 / 23750;
                            Car moving = carObjects[car];
                            carObjects[car].wallZTimer = timer;
                            moving.wallXTimer = timer;
                        }
                    }
                    if (carObjects[car].kind == 8 && instance.physicsState[7] == 0
                            && instance.physicsState[13] == instance.physicsState[15]) {
                        // Move towards the ball
                        long dx = instance.carCamPos[0] - carObjects[car].pos[0];
                        long dz = instance.carCamPos[2] - carObjects[car].pos[2];
                        int dist = integerSqrtLong(dx * dx + dz * dz);
                        if (dist == 0) {
                            dist++;
                        }
                        Car moving = carObjects[car];
                        carObjects[car].wallZTimer = 3200;
                        moving.wallXTimer = 3200;
                        int oldX = carObjects[car].moveDir[0];
                        int oldZ = carObjects[car].moveDir[2];
                        carObjects[car].moveDir[0] = (int) ((dx << 8) / dist);
                        carObjects[car].moveDir[2] = (int) ((dz << 8) / dist);
                        if (oldX < 0 && carObjects[car].moveDir[0] > 0 || oldX > 0 && carObjects[car].moveDir[0] < 0) {
                            carObjects[car].moveDir[0] = -carObjects[car].moveDir[0];
                            carObjects[car].moveDir[2] = 0;
                        } else if (oldZ < 0 && carObjects[car].moveDir[2] > 0 || oldZ > 0 && carObjects[car].moveDir[2] < 0) {
                            carObjects[car].moveDir[2] = -carObjects[car].moveDir[2];
                            carObjects[car].moveDir[0] = 0;
                        }
                        carObjects[car].faceDir[0] = carObjects[car].moveDir[0];
                        carObjects[car].faceDir[2] = carObjects[car].moveDir[2];
                        carObjects[car].applyMove();
                    }
                    if (carObjects[car].kind != 7 && carObjects[car].kind != 8) {
                        carObjects[car].wallX = carObjects[car].topSpeedX >> 1;
                        carObjects[car].wallZ = carObjects[car].topSpeedZ >> 1;
                        carObjects[car].wallXTimer = carObjects[car].wallX;
                        carObjects[car].wallZTimer = carObjects[car].wallZ;
                    } else {
                        carObjects[car].moveSpeed = 1664;
                    }
                    carObjects[car].stepCount = 0;
                    carObjects[car].chargeTime = 0;
                    carObjects[car].hit = 1;
                    stopAnimation(spriteIdx);
                    carObjects[car].onHit();
                    copyVector(carObjects[car].hitPos, carObjects[car].pos);
                    break;
                case 2: {
                    // Shot
                    if (instance.physicsState[11] == 1 && car != instance.playerIndex) {
                        messageText = getString(30);
                        raceFlag = 1;
                    }
                    int[] from = new int[3];
                    from[0] = carObjects[car].pos[0] - arg1 * 432;
                    from[1] = carObjects[car].pos[1] - arg2 * 400;
                    if (carObjects[car].pos[2] < 0) {
                        from[2] = carObjects[car].pos[2] + 256;
                    } else {
                        from[2] = carObjects[car].pos[2] - 256;
                    }
                    long dx = carObjects[car].pos[0] - 9500;
                    long dz = carObjects[car].pos[2] - 0;
                    int dist = integerSqrtLong(dx * dx + dz * dz);
                    int shotType = 0;
                    int timing = absInt(2816 - carObjects[car].chargeTime) * 128 / 2816;
                    if (timing <= 32) {
                        timing = 0;
                    }
                    int spread = (timing + dist * 64 / 77900) * (256 - carObjects[car].power * 128 / 3328) >> 8;
                    if (dist < 51300 && dx > 9500L && (absLong(dz) << 8) / dist > 164L) {
                        shotType = 1;
                    }
                    playerIndex = car;
                    startShot(shotType, from, spread);
                    break;
                }
                case 3:
                    if (carObjects[car].track == 60 && carObjects[car].pos[0] >= 24320 && carObjects[car].power >= 1664) {
                        resetSprite(sparkSprite);
                        enableSprite(sparkSprite);
                    }
                    break;
                case 4:
                    carObjects[car].flags |= 0x800;
                    break;
                default:
                    break;
            }
        }
    }

    // Power drain, shot clock, messages and match end
    private void updateScore() {
        if (countdown == 0 && instance.physicsState[8] == 0) {
            idleCounter++;
        }
        if (idleCounter == 71) {
            idleCounter = 0;
            if (carObjects[0].active == 0) {
                carObjects[0].power -= 256;
                if (carObjects[0].power < 0) {
                    carObjects[0].power = 0;
                }
            }
            if (carObjects[1].active == 0) {
                carObjects[1].power -= 256;
                if (carObjects[1].power < 0) {
                    carObjects[1].power = 0;
                }
            }
        }
        int car = -1;
        if (carObjects[0].active == 0) {
            car = 0;
        } else if (carObjects[1].active == 0) {
            car = 1;
        }
        if (car != -1 && instance.physicsState[11] == 1 && car != instance.playerIndex) {
            if (carObjects[car].pos[0] < 28500) {
                if (absInt(carObjects[car].pos[2]) > 49400) {
                    physicsState[11] = 0;
                    disableSprite(skidSprite);
                }
            } else if (integerSqrtLong((long) (carObjects[car].pos[0] - 28500) * (carObjects[car].pos[0] - 28500)
                    + (long) (carObjects[car].pos[2] - 0) * (carObjects[car].pos[2] - 0)) > 49400) {
                physicsState[11] = 0;
                disableSprite(skidSprite);
            }
        }
        if (isFinished(crashSprite)) {
            setFrame(crashSprite, spriteSheetA, 9);
            stopAnimation(crashSprite);
        }
        if (countdown == 0) {
            if (instance.physicsState[7] == 0 && instance.physicsState[13] == instance.physicsState[15]) {
                lapCounts[2] = 191999;
            } else if (instance.gameSettings[15] != 0) {
                lapCounts[2] -= 640;
                if (lapCounts[2] < 7679) {
                    lapCounts[2] = 191999;
                    playSound(6);
                    nextPlayer = 0;
                    if (carObjects[0].active == 0) {
                        nextPlayer ^= 1;
                    }
                    countdown = 18;
                }
            }
            if (messageText != null) {
                if (messageTimer == 0) {
                    messageTimer = 9;
                    if (raceFlag != 0) {
                        playSound(6);
                    }
                }
                if (--messageTimer <= 0) {
                    messageText = null;
                    if (leaderHasWon()) {
                        if (leaderIndex == 1) {
                            instance.gameSettings[16] = 1;
                        } else {
                            instance.gameSettings[16] = 0;
                        }
                        resultCode = 2;
                        return;
                    }
                    if (instance.gameSettings[15] != 0) {
                        nextPlayer = playerIndex;
                        if (raceFlag == 1) {
                            nextPlayer ^= 1;
                        }
                        countdown = 18;
                    }
                }
            }
        }
    }

    // A leader at or above [18] with a lead of at least 2 has won the match
    private boolean leaderHasWon() {
        return lapCounts[leaderIndex] >= instance.gameSettings[18]
                && lapCounts[leaderIndex] >= lapCounts[leaderIndex ^ 1] + 2;
    }

    // Draw an arrow at the screen edge for a car that is off screen
    private void drawMarker(Graphics g, int x, int y, int glyph, int width) {
        if (x < -8 || x > 136) {
            int markerX = x - width / 2;
            y -= 19;
            if (markerX < 1) {
                markerX = 1;
            }
            if (markerX > 127 - width) {
                markerX = 127 - width;
            }
            drawGlyph(g, markerX, y, ((spriteSheetA & ~0xffff) >> 16) + glyph);
        }
    }

    // Draw the changed parts of the HUD
    private void drawHud(Graphics g) {
        if (hudAnim != 0) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 25);
            drawGlyph(g, 0, 0, ((hudSprite & ~0xffff) >> 16) + 57);
            g.drawImage(bannerImage, 3, 3, 0);
            if (instance.gameSettings[15] != 0) {
                drawGlyph(g, 87, 3, ((hudSprite & ~0xffff) >> 16) + (20 + instance.gameSettings[20]));
            }
            for (int i = 0; i < hudCache.length; i++) {
                hudCache[i] = -1;
            }
        }
        if (hudCache[0] != hudDigits[0]) {
            drawGlyph(g, 53, 1, ((hudSprite & ~0xffff) >> 16) + 0 + hudDigits[0]);
            hudCache[0] = hudDigits[0];
        }
        if (hudCache[1] != hudDigits[1]) {
            drawGlyph(g, 64, 1, ((hudSprite & ~0xffff) >> 16) + 0 + hudDigits[1]);
            hudCache[1] = hudDigits[1];
        }
        if (hudCache[2] != hudDigits[2]) {
            drawGlyph(g, 15, 15, ((hudSprite & ~0xffff) >> 16) + 10 + hudDigits[2]);
            hudCache[2] = hudDigits[2];
        }
        if (hudCache[3] != hudDigits[3]) {
            drawGlyph(g, 21, 15, ((hudSprite & ~0xffff) >> 16) + 10 + hudDigits[3]);
            hudCache[3] = hudDigits[3];
        }
        if (instance.gameSettings[15] != 0) {
            if (hudCache[4] != hudDigits[4]) {
                drawGlyph(g, 101, 15, ((hudSprite & ~0xffff) >> 16) + 10 + hudDigits[4]);
                hudCache[4] = hudDigits[4];
            }
            if (hudCache[5] != hudDigits[5]) {
                drawGlyph(g, 107, 15, ((hudSprite & ~0xffff) >> 16) + 10 + hudDigits[5]);
                hudCache[5] = hudDigits[5];
            }
        } else {
            hudCache[4] = hudDigits[4];
            hudCache[5] = hudDigits[5];
        }
        if (hudCache[6] != hudDigits[6]) {
            drawGlyph(g, 31, 15, ((hudSprite & ~0xffff) >> 16) + 43 + (hudDigits[6] >> 8));
            hudCache[6] = hudDigits[6];
        }
        if (hudCache[7] != hudDigits[7]) {
            drawGlyph(g, 71, 15, ((hudSprite & ~0xffff) >> 16) + 29 + (hudDigits[7] >> 8));
            hudCache[7] = hudDigits[7];
        }
    }

    // Score for the last shooter (two points from far away)
    private void awardPoint() {
        // With raceFlag 1 the point goes to the other car with no distance bonus (hitPos zeroed).
        // playerIndex is flipped back below, and no message is set here. The foul's own message
        // mostly ends before the ball drops, so this point is checked for the match's end here.
        if (raceFlag == 1) {
            playerIndex ^= 1;
            carObjects[playerIndex].hitPos[0] = 0;
            carObjects[playerIndex].hitPos[2] = 0;
        }
        lapCounts[playerIndex]++;
        leaderIndex = playerIndex;
        if (carObjects[playerIndex].hitPos[0] < 28500) {
            if (absInt(carObjects[playerIndex].hitPos[2]) > 49400) {
                lapCounts[playerIndex]++;
                if (instance.gameSettings[15] != 0) {
                    carObjects[playerIndex].power += 256;
                }
            }
        } else if (integerSqrtLong((long) (carObjects[playerIndex].hitPos[0] - 28500) * (carObjects[playerIndex].hitPos[0] - 28500)
                + (long) (carObjects[playerIndex].hitPos[2] - 0) * (carObjects[playerIndex].hitPos[2] - 0)) > 49400) {
            lapCounts[playerIndex]++;
            if (instance.gameSettings[15] != 0) {
                carObjects[playerIndex].power += 256;
            }
        }
        if (lapCounts[playerIndex] > 99) {
            lapCounts[playerIndex] = 99;
        }
        if (instance.gameSettings[15] != 0) {
            carObjects[playerIndex].power += 256;
            carObjects[playerIndex ^ 1].power -= 256;
        }
        if (carObjects[playerIndex].power > 3328) {
            carObjects[playerIndex].power = 3328;
        }
        if (carObjects[playerIndex ^ 1].power < 0) {
            carObjects[playerIndex ^ 1].power = 0;
        }
        if (raceFlag == 1) {
            playerIndex ^= 1;
            if (leaderHasWon()) {
                instance.gameSettings[16] = (byte) leaderIndex;
                resultCode = 2;
            }
            return;
        }
        messageText = getString(29);
    }

    // Open the pause menu
    private void openPauseMenu() {
        pausedFlag = true;
        redrawMenu = true;
        menuCursor = 0;
    }

    // Paint the race screen
    private void paintRace(Graphics g) {
        if (!introDone) {
            return;
        }
        if (!commandsSet) {
            removeCommand(leftCommand);
            removeCommand(rightCommand);
            // The OK and SCREEN commands map to soft keys -6 and -7 in commandAction; both pause
            // the race.
            leftCommand = new Command(getString(3), Command.OK, 0);
            rightCommand = new Command(getString(3), Command.SCREEN, 1);
            addCommand(leftCommand);
            addCommand(rightCommand);
            commandsSet = true;
        }
        if (forceRepaint) {
            hudAnim = 3;
            redrawMenu = true;
        }
        g.setClip(0, 25, 128, 102);
        g.clipRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        if (!pausedFlag || redrawMenu) {
            drawTrack(g);
            carObjects[0].updateScreen();
            if (instance.gameSettings[15] != 0) {
                carObjects[1].updateScreen();
            }
            int[] hoop = new int[5];
            hoop[0] = 5700;
            hoop[1] = 30400;
            hoop[2] = 0;
            projectPoint(hoop);
            setPositionDepth(crashSprite, hoop[3] + 1, hoop[4], hoop[2] - 256);
            updateBallSprites();
            drawSprites(g);
            if (carObjects[1] != null) {
                drawMarker(g, carObjects[1].hitPos[3], carObjects[1].hitPos[4], 3, 17);
            }
            drawMarker(g, carObjects[0].hitPos[3], carObjects[0].hitPos[4], 2, 13);
        }
        Font bold = Font.getFont(64, 1, 0);
        Font small = Font.getFont(64, 0, 8);
        if (resultCode != 0) {
            // Result panel
            g.setColor(16777215);
            g.fillRect(17, 33, 94, 76);
            g.setColor(5265023);
            g.fillRect(19, 35, 90, 72);
            g.setFont(bold);
            if (instance.gameSettings[16] == 2) {
                drawShadowText(g, getString(27), 19 + (90 - bold.stringWidth(getString(27)) >> 1),
                        35 + (18 + bold.getHeight()) / 2 + 0 + 4, 16777215);
                drawShadowText(g, getString(34), 19 + (90 - bold.stringWidth(getString(34)) >> 1),
                        35 + (18 + bold.getHeight()) / 2 + 18 + 4, 16777215);
            }
            if (instance.gameSettings[16] == 1) {
                drawShadowText(g, getString(21), 19 + (90 - bold.stringWidth(getString(21)) >> 1),
                        35 + (18 + bold.getHeight()) / 2 + 18 - 4, 16777215);
            }
            if (instance.gameSettings[16] == 0) {
                drawShadowText(g, getString(20), 19 + (90 - bold.stringWidth(getString(20)) >> 1),
                        35 + (18 + bold.getHeight()) / 2 + 18 - 4, 16777215);
            }
            g.setFont(small);
            drawShadowText(g, getString(35), 107 - small.stringWidth(getString(35)),
                    35 + (18 + small.getHeight()) / 2 + 54, 16777215);
        } else if (pausedFlag && countdown == 0) {
            if (redrawMenu) {
                // Pause menu
                g.setColor(16777215);
                g.fillRect(12, 36, 104, 24);
                g.setColor(5265023);
                g.fillRect(14, 38, 100, 20);
                g.setColor(16777215);
                g.fillRect(12, 66, 104, 44);
                g.setColor(5265023);
                g.fillRect(14, 68, 100, 40);
                g.setColor(12582912);
                g.fillRect(17, 71 + menuCursor * 18, 94, 16);
                g.setFont(bold);
                drawShadowText(g, getString(31), 14 + (100 - bold.stringWidth(getString(31)) >> 1),
                        38 + (20 + bold.getHeight()) / 2, 16776960);
                drawShadowText(g, getString(32), 14 + (100 - bold.stringWidth(getString(32)) >> 1),
                        68 + (20 + bold.getHeight()) / 2 + 0 + 1, 16777215);
                drawShadowText(g, getString(33), 14 + (100 - bold.stringWidth(getString(33)) >> 1),
                        68 + (20 + bold.getHeight()) / 2 + 20 - 1, 16777215);
                redrawMenu = false;
            }
        } else if (messageText != null) {
            g.setColor(12582912);
            for (int i = 0; i < 3; i++) {
                g.fillRect((128 - bold.stringWidth(messageText) >> 1) - 4 + i, 28 - i,
                        bold.stringWidth(messageText) + 8 - i * 2,
                        bold.getHeight() + 4 - 6 + i * 2);
            }
            g.setFont(bold);
            drawShadowText(g, messageText, 128 - bold.stringWidth(messageText) >> 1,
                    27 + bold.getHeight(), 16777215);
        }
        if (countdown != 0 && resultCode == 0) {
            // Wipe between rounds
            g.setColor(0);
            int wipeX = 0;
            int wipeW = 128;
            if (countdown > 12) {
                wipeW = 128 * (9 - (countdown - 9)) / 6;
            } else if (countdown < 6) {
                wipeW = 128 * countdown / 6;
                wipeX = 128 - wipeW;
            }
            g.fillRect(wipeX, 25, wipeW, 102);
        }
        g.setClip(0, 0, 128, 127);
        g.clipRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        drawHud(g);
        if (hudAnim > 0) {
            hudAnim--;
        }
    }

    // Draw a string one pixel down and right
    private static void drawShadowText(Graphics g, String s, int x, int y, int color) {
        g.setColor(color);
        g.drawString(s, x + 1, y + 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    // Record a key event (offset 0 = pressed, 2 = released)
    private void handleKey(int keyCode, int offset) {
        int opposite = 0;
        int mask;
        switch (keyCode) {
            case -11:
                mask = 536870912;
                break;
            case -7:
                mask = 536870912;
                break;
            case -6:
                mask = 268435456;
                break;
            case -5:
                mask = 1073741824;
                break;
            case -4:
            case KEY_NUM6:
                mask = 8;
                opposite = 7;
                break;
            case -3:
            case KEY_NUM4:
                mask = 4;
                opposite = 11;
                break;
            case -2:
            case KEY_NUM8:
                mask = 2;
                opposite = 13;
                break;
            case -1:
            case KEY_NUM2:
                mask = 1;
                opposite = 14;
                break;
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM5:
                mask = 16;
                break;
            default:
                return;
        }
        keyBits[offset + 2] |= opposite;
        keyBits[offset] |= mask;
        keyBits[offset + 1] |= mask;
        keyBits[offset + 2] &= ~mask;
    }

    // Write default settings
    private void resetSettings() {
        for (int i = 0; i < gameSettings.length; i++) {
            gameSettings[i] = 0;
        }
        gameSettings[0] = 1;
        gameSettings[1] = 1;
        gameSettings[2] = 0;
        gameSettings[3] = 15;
        gameSettings[4] = 0;
        gameSettings[5] = 15;
        gameSettings[6] = 0;
        for (int i = 7; i <= 14; i++) {
            gameSettings[i] = (byte) (i - 7 + 1);
        }
        writeRecord("S", gameSettings, 15);
    }

    // --------------------------------------------------------
    // Loading screen

    private void initLoading() {
        loadingBg = loadImage("/19");
        loadingImage = loadImage("/16");
        setScreen(3, 8000);
        loadingFlag = false;
        backBuffer = Image.createImage(128, 127);
        backGraphics = backBuffer.getGraphics();
        System.gc();
    }

    private void setScreen(int screenId, int timeout) {
        this.screenId = screenId;
        setTimeout(timeout);
    }

    private void releaseLoading() {
        initObjects(0);
        releaseObjects();
        loadingImage = null;
        loadingBg = null;
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }

    // Step through the loading screens; returns 2 when the menu can start
    private byte updateLoading() {
        switch (screenId) {
            case 0:
                inputReady = true;
                return 2;
            case 1:
            case 3:
                // At frame 3 the loading sound starts and the first three sheets load; keys count
                // from then on.
                if (frameNumber == 3) {
                    playSound(0);
                    initImageArrays();
                    loadImages(3);
                }
                if (frameNumber > 2) {
                    if (loadingFlag) {
                        closePlayers();
                        releaseObjects();
                        releaseLoading();
                        imageBase = imageCount;
                        loadImages(-1);
                        progressVisible = false;
                        initMenuScreen();
                        loadingFlag = false;
                    }
                    if (!inputReady && (keyDown & 0x7000003f) == 0) {
                        break;
                    }
                    screenId++;
                }
                break;
            case 2:
                setScreen(0, 0);
                break;
            case 4:
                setScreen(1, 8000);
                loadingFlag = true;
                progressBorder = 1;
                progressX = 8;
                progressY = 107;
                progressW = 128 - progressX - progressBorder - 2;
                progressH = 4;
                borderColor = 0;
                fillColor = 16777215;
                barColor = 16711680;
                progress = 0;
                progressVisible = true;
                break;
            default:
                break;
        }
        return 0;
    }

    private void paintLoading(Graphics g) {
        switch (screenId) {
            case 1:
            case 2:
                if (loadingImage != null) {
                    g.drawImage(loadingImage, (128 - loadingImage.getWidth()) / 2, 127 - loadingImage.getHeight(), 0);
                    return;
                }
                return;
            case 3:
            case 4: {
                Graphics realG = g;
                Graphics bg = this.backGraphics;
                bg.drawImage(loadingBg, (128 - loadingBg.getWidth()) / 2, 127 - loadingBg.getHeight(), 0);
                realG.drawImage(backBuffer, 0, 0, 0);
                return;
            }
            default:
                return;
        }
    }

    // --------------------------------------------------------
    // Canvas lifecycle

    public RaceCanvas(CTmidlet midlet, Display display) {
        instance = this;
        this.midlet = midlet;
        this.display = display;
        repaintNeeded = false;
        forceRepaint = false;
        resumeFlag = false;
        firstRun = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        System.gc();
        if (firstRun) {
            progressVisible = false;
            setCommandListener(this);
            inputReady = true;
            random = new Random(System.currentTimeMillis());
            keyHeld = false;
            keyTime = 0;
            pressedKeys = 0;
            loadDataFiles();
            readSheetHeaders();
            initPlayers();
            if (!readRecord("S", gameSettings)) {
                resetSettings();
            }
            for (int i = 15; i < gameSettings.length; i++) {
                gameSettings[i] = 0;
            }
            loadStrings("/17", 0);
            try {
                musicPlayer = Manager.createPlayer(getClass().getResourceAsStream("/21"),
                        "audio/imelody");
            } catch (Exception e) {
                // music is optional
            }
            loadResourceTables();
            loadTrackData();
            leftCommand = new Command(" ", Command.OK, 0);
            rightCommand = new Command(" ", Command.BACK, 1);
            addCommand(leftCommand);
            addCommand(rightCommand);
            nextFrameTime = 0L;
            frameNumber = 0;
            quitting = false;
            pauseWait = false;
            initLoading();
            screenMode = 3;
            display.setCurrent(this);
            firstRun = false;
        }
        System.gc();
        while (!quitting) {
            // The loop waits on this object while hidden; showNotify clears the flag and notifies.
            // The flag is read under the lock, so a showNotify cannot come between it and the wait.
            synchronized (this) {
                if (pauseWait) {
                    try {
                        instance.wait();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            tick();
            instance.repaintNeeded = true;
            instance.repaint(0, 0, 128, 127);
            instance.serviceRepaints();
            try {
                Thread.sleep(1L);
            } catch (Exception e) {
                // ignore
            }
            // Frame pacing (83 ms per frame)
            while (nextFrameTime > System.currentTimeMillis()) {
            }
            nextFrameTime = System.currentTimeMillis() + 83L;
            frameNumber++;
            if (!inputReady && System.currentTimeMillis() >= nextTimeout) {
                inputReady = true;
            }
            if (musicPending != 0) {
                try {
                    musicPlayer.start();
                } catch (Exception e) {
                    // ignore
                }
                musicPending = 0;
            }
        }
        instance.repaintNeeded = true;
        instance.repaint(0, 0, 128, 127);
        instance.serviceRepaints();
        try {
            Thread.sleep(1L);
        } catch (Exception e) {
            // ignore
        }
        closePlayers();
        releaseImages();
        releaseDataFiles();
        midlet.shutdown();
    }

    protected final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 128, 127);
        graphics.clipRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        if (!firstRun) {
            if (resumeFlag) {
                resumeFlag = false;
                graphics.setColor(128);
                graphics.fillRect(0, 0, 128, 127);
                graphics.setColor(16777215);
                graphics.setFont(Font.getFont(64, 0, 8));
                graphics.drawString("Espera por favor...",
                        128 - Font.getFont(64, 0, 8).stringWidth("Espera por favor...") >> 1,
                        (127 - Font.getFont(64, 0, 8).getHeight() >> 1) + 1, Graphics.BOTTOM | Graphics.LEFT);
                repaintNeeded = true;
                forceRepaint = true;
            }
            if (repaintNeeded) {
                switch (screenMode) {
                    case 1:
                        paintMenu(graphics);
                        break;
                    case 2:
                        paintRace(graphics);
                        break;
                    case 3:
                        paintLoading(graphics);
                        break;
                    default:
                        break;
                }
            }
        }
        if (quitting) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 127);
            graphics.setFont(Font.getFont(64, 0, 8));
            graphics.setColor(16777215);
            graphics.drawString("Espera por favor...",
                    128 - Font.getFont(64, 0, 8).stringWidth("Espera por favor...") >> 1,
                    47 + Font.getFont(64, 0, 8).getHeight() + 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (progressVisible) {
            if (progressBorder > 0) {
                graphics.setColor(borderColor);
                graphics.fillRect(progressX - progressBorder, progressY - progressBorder,
                        progressW + progressBorder * 2, progressH + progressBorder * 2);
            }
            graphics.setColor(fillColor);
            graphics.fillRect(progressX, progressY, progressW, progressH);
            graphics.setColor(barColor);
            graphics.fillRect(progressX, progressY, progressW * progress >> 8, progressH);
        }
        repaintNeeded = false;
        forceRepaint = false;
    }

    protected final synchronized void hideNotify() {
        System.gc();
        if (!quitting) {
            pauseWait = true;
            closePlayers();
            resumeFlag = true;
            if (screenMode == 2) {
                openPauseMenu();
            }
        }
    }

    protected final synchronized void showNotify() {
        System.gc();
        if (!quitting) {
            pauseWait = false;
            try {
                instance.notify();
            } catch (Exception e) {
                // ignore
            }
            resumeFlag = true;
        }
    }

    // One frame of game logic
    private void tick() {
        updateKeys();
        switch (screenMode) {
            case 1:
                switch (updateMenu()) {
                    case 1:
                        quitting = true;
                        leaveMenuScreen();
                        break;
                    case 3:
                        leaveMenuScreen();
                        startRace();
                        updateRace();
                        screenMode = 2;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (updateRace()) {
                    case 2:
                        endRace();
                        initMenuScreen();
                        updateMenu();
                        screenMode = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (updateLoading()) {
                    case 2:
                        screenMode = 1;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // Take this frame's key state from the collected key events
    private void updateKeys() {
        keyDown = keyBits[1];
        keyState = keyBits[0];
        keyBits[1] &= ~keyBits[0];
        keyBits[0] &= ~keyBits[2];
        keyBits[2] = 0;
        if (keyDown != 0) {
            if (keyHeld && (keyDown & lastKeys) == keyDown) {
                pressedKeys = keyDown;
                keyHeld = false;
            } else {
                lastKeys = keyDown;
                keyTime = frameNumber;
                keyHeld = true;
            }
        } else {
            if (keyHeld && frameNumber - keyTime > 2) {
                keyHeld = false;
            }
            pressedKeys = 0;
        }
        // Opposite directions cancel out
        if ((keyState & 0xc) == 12) {
            keyState &= ~0xc;
        }
        if ((keyState & 3) == 3) {
            keyState &= ~3;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == 2) {
            keyPressed(-7);
            keyReleased(-7);
        }
        if (command.getCommandType() == 1) {
            keyPressed(-7);
            keyReleased(-7);
        }
        if (command.getCommandType() == 4) {
            keyPressed(-6);
            keyReleased(-6);
        }
    }

    protected final void keyPressed(int keyCode) {
        handleKey(keyCode, 0);
    }

    protected final void keyReleased(int keyCode) {
        handleKey(keyCode, 2);
    }

    // Ignore input for the given time
    private void setTimeout(int millis) {
        nextTimeout = System.currentTimeMillis() + millis;
        inputReady = false;
    }

    // Request the music to start if music is enabled
    final void setSound(int pending) {
        if (gameSettings[1] != 0) {
            this.musicPending = pending;
        }
    }
}
