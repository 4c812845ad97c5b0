import javax.microedition.lcdui.Graphics;

/**
 * One running animation of a Sprite: its state, the frame within the state and its place
 */
public final class Gauge {

    public int state;
    /**
     * frame within the state
     */
    public int stage;
    /**
     * set when a non-looping animation reached its last frame
     */
    public boolean done;
    public int x;
    public int y;

    public void place(int newState, int newX, int newY) {
        setState(newState);
        x = newX;
        y = newY;
    }

    public void setState(int newState) {
        state = newState;
        stage = 0;
        done = false;
    }

    /**
     * Steps to the next frame; past the last one a looping animation starts over, another one is done
     */
    public void update(Sprite sprite, boolean loop) {
        if (stage < sprite.states[state].length - 1) {
            stage++;
        } else if (loop) {
            stage = 0;
        } else {
            done = true;
        }
    }

    public void draw(Graphics g, Sprite sprite) {
        int frame = sprite.states[state][stage];
        g.drawRegion(sprite.frames, frame * sprite.frameWidth, 0, sprite.frameWidth, sprite.frameHeight, 0,
                x - sprite.anchorX, y - sprite.anchorY, 0);
    }
}
