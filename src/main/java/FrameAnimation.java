/**
 * Steps a sprite-sheet animation through its frames on a timer and draws the current frame by
 * offsetting from the sheet origin. init must run first; advance and tick then share one state of
 * frame, lastFrameTime, loopsDone and finished. While enabled, each call at least frameDelay ms
 * after the last step moves one frame; at the last frame it restarts when looping with passes
 * left, otherwise sets finished, after which calls change nothing. setSequence switches draw to an
 * explicit list of sheet positions.
 */
public class FrameAnimation {
    short originX;
    short originY;
    /**
     * Multiplier on frameWidth for each frame's x offset; with strideX 1 and strideY 0 frames lie
     * along one row of the sheet.
     */
    byte strideX;
    byte strideY;
    byte frameCount;
    boolean active;
    public byte frame;
    int frameWidth;
    int frameHeight;
    int viewWidth;
    int viewHeight;
    byte initialFrames;
    public boolean enabled;
    public boolean looping;
    /**
     * Zero means loop without limit; otherwise the number of full passes before finished is set.
     */
    public byte loopCount;
    public byte loopsDone;
    public short frameDelay;
    public long lastFrameTime;
    public boolean finished;
    public byte[] frameIndices = null;
    public boolean usesIndices = false;

    public void draw(byte layer, GameCanvas renderer) {
        // frame may equal frameCount here and still draw.
        if (this.frame <= this.frameCount) {
            if (this.usesIndices) {
                // viewHeight is cast to byte below, so 128 or more would wrap negative; such
                // animations draw nothing.
                if (this.viewHeight < 128) {
                    // With originX 10, frameIndices[frame] 3, frameWidth 8 and strideX 1, the
                    // source x is 10 + 3*8*1 = 34.
                    renderer.drawSprite(this.originX + this.frameIndices[this.frame] * this.frameWidth *
                            this.strideX, this.originY + this.frameIndices[this.frame] * this.frameHeight * this.strideY, this.frameWidth, this.frameHeight, (byte) this.viewWidth, (byte) this.viewHeight, layer);
                }
            } else if (this.viewHeight < 128) {
                renderer.drawSprite(this.originX + this.frame *
                        this.frameWidth * this.strideX, this.originY + this.frame * this.frameHeight * this.strideY, this.frameWidth, this.frameHeight, (byte) this.viewWidth, (byte) this.viewHeight, layer);
            }
        }
    }

    public FrameAnimation() {
        this.usesIndices = false;
        this.looping = false;
        this.enabled = false;
    }

    public void setSequence(byte[] indices) {
        this.usesIndices = true;
        // The list length replaces the count from init, so steps now run over the list; a list of
        // over 127 entries would wrap negative in this cast.
        this.frameCount = (byte) indices.length;
        this.frameIndices = new byte[this.frameCount];
        for (byte index = 0; index < this.frameCount; index++) {
            this.frameIndices[index] = indices[index];
        }
    }

    public void advance(long timestamp) {
        if (!this.enabled) {
            return;
        }
        if (this.finished) {
            return;
        }
        // A zero lastFrameTime makes the first call after init step at once, so frame 0 shows
        // only until then.
        if (timestamp - this.lastFrameTime >= this.frameDelay) {
            // With frameCount 4 and loopCount 2 it shows frames 0 to 3, restarts at 0, reaches 3
            // again, then loopsDone hits 2 and it stops on frame 3 with finished set.
            if (this.frame < this.frameCount - 1) {
                this.frame++;
                // The timer restarts only on a step, so frameDelay is measured from the last frame
                // change.
                this.lastFrameTime = timestamp;
            } else if (this.looping) {
                if (this.loopCount == 0) {
                    this.frame = 0;
                    this.lastFrameTime = timestamp;
                } else {
                    this.loopsDone++;
                    if (this.loopsDone < this.loopCount) {
                        this.frame = 0;
                        this.lastFrameTime = timestamp;
                    } else {
                        this.finished = true;
                    }
                }
            } else {
                this.finished = true;
            }
        }
    }

    /**
     * Steps exactly as advance does, sharing the same fields.
     */
    public void tick(long time) {
        if (!this.enabled) {
            return;
        }
        if (this.finished) {
            return;
        }
        if (time - this.lastFrameTime >= this.frameDelay) {
            if (this.frame < this.frameCount - 1) {
                this.frame++;
                this.lastFrameTime = time;
            } else if (this.looping) {
                if (this.loopCount == 0) {
                    this.frame = 0;
                    this.lastFrameTime = time;
                } else {
                    this.loopsDone++;
                    if (this.loopsDone < this.loopCount) {
                        this.frame = 0;
                        this.lastFrameTime = time;
                    } else {
                        this.finished = true;
                    }
                }
            } else {
                this.finished = true;
            }
        }
    }

    /**
     * viewHeight must stay below 128 for draw to show anything.
     */
    public void setViewSize(short viewWidth, short viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Always returns true. Fields come by position: loops sets viewWidth, viewWidth sets
     * viewHeight, paused sets enabled, the enabled argument sets looping and periodDivisor sets
     * loopCount.
     */
    public boolean init(boolean paused, short interval, boolean enabled,
            byte periodDivisor, int loops, int viewWidth, byte frames,
            boolean visible, short originX, short originY, byte frameWidth,
            byte frameHeight, byte frameGapX, byte frameGapY) {
        this.frameCount = frames;
        this.initialFrames = frames;
        this.originX = originX;
        this.originY = originY;
        this.strideX = frameGapX;
        this.strideY = frameGapY;
        this.viewWidth = loops;
        this.viewHeight = viewWidth;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frame = 0;
        this.active = true;
        this.frameDelay = interval;
        this.enabled = paused;
        // When disabled, finished, looping, loopCount and loopsDone keep whatever values they had.
        if (this.enabled) {
            this.finished = false;
            this.looping = enabled;
            this.loopCount = periodDivisor;
            this.loopsDone = 0;
        }
        this.lastFrameTime = 0L;
        return true;
    }
}
