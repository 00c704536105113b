// Car = one of the two players of a race. Car 0 is the user's and car 1 the CPU's; in the demo
// ([17] = 1) the CPU plays car 0 too. Positions are world units: x from the baseline (hoop at
// 9500) to 88140, height up, z across the court (+z is up on the screen).
final class Car {

    // '5', '*', '#' (16) or select (0x40000000)
    static final int FIRE = 0x40000010;
    // run speeds per frame; z is stretched by 560/256 like the rest of the court
    static final int RUN_X = 2048;
    static final int RUN_Z = 4480;

    // --- Fields RaceCanvas reads and writes ---
    // x, height, z; screen x, y
    int[] pos = new int[5];
    // position before this frame's move
    int[] startPos = new int[5];
    // [0..2] where the last jump started, [3..4] screen point for the off-screen marker
    int[] hitPos = new int[5];
    int[] moveDir = new int[3];
    int[] faceDir = new int[3];
    // the animation sequence of a rebound jump
    short[] trackPos = new short[3];
    // 0 = holds the ball
    int active;
    // 7 block jump, 8 rebound jump, 0 otherwise
    int kind;
    // nonzero from take-off until back on the floor
    int hit;
    // the car's animation in "/15"
    int track;
    int spriteId;
    // 0..3328
    int power;
    // this frame's move on each axis
    int wallX;
    int wallZ;
    // frames a direction has been held (run) ...
    int wallXCount;
    int wallZCount;
    // ... speed of the run, of the move kept into a jump, or what is left of a block or rebound move
    int wallXTimer;
    int wallZTimer;
    // run speed
    int topSpeedX;
    int topSpeedZ;
    // take-off speed, also the speed of a block or rebound move
    int moveSpeed;
    // frames since take-off
    int stepCount;
    // how long a shot has been held, best at 2816
    int chargeTime;
    // 0x800: event 4, the dunk
    int flags;

    // --- Own state ---
    int index;
    int sheet;
    boolean cpu;
    boolean charging;
    // this frame's keys: held, pressed, pressed twice in a row
    int keys;
    int down;
    int twice;
    // CPU: where it runs to, when it lets a shot go, and the plan for the ball it holds
    int[] target = new int[5];
    int[] dirs = new int[3];
    int releaseAt;
    boolean planned;
    boolean dunking;

    Car(int index) {
        RaceCanvas rc = RaceCanvas.instance;
        this.index = index;
        sheet = rc.carSpriteIds[index];
        cpu = index == 1 || rc.gameSettings[17] == 1;
        spriteId = rc.createSprite(0, sheet, 0, 0, 0);
        // a one-player race has no second player
        if (index == 0 || rc.gameSettings[15] != 0) {
            rc.enableSprite(spriteId);
        }
    }

    // Place the car for a new round: 0 with the ball behind the line, 1 defending
    final void init(int role) {
        active = role;
        hit = 0;
        kind = 0;
        flags = 0;
        charging = false;
        planned = false;
        wallX = wallZ = wallXCount = wallZCount = wallXTimer = wallZTimer = topSpeedX = topSpeedZ = 0;
        pos[0] = role == 0 ? 82000 : 66000;
        pos[1] = 0;
        pos[2] = 0;
        if (RaceCanvas.instance.gameSettings[15] == 0 && index == 1) {
            pos[0] = -1000000;
        }
        RaceCanvas.copyVector(startPos, pos);
        RaceCanvas.copyVector(hitPos, pos);
        setTrack(role == 0 ? 1 : 0);
    }

    private void setTrack(int anim) {
        track = anim;
        RaceCanvas.instance.setFrame(spriteId, sheet, anim);
    }

    // One frame of the player
    final void update() {
        RaceCanvas rc = RaceCanvas.instance;
        if (rc.gameSettings[15] == 0 && index == 1) return;
        Car other = rc.carObjects[index ^ 1];
        RaceCanvas.copyVector(startPos, pos);
        // Last frame's catch (1 car 0, 2 car 1) or pick-up (3 car 0, 4 car 1); a pick-up takes the
        // ball out of its flight here.
        if (rc.ballTaken != 0) {
            if ((rc.ballTaken & 1) != index) {
                if (rc.ballTaken > 2) {
                    rc.stopFlight();
                }
                active = 0;
            } else {
                active = 1;
            }
        }
        if (rc.physicsState[7] == 0) {
            active = 1;
        }
        if (cpu) {
            int k = think(rc, other);
            down = k & ~keys;
            keys = k;
        } else {
            keys = rc.keyState;
            down = rc.keyDown;
            twice = rc.pressedKeys;
        }
        if ((flags & 0x800) != 0) {
            flags &= ~0x800;
            dunk(rc, other);
        }
        if (hit != 0) {
            fly(rc);
        } else if (track <= 3) {
            run(rc, other);
        } else {
            wallX = wallZ = 0;
            if (rc.isFinished(spriteId)) {
                setTrack(active == 0 ? 1 : 0);
            }
        }
    }

