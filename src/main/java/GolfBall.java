/**
 * Simulates and draws a golf ball on a tile-based course. launch sets up a shot from the ball's
 * position, a strength and a direction. updateBall is then called repeatedly; at most once per
 * clockInterval it advances the ball through an airborne arc (flightStep), a decelerating roll
 * (rollStep) or a fixed push on terrain codes 6–13 (moveFly). It then checks map bounds, terrain
 * and distance to the hole to end the shot. initialize must run first, because it stores the
 * canvas in a static field shared by every instance and allocates the arrays and tables the other
 * methods index; most other state is exchanged through static fields of GolfGame and GameCanvas.
 */
public class GolfBall {
    /**
     * Index 6 mirrors hasTarget and indices 4 and 5 are drawing offsets in updateView; null until
     * initialize allocates seven entries.
     */
    public short[] savedFrames = null;
    public short[] frameSlots = null;
    /**
     * Set by updateBall when a full shot lands on terrain 4; selects the close-up branch of
     * updateView.
     */
    public boolean hasTarget = false;
    /**
     * launch sets it when the predicted landing cell is off the map or not terrain 4; updateBall
     * sets it from the terrain the ball stops on.
     */
    public boolean inSand = false;
    /**
     * Overwritten by updateStrength, rollStep and flightStep with a scaled distance;
     * showGreenMessage compares it with 25.
     */
    public short velocityX;
    /**
     * Whole-unit offsets of the ball from fallFromX/fallFromY, written by flightStep and rollStep
     * and cleared when the ball stops.
     */
    public int windX;
    public int windY;
    /**
     * terrainX and targetX hold the ball's current map x and y; updateBall only commits a new
     * position when it lies inside the map.
     */
    public short terrainX;
    public short targetX;
    public short height;
    /**
     * The largest offsets rollStep has accepted; launch and applySlope clear them so each new
     * segment starts from zero.
     */
    private long preCosVelX;
    private long preSinVelY;
    /**
     * Candidate next position produced by flightStep, rollStep or moveFly, copied into
     * terrainX/targetX by updateBall.
     */
    public long localSpinX;
    public long localSpinY;
    /**
     * Origin of the current motion segment; flightStep and rollStep measure every position as an
     * offset from it.
     */
    public short fallFromX;
    public short fallFromY;
    /**
     * Only updated by launch while ballMotion is 0 or below, and restored on an out-of-bounds
     * shot.
     */
    public short landedX;
    public short landedY;
    /**
     * Hole position, given to setPosition and tested against in updateBall and updateStrength.
     */
    public short aimToX;
    public short aimToY;
    /**
     * spin and spinScaled are the x and y displacement from fallFromX/fallFromY, in units scaled
     * by 65536 (their top bits become windX and windY).
     */
    public long spin;
    public long spinScaled;
    /**
     * Height scaled by 65536; updateBall stores its upper bits in height.
     */
    public long velocityY;
    /**
     * Apex time computed in launch; flightStep compares its clock with it.
     */
    public long totalSpin;
    /**
     * Climb rate; flightStep multiplies it by the clock before the apex and by the time left to
     * landing after it.
     */
    public long accumulatedDelta;
    /**
     * Step clock: flightStep adds 500 per tick, rollStep 13107; launch and applySlope reset it.
     */
    public long flightTime;
    /**
     * Direction in degrees, used as an index into GameCanvas.cosTable and sinTable.
     */
    public short velocityDir;
    public short aimDir;
    /**
     * Terrain code recorded by moveFly; settle replays it for one last push. Starts at -1, which
     * moveFly ignores.
     */
    public byte lastDirection = -1;
    /**
     * 0 while the ball rises, 1 once flightStep passes the apex; updateBall only checks landing
     * conditions in phase 1.
     */
    public short bouncePhase;
    /**
     * Launch force split into horizontal and vertical parts; for ground strokes aimForceX ends up
     * holding the roll speed.
     */
    private long aimForceX = 0L;
    private long aimForceY = 0L;
    /**
     * preCosDeltaDir and aimSpinX are the x and y velocity after adding wind (full shots) or slope
     * (ground strokes).
     */
    private long preCosDeltaDir;
    private long aimSpinX;
    /**
     * Current roll speed; rollStep lowers it by clubLofts[0] per unit of time, and updateBall only
     * captures a rolling ball in the hole while it is below 1101004.
     */
    private long angularVel;
    /**
     * Static, so every instance shares the most recent launch angle.
     */
    private static short launchAngle;
    /**
     * Roll duration: launch sets it to speed divided by the deceleration, and rollStep stops once
     * its clock reaches h - h/5 - h/10, about 70%; h = 1000 stops at 700.
     */
    private int halfSpinRemaining = 0;
    public long maxSpin;
    /**
     * Minimum milliseconds between two simulation steps in updateBall; set to 100 by initialize.
     */
    private short clockInterval;
    /**
     * Time in milliseconds of the last step; launch zeroes it so the next updateBall call steps at
     * once.
     */
    public long accumulated;
    /**
     * Slope index under the ball when the path was last bent; updateBall calls applySlope whenever
     * the tile under the ball gives a different one.
     */
    public byte slopeType;
    private static GameCanvas game = null;
    /**
     * Terrain code under the ball from GolfGame.getTerrainAt; it indexes ELEVATION_NAMES, so it
     * must stay within 0–14.
     */
    public byte currentTerrain;
    public FrameAnimation sprite = null;
    /**
     * holeOut sets index 6 to 1.
     */
    public short[] hitCounts = null;
    /**
     * Indexed by terrain code and subtracted from the club loft in launch; only entries 1 and 2
     * are non-zero after initialize.
     */
    protected static byte[] bounceHeightTable = null;
    /**
     * Message text for each terrain code 0–14, shown when the ball stops.
     */
    public static String[] ELEVATION_NAMES = null;
    public static byte[] cameraBiasTable = null;
    public static long[] cachedValues = null;
    /**
     * Maps a tile value from GolfGame.paletteData to the slope index used with slopeDirections and
     * slopeStrengths; with 30 entries, tile values must stay within 0–29.
     */
    public static int[] elevationTable = {0, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 0, 8, 9, 7, 6, 4, 5, 3, 2, 0};
    /**
     * Cell chosen by the last escapeTrees call, or -1 until one is found.
     */
    public static byte escapeCellX = -1;
    public static byte escapeCellY = -1;

