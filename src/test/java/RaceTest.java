/*
 * Plays races started from the menus with the game thread frozen, so each Emulator.frames call
 * runs tick on the test thread. Between frames a test can move cars, lay a ball or set counters
 * and see the effect on an exact frame. Helpers place cars, lay a still ball, run car 0 towards a
 * point by the arrows and time a shot. The @After leaves any race and walks back to menu 0. Tests
 * cover scoring, the CPU's play, the tournament, the demo, pausing, steals, blocks, rebounds, shot
 * spread, points per spot, the shot clock, collisions and the CPU's steering keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

// Races started from the menus, their frames run by the test (see Emulator.freeze)
public class RaceTest {

    static RaceCanvas rc;

    @BeforeClass
    public static void startMidlet() throws Exception {
        rc = Emulator.start("memory");
        // From here the test, not the game thread, runs every frame.
        Emulator.freeze();
    }

    @After
    public void leave() throws Exception {
        // Tests lower setting 3 (one player) or 5 (against the CPU) to 2, which became the points
        // to win in setting 18. Putting back 15 keeps later races at full length.
        rc.gameSettings[3] = rc.gameSettings[5] = 15;
        if (rc.pausedFlag) {
            Emulator.press(Emulator.SELECT);
        }
        // Still in a race: left soft key, down and select leave it. Setting 16 then holds 2,
        // against 0 after a user win and 1 after a CPU win.
        if (rc.screenMode == 2) {
            Emulator.press(Emulator.SOFT_LEFT);
            Emulator.press(Emulator.DOWN);
            Emulator.press(Emulator.SELECT);
            Emulator.framesUntil(() -> rc.screenMode == 1, 30);
            assertEquals(2, rc.gameSettings[16]);
        }
        Emulator.frames(1);
        while (rc.currentMenuId != 0) {
            Emulator.press(Emulator.SOFT_RIGHT);
        }
    }

    // Main menu entry 0 one player, 1 against the CPU, 2 tournament
    static void race(int entry) throws Exception {
        Emulator.choose(entry);
        Emulator.framesUntil(() -> rc.screenMode == 2 && rc.introDone, 10);
    }

    static Car car(int index) {
        return rc.carObjects[index];
    }

    /**
     * Only in this state does Car.update call run, so keys start runs, shots and jumps.
     */
    static boolean free(int index) {
        return car(index).hit == 0 && car(index).track <= 3;
    }

    /**
     * startPos is set too because the collision step in updateCarPhysics moves a car back from it
     * (see carsPushApartAndStayOnTheCourt).
     */
    static void place(Car car, int x, int z) {
        car.pos[0] = car.startPos[0] = x;
        car.pos[2] = car.startPos[2] = z;
    }

    // Holds fire and lets go at the top of the jump
    static void shoot() throws Exception {
        // Fire pressed while holding the ball away from the hoop gives the shot animation 60. From
        // take-off fly adds 512 to chargeTime each frame fire stays down, and once 2304 is reached
        // letGo's frame lets fly release the shot.
        Emulator.hold(Emulator.FIVE);
        Emulator.framesUntil(() -> car(0).charging && car(0).chargeTime >= 2304, 10);
        Emulator.letGo(Emulator.FIVE);
    }

    static void pressTwice(int key) throws Exception {
        // Two presses on consecutive frames set the key in pressedKeys, which Car.run reads as
        // twice to start a reach; UP gives animation 37.
        rc.keyPressed(key);
        rc.keyReleased(key);
        Emulator.frames(1);
        rc.keyPressed(key);
        rc.keyReleased(key);
        Emulator.frames(1);
    }

    // A ball lying still on the floor at (x, z), already bounced
    static void looseBall(int x, int z) {
        // Ends any flight and pending catch, so Car.update makes both cars active 1 while
        // physicsState[7] is 0. physicsState[10] = 0 is what lets fire start a rebound jump.
        rc.stopFlight();
        rc.ballTaken = 0;
        rc.carCamPos[0] = rc.flightStart[0] = x;
        rc.carCamPos[1] = rc.flightStart[1] = 890;
        rc.carCamPos[2] = rc.flightStart[2] = z;
        for (int i = 0; i <= 3; i++) {
            rc.physicsState[i] = 0;
        }
        rc.physicsState[4] = 320;
        rc.physicsState[7] = 0;
        rc.physicsState[10] = 0;
    }

    // Runs car 0 by the arrows towards (x, z) until done says so
    static void runTo(int[] x, int[] z, Emulator.Condition done) throws Exception {
        // RIGHT lowers x towards the hoop, LEFT raises it and UP raises z. The 1500 and 3000 dead
        // bands exceed half a frame's run (2048 in x, 4480 in z), so the keys do not flip back and
        // forth at the target. A key is pressed or released only when the wanted state changes.
        int[] keys = {Emulator.RIGHT, Emulator.LEFT, Emulator.UP, Emulator.DOWN};
        boolean[] held = new boolean[4];
        for (int i = 0; !done.holds(); i++) {
            assertTrue(i < 200);
            Car c = car(0);
            boolean[] want = {x[0] < c.pos[0] - 1500, x[0] > c.pos[0] + 1500, z[0] > c.pos[2] + 3000, z[0] < c.pos[2] - 3000};
            for (int k = 0; k < 4; k++) {
                if (want[k] != held[k]) {
                    if (want[k]) {
                        rc.keyPressed(keys[k]);
                    } else {
                        rc.keyReleased(keys[k]);
                    }
                    held[k] = want[k];
                }
            }
            Emulator.frames(1);
        }
        for (int k = 0; k < 4; k++) {
            rc.keyReleased(keys[k]);
        }
        Emulator.frames(1);
    }

    @Test
    public void onePlayerRunsShootsScoresAndWins() throws Exception {
        // Race 0 keeps car 1 off court (setting 15 = 0). From 82000, running right passes 28000 in
        // about 30 frames. There the hoop lies about 17500 away, past the 16000 dunk range, so
        // fire shoots.
        rc.gameSettings[3] = 2;
        race(0);
        assertEquals(0, rc.gameSettings[15]);
        assertEquals(2, rc.gameSettings[18]);
        Emulator.hold(Emulator.RIGHT);
        Emulator.framesUntil(() -> car(0).pos[0] < 28000, 40);
        Emulator.letGo(Emulator.RIGHT);
        shoot();
        Emulator.framesUntil(() -> rc.lapCounts[0] == 1, 40);
        assertEquals(rc.getString(29), rc.messageText);
        // through the net, off the floor, and picked up by running to it
        Emulator.framesUntil(() -> rc.carCamPos[1] == 890, 60);
        runTo(new int[] {rc.carCamPos[0]}, new int[] {rc.carCamPos[2]}, () -> car(0).active == 0);
        runTo(new int[] {27000}, new int[] {0}, () -> Math.abs(car(0).pos[0] - 27000) < 2000 && Math.abs(car(0).pos[2]) < 3500);
        shoot();
        Emulator.framesUntil(() -> rc.screenMode == 1, 60);
        assertEquals(0, rc.gameSettings[16]);
        assertEquals(0, rc.currentMenuId);
    }

    @Test
    public void cpuAttacksDefendsAndWins() throws Exception {
        // The user presses nothing, so the CPU must win alone within 3000 frames, and it must have
        // held the ball at some point.
        rc.gameSettings[5] = 2;
        race(1);
        assertEquals(1, rc.gameSettings[15]);
        boolean held = false;
        for (int i = 0; i < 3000 && rc.screenMode == 2; i++) {
            held |= car(1).active == 0;
            Emulator.frames(1);
        }
        assertTrue(held);
        assertEquals(1, rc.screenMode);
        assertEquals(1, rc.gameSettings[16]);
    }

    // Wins the race by a basket with a point already given
    static void winBasket() throws Exception {
        // One point short, with car 1 in a far corner out of the way, so one basket from 27000
        // ends the race.
        rc.lapCounts[0] = rc.gameSettings[18] - 1;
        place(car(0), 27000, 0);
        place(car(1), 85000, 70000);
        shoot();
        Emulator.framesUntil(() -> rc.screenMode == 1, 60);
        assertEquals(0, rc.gameSettings[16]);
        Emulator.frames(2);
    }

    @Test
    public void tournamentGoesRoundByRound() throws Exception {
        race(2);
        assertEquals(2, rc.gameSettings[15]);
        // Setting 2 counts the round. A win shows menu 4, the next round starts with no key, and
        // after round 8 a win shows menu 9, which five closes.
        assertEquals(1, rc.gameSettings[2]);
        winBasket();
        assertEquals(4, rc.currentMenuId);
        assertEquals(2, rc.gameSettings[2]);
        Emulator.framesUntil(() -> rc.screenMode == 2 && rc.introDone, 10);
        rc.gameSettings[2] = 8;
        winBasket();
        assertEquals(9, rc.currentMenuId);
        Emulator.press(Emulator.FIVE);
        assertEquals(0, rc.currentMenuId);
        race(2);
        // A CPU win is faked by its count, leader and message; the game ends the race to the root,
        // not to a round menu.
        rc.lapCounts[1] = rc.gameSettings[18];
        rc.leaderIndex = 1;
        rc.messageText = rc.getString(29);
        Emulator.framesUntil(() -> rc.screenMode == 1, 20);
        assertEquals(1, rc.gameSettings[16]);
        assertEquals(0, rc.currentMenuId);
    }

    @Test
    public void idleMenusStartTheDemoAndAKeyEndsIt() throws Exception {
        // Left idle, the menus start the demo, where Car makes car 0 a CPU player too.
        Emulator.framesUntil(() -> rc.screenMode == 2 && rc.introDone, 1200);
        assertEquals(1, rc.gameSettings[17]);
        assertTrue(car(0).cpu);
        int[] from = car(0).pos.clone();
        boolean moved = false;
        for (int i = 0; i < 200; i++) {
            Emulator.frames(1);
            moved |= from[0] != car(0).pos[0] || from[2] != car(0).pos[2];
        }
        assertTrue("paused " + rc.pausedFlag + " countdown " + rc.countdown + " track " + car(0).track + " keys "
                + rc.keyState, moved);
        Emulator.press(Emulator.UP);
        Emulator.framesUntil(() -> rc.screenMode == 1, 10);
        assertEquals(0, rc.currentMenuId);
    }

    @Test
    public void pauseContinuesOrLeavesAndHidingPauses() throws Exception {
        race(0);
        // The right soft key pauses, and the panel's cursor goes to 1 with down and back with up
        // before select continues.
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(rc.pausedFlag);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, rc.menuCursor);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        assertFalse(rc.pausedFlag);
        Emulator.hold(Emulator.RIGHT);
        Emulator.frames(3);
        Emulator.letGo(Emulator.RIGHT);
        assertTrue(car(0).pos[0] < 82000);
        // minimised and restored as the host's window does it (pauseApp, then startApp): the frame
        // under way still paints the pause panel; once shown again, the game thread paints the wait
        // screen, then the panel over it on the phone's screen, and select continues
        MIDletBridge.getMIDletAccess(CTmidlet.midlet).pauseApp();
        assertTrue(rc.pausedFlag);
        rc.repaintNeeded = true;
        rc.repaint();
        rc.serviceRepaints();
        MIDletBridge.getMIDletAccess(CTmidlet.midlet).startApp();
        Emulator.frozen = false;
        Emulator.frames(2);
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        // The display image must hold at least one pixel of colour 0xC00000 after the two frames.
        assertTrue(Arrays.stream(pixels).anyMatch(p -> (p & 0xFFFFFF) == 0xC00000));
        assertTrue(rc.pausedFlag);
        Emulator.press(Emulator.SELECT);
        assertFalse(rc.pausedFlag);
        // hidden and shown again while the game thread is between the flag and its wait: it runs on
        synchronized (rc) {
            rc.hideNotify();
            Thread.sleep(300);
            rc.showNotify();
        }
        Emulator.frames(3);
        Emulator.freeze();
    }

    @Test
    public void userDunksStealsBlocksAndRebounds() throws Exception {
        race(1);
        // dunk
        place(car(0), 24000, 0);
        place(car(1), 85000, 70000);
        Emulator.press(Emulator.FIVE);
        assertEquals(24, car(0).track);
        Emulator.framesUntil(() -> rc.lapCounts[0] == 1, 30);
        assertEquals(2, rc.physicsState[18]);
        Emulator.framesUntil(() -> rc.countdown == 0 && car(0).active == 0 && free(0) && free(1), 60);
        // steal: the CPU runs into the user and the user reaches
        car(0).active = 1;
        car(1).active = 0;
        car(1).planned = true;
        car(1).dunking = false;
        car(1).target[0] = 20000;
        car(1).target[2] = 0;
        place(car(1), 50000, 0);
        place(car(0), 42500, 0);
        pressTwice(Emulator.UP);
        assertEquals(37, car(0).track);
        Emulator.framesUntil(() -> rc.physicsState[7] == 0, 5);
        assertEquals(3, rc.physicsState[18]);
        assertEquals(1, car(1).active);
        // block: the CPU shoots right behind the user, who jumps with it
        Emulator.framesUntil(() -> free(0) && free(1), 20);
        rc.stopFlight();
        rc.ballTaken = 0;
        car(0).active = 1;
        car(1).active = 0;
        car(1).planned = true;
        car(1).dunking = false;
        // Standing on its target, the CPU's steer returns 0, so it fires a shot 30500 from the
        // hoop and holds fire until chargeTime reaches releaseAt. The user, 3000 nearer the hoop,
        // jumps while the CPU holds the ball, which is a block jump (kind 7).
        car(1).target[0] = 40000;
        car(1).releaseAt = 2816;
        place(car(1), 40000, 0);
        place(car(0), 37000, 0);
        Emulator.framesUntil(() -> car(1).hit != 0, 10);
        Emulator.press(Emulator.FIVE);
        assertEquals(7, car(0).kind);
        Emulator.framesUntil(() -> rc.leftPenalty, 10);
        // rebound: a jump under a ball coming down off the rim catches it
        Emulator.framesUntil(() -> free(0), 20);
        place(car(1), 85000, 70000);
        // A free ball at the user's spot at height 33000 makes fire start the rebound jump (kind
        // 8). The catch must come within 12 frames and leave the ball held (physicsState[7] = 1).
        looseBall(car(0).pos[0], car(0).pos[2]);
        rc.carCamPos[1] = rc.flightStart[1] = 33000;
        rc.physicsState[3] = -1;
        Emulator.press(Emulator.FIVE);
        assertEquals(8, car(0).kind);
        Emulator.framesUntil(() -> car(0).active == 0, 12);
        assertEquals(14, car(0).trackPos[1]);
        assertEquals(15, car(0).trackPos[2]);
        assertEquals(1, rc.physicsState[7]);
    }

    @Test
    public void cpuDunksStealsBlocksAndRebounds() throws Exception {
        Emulator.framesUntil(() -> rc.screenMode == 2 && rc.introDone, 1200);
        // Both players are the CPU here, so each event relies on rc.random occurring within 12000
        // frames. The markers are the same as in the user test, and ballTaken 1 or 2 is a catch.
        boolean dunk = false, steal = false, block = false, rebound = false;
        for (int i = 0; i < 12000 && !(dunk && steal && block && rebound); i++) {
            Emulator.frames(1);
            dunk |= rc.physicsState[7] == 0 && rc.physicsState[18] == 2;
            steal |= rc.physicsState[7] == 0 && rc.physicsState[18] == 3;
            block |= rc.leftPenalty || rc.rightPenalty;
            rebound |= rc.ballTaken == 1 || rc.ballTaken == 2;
        }
        assertTrue(dunk);
        assertTrue(steal);
        assertTrue(block);
        assertTrue(rebound);
        Emulator.press(Emulator.UP);
        Emulator.framesUntil(() -> rc.screenMode == 1, 10);
    }

    @Test
    public void shotSpreadGrowsWithBadTimingAndShrinksWithPower() throws Exception {
        race(0);
        int[] spreads = new int[3];
        // Each round hands the ball to the user at 27000 with power 0, then 0 again, then the top
        // 3328; physicsState[9] holds the spread afterwards.
        for (int i = 0; i < 3; i++) {
            Emulator.framesUntil(() -> free(0), 60);
            rc.stopFlight();
            car(0).active = 0;
            place(car(0), 27000, 0);
            car(0).power = i == 2 ? 3328 : 0;
            if (i == 1) {
                // held until the player is back on the floor
                Emulator.hold(Emulator.FIVE);
                Emulator.framesUntil(() -> rc.physicsState[7] == 0, 20);
                Emulator.letGo(Emulator.FIVE);
            } else {
                shoot();
                Emulator.framesUntil(() -> rc.physicsState[7] == 0, 5);
            }
            spreads[i] = rc.physicsState[9];
        }
        // 17500 from the hoop: 14 for the distance, 128 more for the worst timing, half at full power
        assertArrayEquals(new int[] {14, 142, 7}, spreads);
    }

    @Test
    public void basketsCountOneOrTwoFromBeyondTheLine() throws Exception {
        race(1);
        // hitPos is where the last jump started, and awardPoint scores from it. The scorer's power
        // grows by 256 per point, and the other's drops by 256 whatever the points.
        int[][] spots = {{20000, 0}, {82000, 0}, {20000, 60000}, {20000, 40000}};
        int[] points = {1, 2, 2, 1};
        for (int i = 0; i < spots.length; i++) {
            rc.lapCounts[0] = 0;
            car(0).power = car(1).power = 1024;
            car(0).hitPos[0] = spots[i][0];
            car(0).hitPos[2] = spots[i][1];
            rc.playerIndex = 0;
            Emulator.call(rc, "awardPoint");
            assertEquals(points[i], rc.lapCounts[0]);
            assertEquals(1024 + 256 * points[i], car(0).power);
            assertEquals(768, car(1).power);
        }
        // Clears the message text before the next test.
        rc.messageText = null;
    }

    @Test
    public void ballTakenAfterARivalMissMustGoBehindTheLine() throws Exception {
        race(1);
        // the CPU reads the user's keys, none, and so stands still
        car(1).cpu = false;
        place(car(1), 85000, 70000);
        place(car(0), 27000, 0);
        car(0).active = 1;
        rc.playerIndex = 1;
        // The ball lies under the user, who takes it within 3 frames. physicsState[11] = 1 with
        // playerIndex 1 makes it a ball that must first go behind the line, shown by bit 2 of the
        // skid sprite's flags.
        looseBall(27000, 0);
        rc.physicsState[11] = 1;
        Emulator.framesUntil(() -> car(0).active == 0, 3);
        assertTrue((rc.spriteFlags[rc.skidSprite] & 2) != 0);
        // shot before clearing it: the message, and the ball goes to the other side
        shoot();
        Emulator.framesUntil(() -> rc.messageText != null, 5);
        assertEquals(rc.getString(30), rc.messageText);
        Emulator.framesUntil(() -> rc.countdown == 9, 60);
        assertEquals(0, car(1).active);
        // cleared by running behind the line
        Emulator.framesUntil(() -> rc.countdown == 0, 10);
        car(0).active = 0;
        car(1).active = 1;
        rc.physicsState[11] = 1;
        rc.playerIndex = 1;
        // LEFT raises x until the rule clears, by then past 77900.
        Emulator.hold(Emulator.LEFT);
        Emulator.framesUntil(() -> rc.physicsState[11] == 0, 40);
        Emulator.letGo(Emulator.LEFT);
        assertTrue(car(0).pos[0] > 77900);
        // the point from such a shot can win the match for the other side
        rc.lapCounts[1] = rc.gameSettings[18] - 1;
        rc.physicsState[11] = 1;
        place(car(0), 27000, 0);
        shoot();
        Emulator.framesUntil(() -> rc.screenMode == 1, 60);
        assertEquals(1, rc.gameSettings[16]);
    }

    @Test
    public void shotClockHandsTheBallOver() throws Exception {
        race(1);
        // the CPU reads the user's keys, none, and so stands still
        car(1).cpu = false;
        Emulator.frames(100);
        // The clock starts at 191999 and loses 640 a frame, 7680 a second at 12 frames a second:
        // 100 frames leave 127999, and it runs out after about 300.
        assertEquals(191999 - 100 * 640, rc.lapCounts[2]);
        Emulator.framesUntil(() -> rc.countdown != 0, 200);
        assertEquals(1, rc.nextPlayer);
        Emulator.framesUntil(() -> rc.countdown == 0, 20);
        assertEquals(0, car(1).active);
        assertEquals(1, car(0).active);
    }

    @Test
    public void carsPushApartAndStayOnTheCourt() throws Exception {
        race(1);
        car(1).cpu = false;
        rc.stopFlight();
        place(car(1), 55000, 0);
        place(car(0), 49000, 0);
        // After the move the cars are 5000 apart, close enough that car 0 is pushed back to 256
        // behind its startPos and its x timer is cleared.
        car(0).pos[0] = 50000;
        car(0).wallX = 1000;
        car(1).wallX = 0;
        Emulator.call(rc, "updateCarPhysics");
        assertEquals(49000 - 256, car(0).pos[0]);
        assertEquals(0, car(0).wallXTimer);
        place(car(0), 88000, 72000);
        // Off the court, car 0 goes back to its startPos, not to the edge at 88140.
        car(0).pos[0] = 88200;
        car(0).pos[2] = 72300;
        Emulator.call(rc, "updateCarPhysics");
        assertEquals(88000, car(0).pos[0]);
        assertEquals(72000, car(0).pos[2]);
        // and by the keys
        place(car(0), 86000, 0);
        Emulator.hold(Emulator.LEFT);
        Emulator.frames(5);
        Emulator.letGo(Emulator.LEFT);
        assertTrue(car(0).pos[0] < 88140);
    }

    @Test
    public void cpuKeysPointTowardsItsTarget() throws Exception {
        // computeDirection compares the screen points (indices 3 and 4) and fills up to three key
        // bits, -1 where unused. With equal points it leaves out untouched, which is why steer
        // clears dirs[0] before calling it.
        int[] out = {-1, -1, -1};
        int[] from = {0, 0, 0, 0, 0};
        int[][] to = {{50, 2}, {30, 40}, {5, 40}, {0, -50}, {-40, -40}};
        int[][] keys = {{8, -1, -1}, {10, 2, -1}, {2, -1, -1}, {1, -1, -1}, {5, 4, 1}};
        for (int i = 0; i < to.length; i++) {
            int[] point = {0, 0, 0, to[i][0], to[i][1]};
            rc.computeDirection(from, point, out);
            assertArrayEquals(keys[i], out);
        }
        out[0] = 99;
        rc.computeDirection(from, from.clone(), out);
        assertEquals(99, out[0]);
        // with the ball to take back behind the line the CPU runs away from the hoop: left
        race(1);
        place(car(1), 40000, 0);
        car(1).active = 0;
        car(0).active = 1;
        rc.physicsState[11] = 1;
        rc.playerIndex = 0;
        // Key bit 4 is the one Car.run turns into +RUN_X, away from the hoop at 9500, and fire
        // stays up.
        int k = (Integer) Emulator.call(car(1), "think", rc, car(0));
        assertEquals(4, k & 15);
        assertEquals(0, k & Car.FIRE);
    }
}