    // On the floor: run, shoot, dunk, jump or reach
    private void run(RaceCanvas rc, Car other) {
        int tx = (keys & 4) != 0 ? RUN_X : (keys & 8) != 0 ? -RUN_X : 0;
        int tz = (keys & 1) != 0 ? RUN_Z : (keys & 2) != 0 ? -RUN_Z : 0;
        // the run builds up over 4 frames
        wallXCount = tx == 0 ? 0 : wallXCount < 4 ? wallXCount + 1 : 4;
        wallZCount = tz == 0 ? 0 : wallZCount < 4 ? wallZCount + 1 : 4;
        wallXTimer = tx * wallXCount / 4;
        wallZTimer = tz * wallZCount / 4;
        wallX = topSpeedX = wallXTimer;
        wallZ = topSpeedZ = wallZTimer;
        pos[0] += wallX;
        pos[2] += wallZ;
        int anim = (wallX | wallZ) != 0 ? 2 : 0;
        if (active == 0) {
            anim++;
        }
        if ((down & FIRE) != 0) {
            if (active == 0) {
                // A dunk near the hoop and in front of it, unless the ball must first be taken
                // behind the line
                boolean takeBack = rc.physicsState[11] == 1 && rc.playerIndex != index;
                anim = !takeBack && pos[0] > 10000 && hoopDistance() < 16000 ? 24 : 60;
            } else if (rc.physicsState[7] == 0 && rc.physicsState[10] == 0) {
                // Rebound jump: take-off, in the air, landing, each without the ball. A block or
                // rebound jump moves only as event 1 guides it.
                wallXTimer = wallZTimer = 0;
                int[] paths = rc.trackPaths[index];
                trackPos[0] = 10;
                trackPos[1] = (short) paths[10 * 2 + 1];
                trackPos[2] = (short) paths[(10 + 1) * 2 + 1];
                kind = 8;
                track = 10;
                rc.setAnimation(spriteId, sheet, trackPos, -1, 3, true);
                return;
            } else {
                wallXTimer = wallZTimer = 0;
                kind = 7;
                anim = 20;
            }
        } else if ((twice & 15) != 0 && active != 0) {
            // Reach for the ball: up to +z, down to -z, left or right towards the other car
            anim = (twice & 1) != 0 || (twice & 2) == 0 && other.pos[2] > pos[2] ? 37 : 36;
        }
        if (anim != track) {
            setTrack(anim);
        }
    }

    // In the air: height from the take-off speed, the move kept from the run or given by the jump
    private void fly(RaceCanvas rc) {
        stepCount++;
        if (charging) {
            if ((keys & FIRE) != 0) {
                chargeTime += 512;
            } else {
                release(rc);
            }
        }
        pos[1] = moveSpeed * stepCount - 128 * stepCount * stepCount;
        if (kind == 7 || kind == 8) {
            if (wallXTimer > 0) {
                wallXTimer -= 256;
            } else {
                wallX = 0;
            }
            if (wallZTimer > 0) {
                wallZTimer -= 256;
            } else {
                wallZ = 0;
            }
        } else {
            wallX = wallXTimer;
            wallZ = wallZTimer;
        }
        pos[0] += wallX;
        pos[2] += wallZ;
        if (pos[1] <= 0) {
            // Back on the floor; a shot still held goes now
            pos[1] = 0;
            hit = 0;
            if (charging) {
                release(rc);
            }
            if (kind == 8) {
                rc.setAnimation(spriteId, sheet, trackPos, 2, 3, true);
            }
            kind = 0;
            wallX = wallZ = wallXCount = wallZCount = wallXTimer = wallZTimer = 0;
        }
    }

    private void release(RaceCanvas rc) {
        charging = false;
        rc.resumeAnimation(spriteId);
    }

    private int hoopDistance() {
        long dx = pos[0] - 9500;
        long dz = pos[2];
        return RaceCanvas.integerSqrtLong(dx * dx + dz * dz);
    }

    private int distanceTo(Car other) {
        long dx = pos[0] - other.pos[0];
        long dz = (pos[2] - other.pos[2] << 8) / 560;
        return RaceCanvas.integerSqrtLong(dx * dx + dz * dz);
    }

    // Event 4 of the dunk: the ball goes down through the hoop, or off the rim when the other car
    // blocks it
    private void dunk(RaceCanvas rc, Car other) {
        int[] from = new int[3];
        from[0] = pos[0] - 1000;
        from[1] = pos[1] + 28000;
        from[2] = pos[2];
        rc.playerIndex = index;
        active = 1;
        wallXTimer = wallZTimer = 0;
        if (other.kind == 7 && other.hit != 0 && distanceTo(other) < 12800) {
            rc.startShot(4, from, 6000);
            rc.skidFlag = true;
        } else {
            rc.startShot(2, from, pos[2] >> 2);
            rc.cameraKick = 6;
        }
    }