    /**
     * Stores the canvas in the static game field that every method draws through, and resets the
     * fall and restore points to the current position, so setPosition should come first. It
     * returns false if the sprite cannot be set up; the frame arrays then stay null and updateView
     * would fail.
     */
    public boolean initialize(GameCanvas canvas) {
        game = canvas;
        this.height = 0;
        this.fallFromX = this.terrainX;
        this.fallFromY = this.targetX;
        this.landedX = this.terrainX;
        this.landedY = this.targetX;
        this.sprite = new FrameAnimation();
        if (!this.sprite.init(true, (short) 500, true, (byte) 0, 0, 0, (byte) 1, true, (short) 10, (short) 53, (byte) 4, (byte) 4, (byte) 0, (byte) 0)) {
            return false;
        }
        // Seven entries each, because index 6 is the highest one the other methods use.
        this.savedFrames = new short[7];
        this.frameSlots = new short[7];
        this.hitCounts = new short[7];
        this.clockInterval = 100;
        // The static tables are rebuilt on every call, so all instances share the contents written
        // by the last initialize.
        bounceHeightTable = new byte[15];
        for (int i = 0; i < 15; i++) {
            bounceHeightTable[i] = 0;
        }
        bounceHeightTable[1] = 10;
        bounceHeightTable[2] = 30;
        ELEVATION_NAMES = new String[15];
        ELEVATION_NAMES[0] = "球道";
        ELEVATION_NAMES[1] = "乱草区";
        ELEVATION_NAMES[2] = "沙坑";
        ELEVATION_NAMES[3] = "水区";
        ELEVATION_NAMES[4] = "果岭";
        ELEVATION_NAMES[5] = "树区";
        for (int i = 6; i < 14; i++) ELEVATION_NAMES[i] = "球道";
        ELEVATION_NAMES[14] = "球道";
        cameraBiasTable = new byte[15];
        for (int j = 0; j < 15; j++) {
            cameraBiasTable[j] = 1;
        }
        cameraBiasTable[1] = 2;
        return true;
    }

    /**
     * Places the ball and the hole without touching fallFrom or landed; initialize or launch
     * copies the position into them.
     */
    public void setPosition(short terrainX, short targetX, short holeX, short holeY) {
        this.terrainX = terrainX;
        this.targetX = targetX;
        this.height = 0;
        this.aimToX = holeX;
        this.aimToY = holeY;
    }

    /**
     * Draws the ball in one of two modes. With hasTarget set it rebuilds a close-up at half scale
     * around the course origin and advances the ball animation. Otherwise it places the hint and
     * cue markers at quarter scale relative to the camera.
     */
    public void updateView(short cameraX, short cameraY) {
        int moving = this.hasTarget ? 1 : 0;
        // Index 6 of both frame arrays follows hasTarget, 1 or 0.
        if (moving != this.savedFrames[6]) {
            this.frameSlots[6] = (short) moving;
            this.savedFrames[6] = (short) moving;
        }
        if (this.hasTarget) {
            this.savedFrames[6] = 1;
            this.frameSlots[6] = 1;
            GolfGame.aimMarker[2] = 0;
            GolfGame.hudMarker[6] = 0;
            GolfGame.cueSprite.active = false;
            GolfGame.shotStarted = false;
            // The green tile set is loaded only once, when gamePhase is still 0.
            // needsRedraw makes redrawBackground rebuild the grid from it.
            if (GameCanvas.gamePhase == 0) {
                GameCanvas.gamePhase = 1;
                byte[] terrainType = new byte[1];
                byte[] matrix2 = new byte[1];
                terrainType[0] = 6;
                matrix2[0] = 0;
                GameCanvas.needsRedraw = true;
                GameCanvas.loadSprites("/tiles_green.img", terrainType, matrix2);
            }
            redrawBackground(game.holeIndex);
            game.refreshScreen();
            // The +16 and +32 offsets match the origin of the 12 x 8 tile grid that
            // redrawBackground draws.
            game.drawSprite(10, 57, 6, 3, this.frameSlots[4] + 16, this.frameSlots[5] + 32, (byte) 0);
            if (GolfGame.ballMotion != 1) {
                GolfGame.cueSprite.active = false;
                GolfGame.hintPosition[6] = 0;
            } else {
                GolfGame.hintPosition[6] = 1;
                // Offsets from the course origin are halved for the close-up; terrainX 140 with
                // courseWidth 100 gives 40, then 20, and the cue is drawn at x 18.
                int offsetX = this.terrainX - GolfGame.courseWidth;
                int offsetY = this.targetX - GolfGame.courseHeight;
                int i = offsetX >> 1;
                int j = offsetY >> 1;
                // Raising the cue by height / 4 makes it float above the ball's shadow.
                GolfGame.cueSprite.setViewSize((short) (i - 2), (short) (j - (this.height >> 2) - 6));
                GolfGame.hintPosition[4] = (short) (i - 1);
                GolfGame.hintPosition[5] = (short) j;
                if (GolfGame.ballMotion == 2) {
                    GolfGame.cueSprite.frame = 4;
                    GolfGame.hintPosition[6] = 0;
                }
            }
            // Uses the segment origin plus the current offset, so the sprite follows the flight
            // even before terrainX is committed.
            int i = this.fallFromX + this.windX - GolfGame.courseWidth;
            int j = this.fallFromY + this.windY - GolfGame.courseHeight;
            this.sprite.setViewSize((short) ((i >> 1) - 3), (short) ((j >> 1) - 3));
            // The view is shifted by the grid origin only while drawing and is restored
            // afterwards, so the stored view stays relative to the grid. Drawing is skipped while
            // ballMotion is 1, and also in state 6 unless a swing is requested.
            if ((GolfGame.gameState != 6 || GolfGame.gameState == 6 && GolfGame.swingRequest > 0) && GolfGame.ballMotion != 1) {
                this.sprite.viewWidth += 16;
                this.sprite.viewHeight += 32;
                this.sprite.draw((byte) 0, game);
                this.sprite.viewWidth -= 16;
                this.sprite.viewHeight -= 32;
            }
            game.drawSprite(24, 54, 5, 13, this.savedFrames[4] + 16, this.savedFrames[5] + 32, (byte) 0);
            if (GolfGame.gameState != 6) {
                // Freezing the animation in state 6 holds the last frame on screen while a result
                // is shown.
                this.sprite.advance(System.currentTimeMillis());
            }
            game.updateBallState(this);
        } else {
            this.hasTarget = false;
            // The hint and cue come back only while the hint is hidden and the ball is not on
            // terrain 1, 2 or 3; terrain 3 also hides the hint again below.
            if ((GolfGame.hintPosition[6] == 0) && (GolfGame.getTerrainAt(this) != 3) && (GolfGame.getTerrainAt(this) != 1) && (GolfGame.getTerrainAt(this) != 2)) {
                GolfGame.hintPosition[6] = 1;
                GolfGame.cueSprite.active = true;
            }
            if (GolfGame.getTerrainAt(this) == 3) GolfGame.hintPosition[6] = 0;
            GolfGame.aimMarker[2] = 1;
            // Quarter scale relative to the camera; terrainX 200 with cameraX 40 gives 50 - 10 - 1
            // = 39.
            GolfGame.hintPosition[4] = (short) ((this.terrainX >> 2) - (cameraX >> 2) - 1);
            GolfGame.hintPosition[5] = (short) ((this.targetX >> 2) - (cameraY >> 2));

            // The marker frame shrinks as the ball rises
            int dec = this.height >> 2;
            // dec is height / 4: 1–5 gives frame 3, 6–10 frame 2, 11–14 frame 1, and 15 or more
            // frame 0. For example, height 24 gives dec 6 and frame 2. Zero height or
            // ballMotion 2 gives frame 4.
            if ((dec != 0) && (GolfGame.ballMotion != 2)) {
                if (dec <= 5) GolfGame.cueSprite.frame = 3;
                else if (dec <= 10) GolfGame.cueSprite.frame = 2;
                else if (dec < 15) GolfGame.cueSprite.frame = 1;
                else GolfGame.cueSprite.frame = 0;
            } else {
                GolfGame.cueSprite.frame = 4;
            }
            GolfGame.cueSprite.setViewSize((short) ((this.terrainX >> 2) - (cameraX >> 2) - 2), (short) ((this.targetX >> 2) - (cameraY >> 2) - (this.height >> 2) - 6));
        }
    }

