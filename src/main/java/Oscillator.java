/**
 * Moves a marker back and forth between minPosition and maxPosition on a timer, copying its
 * position into spriteData, and once paused exactly at stopPosition hands over to a FrameAnimation
 * that it steps and draws. The constructor resets it to maxPosition heading toward minPosition.
 * createAnimation must have run before advance or render meet the paused-at-stopPosition case,
 * since both then use animation. render always draws the bounds sprite first.
 */
public class Oscillator {
    public byte width;
    public byte height;

    public byte crossPosition;
    public byte minPosition;
    public byte maxPosition;
    public byte position;
    public byte stopPosition;

    public short period;
    public short interval;
    public byte step;

    /**
     * Holds the x, y, minPosition and maxPosition constructor arguments, passed with width and
     * height to drawSprite in render.
     */
    public short[] bounds = null;

    /**
     * Slots 0 to 3 keep the sprite arguments, 4 the position, 5 crossPosition, and 6 is 1 after
     * reset and 0 once paused at stopPosition.
     */
    public short[] spriteData = null;
    public long lastTime;
    BilliardsCanvas renderer;
    FrameAnimation animation = null;
    boolean paused = false;

    /**
     * Moves only when steps*interval ms have passed since the last move; interval 100 and steps 2
     * wait 200 ms.
     */
    public void advance(int steps) {
        long timestamp = System.currentTimeMillis();
        if (paused) {
            if (this.position == this.stopPosition) {
                this.animation.advance(timestamp);
            }
        } else if (!paused && timestamp - this.lastTime >= steps *
                this.interval) {
            this.lastTime = timestamp;
            // The sum is narrowed to byte and stored in spriteData[4] before clamping: position 2,
            // step -3, minPosition 0 stores -1, then clamps position to 0 and turns step to +3.
            this.position += this.step;
            this.spriteData[4] = this.position;
            this.spriteData[5] = this.crossPosition;
            if (this.position <= this.minPosition) {
                this.step = (byte)(this.step * -1);
                this.position = this.minPosition;
            } else if (this.position >= this.maxPosition) {
                this.step = (byte)(this.step * -1);
                this.position = this.maxPosition;
            }
        }
    }

    public Oscillator(BilliardsCanvas renderer, boolean paused, byte width,
            byte height, short x, short y, short minPosition, short maxPosition,
            byte crossPosition, byte minPosition2, byte maxPosition2,
            byte stopPosition, short period, byte step, short spriteID,
            short spriteFrame, byte spriteSS, byte spriteX) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        this.bounds = new short[4];
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = minPosition;
        this.bounds[3] = maxPosition;
        this.spriteData = new short[7];
        this.spriteData[0] = spriteID;
        this.spriteData[1] = spriteFrame;
        this.spriteData[2] = spriteSS;
        this.spriteData[3] = spriteX;
        this.crossPosition = crossPosition;
        this.minPosition = minPosition2;
        this.maxPosition = maxPosition2;
        this.stopPosition = stopPosition;
        this.period = period;
        this.step = step;
        // interval is 0 until setSpeed, so unless paused, advance moves on every call.
        reset();
        // Set after reset because reset clears paused.
        this.paused = paused;
    }

    public boolean createAnimation(short interval, byte loops, byte frames,
            byte viewWidth, short originX, short originY, byte frameWidth,
            byte frameHeight, byte frameGapX, byte frameGapY) {
        this.animation = new FrameAnimation();
        // Arguments reach init by position: loops becomes the view width, frames the view
        // height, viewWidth the frame count; it loops without limit.
        return this.animation.init(true, interval, true, (byte) 0, loops, frames, viewWidth, false, originX, originY, frameWidth, frameHeight, frameGapX, frameGapY);
    }

    /**
     * A negative step makes the first move head from maxPosition toward minPosition, and a zero
     * lastTime lets that move happen on the first advance.
     */
    public void reset() {
        this.position = this.maxPosition;
        this.lastTime = 0L;
        if (this.step > 0) {
            this.step = (byte)(this.step * -1);
        }
        this.spriteData[4] = this.position;
        this.spriteData[5] = this.crossPosition;
        this.paused = false;
        this.spriteData[6] = 1;
    }

    public void pause() {
        this.paused = true;
        // spriteData[6] drops to 0 only when it stops exactly on stopPosition; elsewhere it stays
        // 1 while the marker stays frozen.
        if (this.position == this.stopPosition) {
            this.spriteData[6] = 0;
        }
    }

    /**
     * interval is period split by fasterCount: period 300 and fasterCount 3 give 100 ms; a
     * fasterCount of 0 throws ArithmeticException.
     */
    public void setSpeed(byte fasterCount) {
        this.interval = (short)(this.period / fasterCount);
    }

    public void render() {
        this.renderer.drawSprite(this.bounds[0], this.bounds[1],
                this.bounds[2], this.bounds[3], this.width, this.height,
                (byte) 1);
        // The animation is drawn over the sprite only while paused on stopPosition, matching when
        // advance steps it.
        if (this.paused && this.position == this.stopPosition) {
            this.animation.draw((byte) 1, this.renderer);
        }
    }
}