    // Screen position of the sprite
    final void updateScreen() {
        RaceCanvas rc = RaceCanvas.instance;
        rc.projectPoint(pos);
        rc.setPositionDepth(spriteId, pos[3], pos[4], pos[2]);
        hitPos[3] = pos[3];
        hitPos[4] = pos[4];
    }

    // The move of a block or rebound jump
    final void applyMove() {
        wallX = moveDir[0] * moveSpeed >> 8;
        wallZ = moveDir[2] * moveSpeed >> 8;
        topSpeedX = faceDir[0] * moveSpeed >> 8;
        topSpeedZ = faceDir[2] * moveSpeed >> 8;
    }

    // Take-off (event 1): a dunk carries the player to the rim by event 4, three frames on; a shot
    // waits here while fire is held
    final void onHit() {
        if (track == 24) {
            wallXTimer = (11000 - pos[0]) / 3;
            wallZTimer = -pos[2] / 3;
        }
        if (track == 60 && (keys & FIRE) != 0) {
            charging = true;
        } else {
            RaceCanvas.instance.resumeAnimation(spriteId);
        }
    }

    // A reach (event 0) near the other car knocks the ball away from it, to this reach's side
    final void dodge() {
        RaceCanvas rc = RaceCanvas.instance;
        Car other = rc.carObjects[index ^ 1];
        if (other.active == 0 && other.track <= 3 && rc.physicsState[7] != 0) {
            other.active = 1;
            rc.startShot(3, null, index);
            rc.skidFlag = true;
            rc.playSound(7);
        }
    }

    // The CPU's keys for this frame
    private int think(RaceCanvas rc, Car other) {
        twice = 0;
        if (track == 60) {
            // hold fire until the shot has charged
            return chargeTime < releaseAt ? FIRE : 0;
        }
        if (hit != 0 || track > 3) {
            return 0;
        }
        int[] ball = rc.carCamPos;
        if (active == 0) {
            if (!planned) {
                planned = true;
                dunking = (rc.random.nextInt() & 3) == 0;
                releaseAt = 2816 + rc.random.nextInt() % 640;
                target[0] = 16000 + RaceCanvas.absInt(rc.random.nextInt() % 64000);
                target[2] = rc.random.nextInt() % 45000;
            }
            if (rc.physicsState[11] == 1 && rc.playerIndex != index) {
                // take the ball back behind the line first
                target[0] = 84000;
                target[2] = pos[2];
                return steer(rc);
            }
            if (dunking) {
                target[0] = 12000;
                target[2] = 0;
                if (hoopDistance() < 16000) {
                    return FIRE;
                }
                return steer(rc);
            }
            // at the spot, or with under 5 s on the clock, shoot
            int toSpot = steer(rc);
            return toSpot == 0 || rc.lapCounts[2] < 5 * 7680 ? FIRE : toSpot;
        }
        planned = false;
        if (rc.physicsState[7] == 0) {
            // The ball flies or rolls: get under it, and jump for it when it comes down near
            target[0] = ball[0];
            target[2] = ball[2];
            long dx = ball[0] - pos[0];
            long dz = ball[2] - pos[2];
            int near = RaceCanvas.integerSqrtLong(dx * dx + dz * dz);
            if (rc.physicsState[10] == 0 && rc.physicsState[1] < 0 && near < 6000
                    && ball[1] > 22000 && ball[1] < 36000) {
                return FIRE;
            }
            if (rc.physicsState[10] == 1 && rc.playerIndex != index && near < 9000 && ball[1] < 34000) {
                return FIRE;
            }
            return steer(rc);
        }
        if (other.active == 0) {
            // Defend between the ball and the hoop; block a shot or a dunk, now and then reach
            long dx = 9500 - other.pos[0];
            long dz = 0 - other.pos[2];
            int len = RaceCanvas.integerSqrtLong(dx * dx + dz * dz) + 1;
            target[0] = other.pos[0] + (int) (dx * 9000 / len);
            target[2] = other.pos[2] + (int) (dz * 9000 / len);
            int dist = distanceTo(other);
            if ((other.track == 60 || other.track == 24) && other.hit != 0 && dist < 14000 && (rc.random.nextInt() & 3) == 0) {
                return FIRE;
            }
            if (dist < 11000 && rc.random.nextInt() % 96 == 0) {
                twice = other.pos[2] > pos[2] ? 1 : 2;
            }
            return steer(rc);
        }
        return 0;
    }

    // Direction keys towards target, none when there
    private int steer(RaceCanvas rc) {
        long dx = target[0] - pos[0];
        long dz = target[2] - pos[2];
        if (RaceCanvas.integerSqrtLong(dx * dx + dz * dz) < 2500) {
            return 0;
        }
        target[1] = 0;
        rc.projectPoint(target);
        rc.projectPoint(pos);
        dirs[0] = 0;
        rc.computeDirection(pos, target, dirs);
        return dirs[0] == -1 ? 0 : dirs[0];
    }
}