    /**
     * When needsRedraw is set, clears it and paints the 128 x 128 buffer. The first loops fill the
     * border with tile (0, 0) of sheet 6: four rows at the top and bottom and two columns on each
     * side. The 12 x 8 grid in the middle is then drawn from paletteData. The buffer is blitted on
     * every call, so later calls only copy it to the screen.
     */
    public static void redrawBackground(byte hole) {
        if (GameCanvas.needsRedraw) {
            // Clearing the flag first means the tiles are painted once per request.
            GameCanvas.needsRedraw = !GameCanvas.needsRedraw;
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 16; j++) {
                    // Top band y 0–31 and bottom band y 96–127, sixteen 8-pixel tiles across.
                    game.invokeDrawSpriteTo(0, 0, 8, 8, (byte) j * 8, (byte) i * 8, (byte) 6, 32);
                    game.invokeDrawSpriteTo(0, 0, 8, 8, (byte) j * 8, (byte) (96 + i * 8), (byte) 6, 32);
                }
            }
            for (int k = 0; k < 8; k++) {
                for (int m = 0; m < 2; m++) {
                    // Side bands x 0–15 and 112–127 for y 32–95, framing the grid.
                    game.invokeDrawSpriteTo(0, 0, 8, 8, (byte) m * 8, (byte) (32 + k * 8), (byte) 6, 32);
                    game.invokeDrawSpriteTo(0, 0, 8, 8, (byte) (112 + m * 8), (byte) (32 + k * 8), (byte) 6, 32);
                }
            }
            for (int n = 0; n < 8; n++) {
                for (int i1 = 0; i1 < 12; i1++) {
                    // The tile sheet is 4 tiles of 8 pixels across. For example, value 6 reads
                    // from (16, 8). The 12 x 8 grid starts at (16, 32), the same offset updateView
                    // adds to sprite positions.
                    game.invokeDrawSpriteTo(GolfGame.paletteData[n * 12 + i1] % 4 << 3, GolfGame.paletteData[n * 12 + i1] / 4 << 3, 8, 8, (short) ((i1 << 3) + 16), (short) ((n << 3) + 32), (byte) 6, 32);
                }
            }
        }
        // Runs whether or not the tiles were repainted.
        game.gfx2.drawPixels(GameCanvas.screenBuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
        game.refreshScreen();
    }

    /**
     * param1 is the stroke strength and param2 the direction in degrees. A full shot (club other
     * than 0, ballMotion not 2) gets a parabolic arc and a predicted landing check. Any other
     * stroke gets a flat roll whose speed and direction are bent by the green's slope when the
     * ball sits on terrain 4.
     */
    public void launch(int param1, short param2) {
        this.preSinVelY = 0L;
        this.preCosVelX = 0L;
        // The restore point for an out-of-bounds shot only moves on strokes with ballMotion 0 or
        // below.
        if (GolfGame.ballMotion <= 0) {
            this.landedX = this.terrainX;
            this.landedY = this.targetX;
        }
        this.fallFromX = this.terrainX;
        this.fallFromY = this.targetX;
        // Zeroing the step time makes the first updateBall call after the shot step at once.
        this.accumulated = 0L;
        this.velocityDir = param2;
        if (game.clubIndex != 0 && GolfGame.ballMotion != 2) {
            // Full shot: the launch angle depends on the club and the lie
            byte terrain = GolfGame.getTerrainAt(this);
            // From terrain 2 every club except 1 gets a fixed angle of 10; otherwise the club loft
            // is reduced by the terrain table, so a loft of 40 on terrain 1 gives 30.
            if (terrain == 2 && game.clubIndex != 1) {
                launchAngle = 10;
            } else {
                launchAngle = (short) (game.clubLofts[game.clubIndex] - bounceHeightTable[terrain]);
            }
            // The force is split with the angle tables scaled by 65536; the >> 16 removes that
            // scale.
            this.aimForceX = (long) param1 * GameCanvas.cosTable[launchAngle];
            this.aimForceX >>= 16;
            this.aimForceY = (long) param1 * GameCanvas.sinTable[launchAngle];
            this.aimForceY >>= 16;
            // The horizontal force is turned to the stroke direction and the player's or the
            // opponent's wind is added, depending on pendingHole.
            if (game.pendingHole <= 0) {
                this.preCosDeltaDir = (this.aimForceX * GameCanvas.cosTable[this.velocityDir] >> 16) + game.playerWindX;
                this.aimSpinX = (this.aimForceX * GameCanvas.sinTable[this.velocityDir] >> 16) + game.playerWindY;
            } else {
                this.preCosDeltaDir = (this.aimForceX * GameCanvas.cosTable[this.velocityDir] >> 16) + game.opponentWindX;
                this.aimSpinX = (this.aimForceX * GameCanvas.sinTable[this.velocityDir] >> 16) + game.opponentWindY;
            }
            // totalSpin acts as the time to the top of the arc: flightStep climbs while its clock is
            // below it and mirrors after, so the ball lands at twice this value, which is also the
            // time used for the landing point below.
            this.totalSpin = (this.aimForceY << 16) / 642688L;
            // Guards the division below when the shot has no lift.
            if (this.totalSpin == 0L) {
                this.accumulatedDelta = 0L;
            } else {
                // Multiplying and dividing by totalSpin leaves about aimForceY / 2 as the climb
                // rate; 100000 gives 50000.
                this.accumulatedDelta = this.totalSpin * this.aimForceY / 2L;
                this.accumulatedDelta /= this.totalSpin;
            }
            // Landing point = origin + velocity x full flight time (twice totalSpin). Both factors
            // carry a 65536 scale, hence the two shifts.
            short landingX = (short) (int) (this.fallFromX + (this.preCosDeltaDir * (this.totalSpin << 1) >> 16 >> 16));
            short landingY = (short) (int) (this.fallFromY + (this.aimSpinX * (this.totalSpin << 1) >> 16 >> 16));
            this.inSand = false;
            // Map cells are 16 units wide, so landingX 100 gives cell 6. Any landing off the map
            // or on a cell other than terrain 4 sets inSand.
            if (landingX >= 0 && GolfGame.mapWidth > landingX && landingY >= 0 && GolfGame.mapHeight > landingY) {
                byte column = (byte) ((landingX >> 2) / 4);
                byte row = (byte) ((landingY >> 2) / 4);
                if (GolfGame.terrainMap[row][column] != 4) {
                    this.inSand = true;
                }
            } else {
                this.inSand = true;
            }
        } else {
            // Ground stroke: no vertical force, and the roll uses the direction given.
            this.sprite.frameCount = 0;
            launchAngle = 0;
            this.aimForceY = 0L;
            // Off terrain 4 the raw strength becomes the roll speed and the direction stays as
            // given.
            if (GolfGame.getTerrainAt(this) != 4) {
                this.aimForceX = param1;
            } else {
                // Putting on the green: add the slope of the current tile
                this.slopeType = slopeUnderBall();
                this.aimDir = this.velocityDir;
                this.aimForceX = (long) param1 * GameCanvas.cosTable[this.velocityDir];
                this.aimForceX >>= 16;
                this.aimForceY = (long) param1 * GameCanvas.sinTable[this.velocityDir];
                this.aimForceY >>= 16;
                this.preCosDeltaDir = this.aimForceX;
                this.aimSpinX = this.aimForceY;
                // Slope directions come in steps of 45 degrees, so direction 2 gives 90.
                int slopeAngle = game.slopeDirections[this.slopeType] * 45;
                int slopeX;
                int slopeY;
                if (game.pendingHole <= 0) {
                    slopeX = game.slopeStrengths[this.slopeType] * GameCanvas.cosTable[slopeAngle];
                    slopeY = game.slopeStrengths[this.slopeType] * GameCanvas.sinTable[slopeAngle];
                } else {
                    slopeX = game.opponentSlopeStrengths[this.slopeType] * GameCanvas.cosTable[slopeAngle];
                    slopeY = game.opponentSlopeStrengths[this.slopeType] * GameCanvas.sinTable[slopeAngle];
                }
                this.preCosDeltaDir += (long) slopeX;
                this.aimSpinX += (long) slopeY;
                // The new speed is the length of the combined vector through sqrtFixed, shifted
                // left 6. The new direction comes from atan2Fixed converted to degrees and
                // normalized.
                this.aimForceX = GameCanvas.sqrtFixed((long) (int) ((this.aimSpinX * this.aimSpinX >> 16) + (this.preCosDeltaDir * this.preCosDeltaDir >> 16) >> 16));
                this.aimForceX <<= 6;
                this.velocityDir = (short) GameCanvas.normalizeAngle(GameCanvas.atan2Fixed((int) (this.aimSpinX >> 16), (int) (this.preCosDeltaDir >> 16)) * 180 / GameCanvas.fullCircleAtan2);
            }
            // rollStep lowers the speed by clubLofts[0] per unit of time, so it reaches zero at
            // speed / clubLofts[0]; that time becomes the roll duration.
            this.angularVel = this.aimForceX;
            this.halfSpinRemaining = (int) (this.aimForceX / game.clubLofts[0]);
            this.accumulatedDelta = 0L;
            this.inSand = false;
            this.flightTime = 0L;
        }
        // Both branches hide the HUD marker and clear shotStarted before motion starts.
        GolfGame.hudMarker[6] = 0;
        GolfGame.shotStarted = false;
    }

    /**
     * Pushes the candidate position by param2 in one of eight directions chosen by terrain code
     * 6–13, starting at -x,-y for 6 and going round clockwise to -x for 13. Code 8 with 3 moves x
     * by +3 and y by -3. Code 14 returns at once; every other code records currentTerrain as
     * lastDirection, even when it moves nothing.
     */
    public void moveFly(byte param1, int param2) {
        if (param1 == 14) return;
        switch (param1) {
            case 6:
                this.localSpinX -= (long) param2;
                this.localSpinY -= (long) param2;
                break;
            case 7:
                this.localSpinY -= (long) param2;
                break;
            case 8:
                this.localSpinX += (long) param2;
                this.localSpinY -= (long) param2;
                break;
            case 9:
                this.localSpinX += (long) param2;
                break;
            case 10:
                this.localSpinX += (long) param2;
                this.localSpinY += (long) param2;
                break;
            case 11:
                this.localSpinY += (long) param2;
                break;
            case 12:
                this.localSpinX -= (long) param2;
                this.localSpinY += (long) param2;
                break;
            case 13:
                this.localSpinX -= (long) param2;
                break;
            default:
                break;
        }
        this.lastDirection = this.currentTerrain;
    }

    /**
     * Advances the roll clock and returns false once the clock passes about 70% of
     * halfSpinRemaining, which ends the roll in updateBall. The distance is v*t - a*t*t/2 with a =
     * clubLofts[0], then projected onto velocityDir.
     */
    public boolean rollStep() {
        this.flightTime += 13107L;
        long time = this.flightTime;
        if (time >= this.halfSpinRemaining - this.halfSpinRemaining / 5 - this.halfSpinRemaining / 10) {
            return false;
        }
        long l1 = (this.aimForceX * time >> 16) - game.clubLofts[0] * (time * time >> 16) / 2L;
        this.angularVel = this.aimForceX - game.clubLofts[0] * time;
        // Display distance = ((d >> 2) << 1) * 5 >> 2; d = 40 gives 10, 20, 100, then 25.
        this.velocityX = (short) (int) (l1 >> 16);
        this.velocityX >>= 2;
        this.velocityX <<= 1;
        this.velocityX *= 5;
        this.velocityX >>= 2;
        this.spin = l1 * GameCanvas.cosTable[this.velocityDir] >> 16;
        this.spinScaled = l1 * GameCanvas.sinTable[this.velocityDir] >> 16;
        this.windX = (int) (this.spin >> 16);
        this.windY = (int) (this.spinScaled >> 16);
        // The position only advances while both offsets keep growing in size, so rounding can
        // never pull the ball backwards.
        if (GameCanvas.absLong(this.preCosVelX) <= GameCanvas.absLong(this.windX) && GameCanvas.absLong(this.preSinVelY) <= GameCanvas.absLong(this.windY)) {
            this.preCosVelX = this.windX;
            this.preSinVelY = this.windY;
            this.localSpinX = this.fallFromX + (this.spin >> 16);
            this.localSpinY = this.fallFromY + (this.spinScaled >> 16);
            return true;
        }
        return true;
    }

    /**
     * Moves the ball one step along its arc. The clock goes up by 500 and is turned into a time
     * with a 65536 scale (flightTime 1000 gives 65536). Height rises linearly to the apex at
     * totalSpin and mirrors down after it, while the horizontal offset grows with the same time.
     * The param1 argument does not enter the result.
     */
    public void flightStep(long param1) {
        this.flightTime += 500L;
        long l = (this.flightTime << 16) / 1000L;
        if (l <= this.totalSpin) {
            this.velocityY = this.accumulatedDelta * l >> 16;
            this.bouncePhase = 0;
        } else {
            // Clamping the time at twice totalSpin keeps the height from going negative and stops
            // the ball at the predicted landing point.
            if ((this.totalSpin << 1) - l < 0L) {
                l = this.totalSpin << 1;
            }
            this.velocityY = this.accumulatedDelta * ((this.totalSpin << 1) - l) >> 16;
            this.bouncePhase = 1;
        }
        this.spin = this.preCosDeltaDir * l >> 16;
        this.spinScaled = this.aimSpinX * l >> 16;
        this.windX = (int) (this.spin >> 16);
        this.windY = (int) (this.spinScaled >> 16);
        // The distance along the direction is the x offset divided by the cosine; where the cosine
        // is 0 the y offset is used instead, avoiding a division by zero.
        if (GameCanvas.cosTable[this.velocityDir] == 0) {
            this.velocityX = (short) (int) (this.spinScaled >> 16 >> 2);
        } else {
            this.velocityX = (short) (int) (GameCanvas.absLong(this.spin / GameCanvas.cosTable[this.velocityDir]) >> 2);
        }
        this.velocityX = (short) (int) GameCanvas.absLong(this.velocityX);
        this.velocityX *= 5;
        this.velocityX >>= 1;
        this.localSpinX = this.fallFromX + (this.spin >> 16);
        this.localSpinY = this.fallFromY + (this.spinScaled >> 16);
    }

    public void aimAt() {
        // Points velocityDir from the ball to the hole, in normalized degrees.
        this.velocityDir = (short) GameCanvas.normalizeAngle(GameCanvas.atan2Fixed(this.aimToY - this.targetX, this.aimToX - this.terrainX) * 180 / GameCanvas.fullCircleAtan2);
    }

    /**
     * Sets velocityX to the ball's distance from the hole in quarter units, times 2.5 with integer
     * rounding. A purely vertical distance skips the square root; a distance of 20 gives 40, 200,
     * then 50.
     */
    public void updateStrength() {
        if (this.terrainX == this.aimToX) {
            int i = this.targetX - this.aimToY >> 2;
            if (i < 0) {
                i = -i;
            }
            this.velocityX = (short) i;
        } else {
            long l = this.terrainX - this.aimToX >> 2;
            long lSquared = l * l;
            long l1 = this.targetX - this.aimToY >> 2;
            this.velocityX = (short) (GameCanvas.sqrtFixed(lSquared + l1 * l1) >> 10);
        }
        if (GolfGame.getTerrainAt(this) == 4)
            this.velocityX <<= 1;
        else
            this.velocityX <<= 1;
        this.velocityX *= 5;
        this.velocityX >>= 2;
    }

    /**
     * Puts camera x at 0 and camera y 256 units above the ball, clamped to 0 and to mapHeight -
     * 516. targetX 100 gives -156, clamped to 0. On a map shorter than 516 the second clamp wins
     * and the top is negative.
     */
    public void resetBallPosition() {
        GolfGame.cameraX = 0;
        short top = (short) (this.targetX - 256);
        if (top < 0) {
            top = 0;
        }
        short maxTop = (short) (GolfGame.mapHeight - 512 - 4);
        if (top > maxTop) {
            top = maxTop;
        }
        GolfGame.cameraY = top;
    }

    public boolean escapeTrees() {
        // Applies only on terrain 5, with a club outside 3–5 and the ball no higher than 20.
        if (this.currentTerrain == 5 && (game.clubIndex < 3 || 5 < game.clubIndex) && this.height <= 20) {
            // Ball stuck in the trees: move it to a neighbouring free tile
            GameCanvas.playSound(10);
            byte x = (byte) ((this.terrainX >> 2) / 4);
            byte k = (byte) ((this.targetX >> 2) / 4);
            int found = 0;
            // Scans the 3 x 3 neighbourhood row by row, left to right, and takes the first cell
            // that is neither 5 nor 3. If none qualifies, the ball keeps its position but the
            // reset below still runs.
            for (int n = -1; n <= 1 && found == 0; n++) {
                byte row = (byte) (k + n);
                if (row >= 0 && row < GolfGame.gridRows << 2) {
                    for (int i2 = -1; i2 <= 1; i2++) {
                        byte column = (byte) (x + i2);
                        if (column >= 0 && column < GolfGame.gridCols << 2 && GolfGame.terrainMap[row][column] != 5 && GolfGame.terrainMap[row][column] != 3) {
                            // (column * 4 + 2) << 2 is the cell's middle, column * 16 + 8, so column 3 gives 56. x
                            // is clamped to mapWidth - 12 and y to mapHeight - 1.
                            this.terrainX = (short) (column * 4 + 2);
                            this.terrainX <<= 2;
                            int i4 = 12;
                            if (this.terrainX > GolfGame.mapWidth - i4) {
                                this.terrainX = (short) (GolfGame.mapWidth - i4);
                            }
                            this.targetX = (short) (row * 4 + 2);
                            this.targetX <<= 2;
                            if (this.targetX >= GolfGame.mapHeight) {
                                this.targetX = (short) (GolfGame.mapHeight - 1);
                            }
                            found = 1;
                            escapeCellX = column;
                            escapeCellY = row;
                            break;
                        }
                    }
                }
            }
            // Makes the new spot the origin and the restore point, then ends the shot in state 7
            // and loads the tree animation.
            this.fallFromX = this.terrainX;
            this.fallFromY = this.targetX;
            this.landedX = this.terrainX;
            this.landedY = this.targetX;
            GolfGame.placeBall(this);
            this.updateStrength();
            this.height = 0;
            GolfGame.onMenuKey((byte) 18, this);
            GolfGame.stateStartTime = System.currentTimeMillis();
            GolfGame.swingPhase = 0;
            this.resetBallPosition();
            GolfGame.bonusPanel.looping = false;
            GolfGame.bonusPanel.finished = false;
            GolfGame.bonusPanel.frame = 0;
            GolfGame.gameState = 7;
            byte[] terrainType = new byte[2];
            byte[] matrix2 = new byte[2];
            terrainType[0] = 4;
            matrix2[0] = 0;
            terrainType[1] = 3;
            matrix2[1] = 1;
            GameCanvas.loadSprites("/tree.dat", terrainType, matrix2);
            return true;
        }
        return false;
    }

    /**
     * Finishes a push on terrain 0, 1, 2, 4 or 14 and returns true. Except on 14 it first repeats
     * the last moveFly push with 6, then commits the candidate position and resets the stroke
     * state. Terrain 3 and 5–13 return false and change nothing.
     */
    boolean settle() {
        if (this.currentTerrain < 5 && this.currentTerrain != 3 || this.currentTerrain == 14) {
            if (this.currentTerrain != 14) {
                moveFly(this.lastDirection, 6);
            }
            this.terrainX = (short) (int) this.localSpinX;
            this.targetX = (short) (int) this.localSpinY;
            this.windY = 0;
            this.windX = 0;
            this.fallFromX = this.terrainX;
            this.fallFromY = this.targetX;
            this.landedX = this.terrainX;
            this.landedY = this.targetX;
            GolfGame.placeBall(this);
            this.updateStrength();
            this.height = 0;
            GolfGame.onMenuKey((byte) 18, this);
            GolfGame.stateStartTime = System.currentTimeMillis();
            GolfGame.swingPhase = 0;
            this.resetBallPosition();
            // The terrain message is only shown for shots with ballMotion 0.
            if (GolfGame.ballMotion == 0) {
                game.showMessage(ELEVATION_NAMES[this.currentTerrain]);
                GolfGame.hudMarker[6] = 1;
            }
            return true;
        }
        return false;
    }

    /**
     * param1 0 scores the player from GolfGame.shotCount, and 1 scores the opponent from
     * opponentStrokes. One stroke gets its own text. Otherwise the text follows strokes minus par:
     * -3 to 0 mark uploadScore, 1 and 2 have fixed texts, and anything else becomes "+" and the
     * number, so 3 over par shows "+3".
     */
    void holeOut(byte param1) {
        GameCanvas.playSound(3);
        byte b;
        if (param1 == 1) b = game.opponentStrokes[game.holeIndex];
        else b = GolfGame.shotCount;
        if (b == 1) {
            GolfGame.statusText = "一杆进洞";
            if (param1 == 0) GolfGame.uploadScore = true;
        } else {
            int k;
            if (param1 == 0) k = GolfGame.shotCount - game.holePar[game.holeIndex];
            else k = game.opponentStrokes[game.holeIndex] - game.holePar[game.holeIndex];
            switch (k) {
                case -3:
                    GolfGame.statusText = "信天翁球";
                    GolfGame.uploadScore = true;
                    break;
                case -2:
                    GolfGame.statusText = "老鹰球";
                    GolfGame.uploadScore = true;
                    break;
                case -1:
                    GolfGame.statusText = "小鸟球";
                    GolfGame.uploadScore = true;
                    break;
                case 0:
                    GolfGame.statusText = "平标准杆";
                    GolfGame.uploadScore = true;
                    break;
                case 1:
                    GolfGame.statusText = "柏忌";
                    break;
                case 2:
                    GolfGame.statusText = "双柏忌";
                    break;
                default:
                    GolfGame.statusText = ("+" + k);
                    break;
            }
        }
        // An opponent's hole never sets uploadScore; a player's hole stops ball motion.
        if (param1 == 1) GolfGame.uploadScore = false;
        else GolfGame.ballMotion = -1;
        GolfGame.gameState = 6;
        GolfGame.resultShown = false;
        GolfGame.hudMarker[6] = 0;
        this.hitCounts[6] = 1;
        this.velocityX = 0;
        // In game modes 0 and 1 the player's hole number, counting from 1, is stored at
        // holeRecords[18].
        if ((param1 == 0) && ((GameCanvas.gameMode == 0) || (GameCanvas.gameMode == 1))) {
            game.holeRecords[18] = (byte) (game.holeIndex + 1);
        }
    }

    /**
     * Finds the grid tile under the ball: half-scale offsets from the course origin divided by
     * 8-pixel tiles, 12 tiles per row. Offsets 50 and 40 give column 3 and row 2, cell 27, which
     * elevationTable turns into a slope index.
     */
    public byte slopeUnderBall() {
        int offsetX = this.terrainX - GolfGame.courseWidth;
        short cell = (short) ((byte) (this.targetX - GolfGame.courseHeight >> 1 >> 3) * 12 + (byte) (offsetX >> 1 >> 3));
        return (byte) elevationTable[GolfGame.paletteData[cell]];
    }

    /**
     * Starts a new segment from the current position. For a roll (club 0) it recomposes the
     * current speed with the new tile's slope exactly as launch does, then sets a new duration.
     */
    public void applySlope() {
        this.preSinVelY = 0L;
        this.preCosVelX = 0L;
        this.fallFromX = this.terrainX;
        this.fallFromY = this.targetX;
        if (game.clubIndex == 0) {
            // The ball rolled onto a tile with another slope: bend its path
            this.slopeType = slopeUnderBall();
            this.aimForceX = this.angularVel * GameCanvas.cosTable[this.velocityDir];
            this.aimForceX >>= 16;
            this.aimForceY = this.angularVel * GameCanvas.sinTable[this.velocityDir];
            this.aimForceY >>= 16;
            this.preCosDeltaDir = this.aimForceX;
            this.aimSpinX = this.aimForceY;
            int slopeAngle = game.slopeDirections[this.slopeType] * 45;
            int slopeX;
            int slopeY;
            if (game.pendingHole <= 0) {
                slopeX = game.slopeStrengths[this.slopeType] * GameCanvas.cosTable[slopeAngle];
                slopeY = game.slopeStrengths[this.slopeType] * GameCanvas.sinTable[slopeAngle];
            } else {
                slopeX = game.opponentSlopeStrengths[this.slopeType] * GameCanvas.cosTable[slopeAngle];
                slopeY = game.opponentSlopeStrengths[this.slopeType] * GameCanvas.sinTable[slopeAngle];
            }
            this.preCosDeltaDir += (long) slopeX;
            this.aimSpinX += (long) slopeY;
            this.aimForceX = GameCanvas.sqrtFixed((long) (int) ((this.aimSpinX * this.aimSpinX >> 16) + (this.preCosDeltaDir * this.preCosDeltaDir >> 16) >> 16));
            this.aimForceX <<= 6;
            this.velocityDir = (short) GameCanvas.normalizeAngle(GameCanvas.atan2Fixed((int) (this.aimSpinX >> 16), (int) (this.preCosDeltaDir >> 16)) * 180 / GameCanvas.fullCircleAtan2);
            this.angularVel = this.aimForceX;
            // remaining is the time left under the old stop rule. The new duration from the bent
            // speed is averaged with it: remaining 400 and new 600 give an adjustment of 100 and a
            // result of 500 either way.
            int remaining = this.halfSpinRemaining - this.halfSpinRemaining / 5 - this.halfSpinRemaining / 10 - (int) this.flightTime;
            this.halfSpinRemaining = (int) (this.aimForceX / game.clubLofts[0]) - (int) this.flightTime;
            int adjustment = (int) (GameCanvas.absLong(this.halfSpinRemaining - remaining) / 2L);
            if (this.halfSpinRemaining < remaining) {
                this.halfSpinRemaining += adjustment;
            } else {
                this.halfSpinRemaining = remaining + adjustment;
            }
            this.inSand = false;
            // The roll clock restarts because the duration and origin now refer to the new
            // segment.
            this.flightTime = 0L;
        }
        GolfGame.hudMarker[6] = 0;
        GolfGame.shotStarted = false;
    }

    public void showGreenMessage() {
        GameCanvas.playSound(2);
        GolfGame.stateStartTime = System.currentTimeMillis();
        GolfGame.ballMotion = -1;
        this.updateStrength();
        // The first message needs the ball not in play, a distance value under 25 and terrain 4;
        // anything else shows the terrain-4 name.
        if (!GolfGame.ballInPlay && this.velocityX < 25 && this.currentTerrain == 4) {
            game.showMessage("好球！");
        } else {
            game.showMessage("果岭");
        }
    }

    /**
     * One simulation tick: chooses a motion step, commits the new position if it lies on the map,
     * then resolves the outcomes in order: escaping trees, settling after a push, water, the hole,
     * continued rolling, stopping off terrain 4, stopping on terrain 4, and out of bounds. Each
     * outcome resets the stroke state it needs and usually returns.
     */
    public void updateBall() {
        int stopped = 0;
        long currentTimeMillis = System.currentTimeMillis();
        // Steps run at most once per clockInterval (100 ms). launch sets accumulated
        // to 0, so the first step after a shot always runs.
        if (currentTimeMillis - this.accumulated < this.clockInterval) {
            return;
        }
        this.accumulated = currentTimeMillis;
        // Passed to flightStep, which does not use it.
        long elapsed = currentTimeMillis - this.maxSpin;
        boolean rolling = false;
        if (game.clubIndex == 0) {
            // A roll is bent whenever it enters a tile with a different slope index.
            if (slopeUnderBall() != this.slopeType) {
                applySlope();
            }
            rolling = rollStep();
        } else if (this.bouncePhase == 1 && this.currentTerrain > 5 && this.height <= 20 && this.currentTerrain < 14) {
            moveFly(this.currentTerrain, 3);
            stopped = 1;
        } else if (GolfGame.ballMotion == 2) {
            if (this.currentTerrain > 5 && this.currentTerrain < 14) {
                moveFly(this.currentTerrain, 3);
                stopped = 1;
            } else {
                rolling = rollStep();
            }
        } else {
            flightStep(elapsed);
        }
        short newX = (short) (int) this.localSpinX;
        short newY = (short) (int) this.localSpinY;
        // Over terrain 1, 2 or 3 with ballMotion above 0, the position is not advanced and
        // the ball stops at the final block below.
        if (GolfGame.getTerrainAt(this) != 1 && GolfGame.getTerrainAt(this) != 2 && GolfGame.getTerrainAt(this) != 3 || GolfGame.ballMotion <= 0) {
            if (newX >= 0 && GolfGame.mapWidth > newX && newY >= 0 && GolfGame.mapHeight > newY) {
                this.terrainX = newX;
                this.targetX = newY;
                // Height -1 marks a ball that was pushed rather than flown on this tick.
                if (this.bouncePhase == 1 && this.currentTerrain > 5 && stopped == 1) {
                    this.height = -1;
                } else {
                    this.height = (short) (int) (this.velocityY >> 16);
                }
                this.currentTerrain = GolfGame.getTerrainAt(this);
                // escapeTrees ends the tick on its own once it moves the ball.
                if (escapeTrees()) {
                    GolfGame.shotState = 1;
                    game.updateBallState(this);
                    game.ballStopTime = currentTimeMillis;
                    GolfGame.cueSprite.frame = 0;
                    this.height = 0;
                    GolfGame.ballMotion = -1;
                    return;
                }
                if (this.bouncePhase == 1 && game.clubIndex != 0 && this.height <= 20) {
                    // A low ball still on terrain 6–13 waits for the next tick so it can be pushed
                    // again.
                    if (this.currentTerrain > 5 && this.currentTerrain != 14) {
                        return;
                    }
                    if (stopped == 1 && settle() && GolfGame.ballMotion == 2) {
                        GolfGame.shotState = 1;
                        game.updateBallState(this);
                        game.ballStopTime = currentTimeMillis;
                        GolfGame.cueSprite.frame = 0;
                        this.height = 0;
                        game.showMessage(ELEVATION_NAMES[this.currentTerrain]);
                        this.bouncePhase = 0;
                        GolfGame.gameState = 18;
                    }
                }
                // The ball has come down when a full shot reaches zero height, on every roll tick,
                // or when a push lands on terrain 3.
                if (this.velocityY <= 0L && game.clubIndex != 0 || game.clubIndex == 0 || stopped == 1 && this.currentTerrain == 3) {
                    GolfGame.hudMarker[6] = 1;
                    this.bouncePhase = 0;
                    if (this.currentTerrain == 4) {
                        this.inSand = false;
                    } else {
                        this.inSand = true;
                    }
                    if (this.currentTerrain == 3) {
                        // Ball landed in the water
                        GolfGame.shotState = 1;
                        this.windY = 0;
                        this.windX = 0;
                        this.height = 0;
                        this.currentTerrain = GolfGame.getTerrainAt(this);
                        if (this.currentTerrain == 4) {
                            this.inSand = false;
                        }
                        game.ballStopTime = currentTimeMillis;
                        GolfGame.onMenuKey((byte) 18, this);
                        GolfGame.stateStartTime = System.currentTimeMillis();
                        GolfGame.savedTargetX = GolfGame.targetCameraX;
                        GolfGame.savedTargetY = GolfGame.targetCameraY;
                        this.updateStrength();
                        GolfGame.swingPhase = 0;
                        GolfGame.aimShot(0, this);
                        game.updateBallState(this);
                        GolfGame.holeSprite.looping = false;
                        GolfGame.holeSprite.finished = false;
                        GolfGame.holeSprite.frame = 0;
                        GolfGame.holeSprite.lastFrameTime = System.currentTimeMillis();
                        GolfGame.gameState = 8;
                        byte[] terrainType = new byte[2];
                        byte[] matrix2 = new byte[2];
                        terrainType[0] = 4;
                        matrix2[0] = 0;
                        terrainType[1] = 3;
                        matrix2[1] = 1;
                        GameCanvas.loadSprites("/wtr.dat", terrainType, matrix2);
                        GolfGame.cueSprite.frame = 0;
                        this.height = 0;
                        GolfGame.ballMotion = -1;
                        GolfGame.cueSprite.active = false;
                        if (GolfGame.ballInPlay) {
                            this.inSand = false;
                        }
                        return;
                    }
                    // Within 8 units of the hole on both axes, with a full shot or a roll slower
                    // than 1101004.
                    if (this.aimToX - 8 <= this.terrainX && this.terrainX <= this.aimToX + 8 && this.aimToY - 8 <= this.targetX && this.targetX <= this.aimToY + 8 && (game.clubIndex != 0 || this.angularVel < 1101004L)) {
                        if (this.aimToX - 2 <= this.terrainX && this.terrainX <= this.aimToX + 2 && this.aimToY - 2 <= this.targetX && this.targetX <= this.aimToY + 2) {
                            // Holed
                            if (game.pendingHole <= 0) {
                                GolfGame.ballPocketed = true;
                                holeOut((byte) 0);
                            } else {
                                GolfGame.isSinking = true;
                                holeOut((byte) 1);
                            }
                            GolfGame.shotState = 1;
                            GolfGame.cueSprite.frame = 0;
                            this.height = 0;
                        } else if (this.aimToX - 8 <= this.terrainX && this.terrainX <= this.aimToX + 8 && this.aimToY - 8 <= this.targetX && this.targetX <= this.aimToY + 8) {
                            GolfGame.resultShown = false;
                            GolfGame.gameState = 6;
                            GolfGame.swingRequest = 1;
                            GolfGame.resultStart = System.currentTimeMillis();
                            if (this.aimToX <= this.terrainX) {
                                this.terrainX--;
                            } else {
                                this.terrainX++;
                            }
                            if (this.aimToY <= this.targetX) {
                                this.targetX++;
                            } else {
                                this.targetX--;
                            }
                        }
                        return;
                    }
                    // Off terrain 4 a shot with ballMotion 0 or below stops even if rollStep would
                    // continue.
                    if (this.currentTerrain != 4 && GolfGame.ballMotion <= 0) {
                        rolling = false;
                    }
                    // A roll, or a ballMotion above 0, keeps going while rollStep reports motion.
                    if ((game.clubIndex == 0 || GolfGame.ballMotion > 0) && rolling) {
                        return;
                    }
                    this.windY = 0;
                    this.windX = 0;
                    GolfGame.cueSprite.frame = (byte) (GolfGame.cueSprite.frameCount - 1);
                    this.height = 0;
                    GolfGame.shotState = 1;
                    // Stopped off terrain 4: state 11. Only ballMotion 2 or -1 marks a new turn as
                    // started for the current side.
                    if (this.currentTerrain != 4) {
                        if (GolfGame.ballMotion == 2) {
                            game.showMessage(ELEVATION_NAMES[this.currentTerrain]);
                            GameCanvas.playSound(4);
                        }
                        if (GolfGame.getTerrainAt(this) == 1 || GolfGame.getTerrainAt(this) == 2) {
                            game.showMessage(ELEVATION_NAMES[this.currentTerrain]);
                            GameCanvas.playSound(4);
                        }
                        GolfGame.gameState = 11;
                        GolfGame.phaseStart = System.currentTimeMillis();
                        GolfGame.stateStartTime = System.currentTimeMillis();
                        if (GolfGame.ballMotion == 2 || GolfGame.ballMotion == -1) {
                            GolfGame.shotStarted = true;
                            GolfGame.shotStartTime = System.currentTimeMillis();
                            if (game.pendingHole <= 0) {
                                GolfGame.playerOneReady = 1;
                            } else {
                                GolfGame.playerTwoReady = 1;
                            }
                        }
                        GolfGame.cueSprite.active = true;
                        GolfGame.hudMarker[6] = 0;
                        return;
                    }
                    this.fallFromX = this.terrainX;
                    this.fallFromY = this.targetX;
                    GolfGame.gameState = 18;
                    if (game.clubIndex != 0) {
                        // A full shot landing on terrain 4 sets ballMotion to 2 and keeps
                        // moving. The next stroke then uses the ground-roll branch.
                        if (GolfGame.ballMotion == 0) {
                            GolfGame.ballMotion = 2;
                        } else {
                            showGreenMessage();
                        }
                        this.hasTarget = true;
                        return;
                    }
                    // A roll that stops on terrain 4 restores the saved camera target and waits
                    // for the next stroke.
                    showGreenMessage();
                    GolfGame.placeBall(this);
                    this.updateStrength();
                    this.height = 0;
                    GolfGame.swingPhase = 0;
                    game.updateBallState(this);
                    GolfGame.targetCameraX = GolfGame.savedTargetX;
                    GolfGame.targetCameraY = GolfGame.savedTargetY;
                }
                // Reached while the ball is still in the air, and after a roll ends on terrain 4;
                // it re-centres the camera and re-aims on each such tick.
                this.resetBallPosition();
                GolfGame.aimShot(0, this);
                return;
            }
            // Out of bounds: back to the last position with a penalty stroke
            GolfGame.shotState = 1;
            GameCanvas.playSound(11);
            game.showMessage("界外球");
            game.setSubtitle("罚杆+1");
            // landedX/landedY are only updated at shot start while ballMotion is 0 or
            // below, so the ball returns to the spot the last such shot was played from.
            this.terrainX = this.landedX;
            this.targetX = this.landedY;
            this.fallFromX = this.landedX;
            this.fallFromY = this.landedY;
            if (GolfGame.ballInPlay) {
                this.inSand = false;
            }
            this.height = 0;
            // Adds a penalty stroke and returns the ball to its restore point.
            GolfGame.addPenalty();
            GolfGame.swingPhase = 0;
            this.resetBallPosition();
            this.updateStrength();
            this.currentTerrain = GolfGame.getTerrainAt(this);
            GolfGame.onMenuKey((byte) 18, this);
            GolfGame.stateStartTime = System.currentTimeMillis();
            this.windY = 0;
            this.windX = 0;
            game.updateBallState(this);
            GolfGame.syncTarget();
            GolfGame.ballMotion = -1;
            return;
        }
        // Stops the ball where it is, recomputes the distance and aim, and shows the terrain name.
        GolfGame.shotState = 1;
        GolfGame.hintPosition[4] = 0;
        this.windY = 0;
        this.windX = 0;
        this.height = 0;
        game.ballStopTime = currentTimeMillis;
        GolfGame.onMenuKey((byte) 18, this);
        GolfGame.stateStartTime = System.currentTimeMillis();
        this.updateStrength();
        GolfGame.swingPhase = 0;
        GolfGame.aimShot(0, this);
        game.updateBallState(this);
        GolfGame.cueSprite.frame = 0;
        this.height = 0;
        GolfGame.ballMotion = -1;
        game.showMessage(ELEVATION_NAMES[GolfGame.getTerrainAt(this)]);
    }
}
