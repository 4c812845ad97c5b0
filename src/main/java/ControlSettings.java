import javax.microedition.lcdui.Graphics;

/**
 * An opponent car: drives along the track and is drawn on its view segment
 */
public final class ControlSettings {

    /**
     * sprite scale index (0..7) of each view segment, far to near
     */
    public static final int[] segmentScales = {0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 4, 4, 5, 6, 7, 7, 7};
    /**
     * driving manner: 0 careful (keeps its lane), 1 rough (blocks the player)
     */
    public static byte controlMode = 0;
    /**
     * difficulty 0..2: the faster the opponents
     */
    public static byte difficulty = 0;
    /**
     * cars created since the last reset, the first ones on the grid are the fastest
     */
    private static int carCount = 0;
    public boolean retired;
    public boolean visible;
    /**
     * distance along the track, 512 a segment, like the player's
     */
    public int trackPosition;
    /**
     * trackPosition less the player's, > 0 ahead of the player
     */
    public int relativePosition;
    /**
     * distance ahead of the nearest view point, > 0 in view
     */
    public int distanceToPlayer;
    /**
     * offset from the middle of the road, 256 the road's edge
     */
    public int lane;
    public int speed;
    /**
     * relativePosition in 1/256 of a segment, for the mini map
     */
    public int distance;
    /**
     * view segment 1..19 the car is drawn on, else out of view
     */
    public int segment = -1;
    private int homeLane;
    private int segmentFraction;
    private final int topSpeed;

    public ControlSettings() {
        // Each car created lowers its own top speed by carCount/2. Integer division truncates
        // toward zero; for example, difficulty 1, carCount 2 and a random 10 give 165 + 20 + 4 =
        // 189.
        topSpeed = 165 + difficulty * 20 + (Assets.nextInt(20) - carCount) / 2;
        carCount++;
    }

    public static void reset() {
        carCount = 0;
    }

    public void setup(int newLane, int position) {
        lane = newLane;
        homeLane = newLane;
        trackPosition = position;
        speed = 0;
    }

    public void update() {
        RaceScreen race = RallyCanvas.race;
        if (RaceScreen.raceState == 1) {
            // Speeds up by 2 below topSpeed and slows by 1 at or above it, so the speed hovers
            // around topSpeed.
            speed += speed < topSpeed ? 2 : -1;
            // Moves speed * 200 / 256 per frame; for example, speed 200 advances 156, under a
            // third of a segment.
            trackPosition += speed * 200 >> 8;

            int target = homeLane;
            // Rough cars block only within 2048 (four segments) ahead of the player, steering
            // toward twice the player's trackOffset.
            if (controlMode == 1 && relativePosition > 0 && relativePosition < 2048) {
                target = race.trackOffset * 2;
            }
            // The ±2 dead band keeps the car from jittering around its target. Steering never
            // carries the car past ±110 from the middle.
            if (lane < target - 2 && lane < 110) {
                lane += 2;
            } else if (lane > target + 2 && lane > -110) {
                lane -= 2;
            }
        }
        relativePosition = trackPosition - race.playerDistance;
        distance = relativePosition >> 1;
        distanceToPlayer = relativePosition - race.row_inc;
        segment = -1;
        // In view for distances 1..9727. For example, 600 gives segment 18 with fraction 256 - (88
        // >> 1) = 212.
        if (distanceToPlayer > 0 && distanceToPlayer < 19 * 512) {
            segment = 19 - distanceToPlayer / 512;
            // The fraction runs from 256 at a segment boundary down to 1 just before the next one.
            segmentFraction = 256 - (distanceToPlayer % 512 >> 1);
        }
    }

    public void draw(Graphics g) {
        RaceScreen race = RallyCanvas.race;
        // A visible car must have segment 1..19, since segment - 1 indexes the scale table.
        if (retired || !visible) {
            return;
        }
        int k = segmentScales[segment - 1];
        int halfWidth = race.crlz + (race.deltaW * segmentFraction >> 8);
        int x = race.crx0 + (race.deltaX * segmentFraction >> 8) + (lane * halfWidth >> 8);
        int y = race.cry0 + (race.deltaY * segmentFraction >> 8);
        // The sprite is offset by a packed size: the bits above 8 for x and the low byte for y.
        g.drawImage(race.objects[7][k], x - (race.spriteSizes[7][k] >> 8), y - (race.spriteSizes[7][k] & 0xFF), 0);
    }
}
