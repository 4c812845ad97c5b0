import javax.microedition.lcdui.Image;

/**
 * The frames of one animation set, read from the open library
 */
public final class Sprite {

    public Image frames;
    public int frameWidth;
    public int frameHeight;
    /**
     * point of a frame that is placed at the gauge's x and y
     */
    public int anchorX;
    public int anchorY;
    /**
     * frame numbers of each state
     */
    public int[][] states;

    /**
     * Reads the frames image from entry index and the animation data from entry index + 1:
     * frame width, height, anchor x and y, state count, then per state its frame count and frame numbers
     */
    public void init(int index, boolean release) {
        try {
            // The whole entry holds one encoded image.
            frames = Image.createImage(Assets.resourceBytes(index), 0, Assets.resourceBytes(index).length);
            java.io.InputStream in = Assets.openStream(index + 1);
            frameWidth = Assets.readUnsignedByte(in);
            frameHeight = Assets.readUnsignedByte(in);
            anchorX = Assets.readUnsignedByte(in);
            anchorY = Assets.readUnsignedByte(in);
            // Every count and frame number is one unsigned byte, so there are at most 255 states
            // and frames per state, numbered 0..255.
            states = new int[Assets.readUnsignedByte(in)][];
            for (int i = 0; i < states.length; i++) {
                states[i] = new int[Assets.readUnsignedByte(in)];
                for (int k = 0; k < states[i].length; k++) {
                    states[i][k] = Assets.readUnsignedByte(in);
                }
            }
            // Released only after both entries are read and the image is built. An exception skips
            // the release, keeping the bytes.
            if (release) {
                Assets.releaseResource(index);
                Assets.releaseResource(index + 1);
            }
        } catch (Exception e) {
            // Fields read before the error keep their values.
            RallyCanvas.log("sprite " + index + ": " + e);
        }
    }
}
