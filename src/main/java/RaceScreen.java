/*
 * Runs one race of a pseudo-3D driving game: it loads level art, track geometry and opponents in
 * steps, advances the car physics each frame and draws the road view and HUD. The track is kept as
 * a window of 20 points ahead of the car (ramp, side, leftMargin, zRotation). advanceTrack shifts
 * that window whenever the car passes the nearest point, and updatePhysics projects the points to
 * screen coordinates that render then reads. loadStep must run steps 0 to 4 in order before
 * updatePhysics or render, because later steps use the circuit arrays and images built earlier.
 * The static raceState drives both methods: 0 waits for the lights, 1 is racing, 6 is a pit stop,
 * and 2 to 5 end the race with a result banner. Messages pass through a 20-slot event queue that
 * triggerEvent fills and drawEventBanner drains.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * sinTable, circuitFiles and targetTimes are used here without being declared, so they come from
 * GameData.
 */
public final class RaceScreen implements GameData {

  /**
   * Static vertical offset added, together with incidents, to every projected point's height in
   * updatePhysics; larger values place the road lower on screen.
   */
  public static int trackLength = 600;
  /**
   * power and grip only take effect through updateCarStats, which loadStep runs at step 4 to
   * derive steering and topSpeed from them.
   */
  public int power = 125;
  public int grip = 125;
  /**
   * Accelerarea (0..255). Afecteaza viteza cu care se poate urca o treapta de
   * viteza pana la atingerea vitezei maxime. 0 - imposibil de accelerat, 255
   * - accelerare foarte rapida
   */
  public int acceleration = 125;
  /**
   * Braking removes 10 * brakes >> 8 speed per frame; the default 125 gives 4.
   */
  public int brakes = 125;
  /**
   * Speed cap before the fuel bonus; updateCarStats sets it between 200 and 254, and damage lowers
   * it by one every ten hits.
   */
  public int topSpeed = 255;
  /**
   * Starts at the same full value as fuel. It wears by 6 per racing frame (12 off-road), costs 10
   * steering below 12800 and again below 6394, and event 9 fires once it reaches zero.
   */
  public int tyreLife = 25344;
  /**
   * Heading change per frame at full steer factor, in 1/256 degree, so the default 637 turns about
   * 2.5 degrees per frame.
   */
  public int steering = 255;
  /**
   * Rises by one per frame of barrier contact; thresholds in updatePhysics cut topSpeed and
   * steering, and above 300 the race ends through event 10.
   */
  public int damage = 0;
  public int incidents = 0;
  /**
   * Car's lateral place on the road, scaled so the half-width is 128: 0 is the centre, beyond ±120
   * counts as off-road and beyond ±200 pushes the car back.
   */
  public int trackOffset = 0;
  /**
   * Road direction at the car, in the same 1/256 degree units as heading; steering is held within
   * 6400 units, 25 degrees, either side of it.
   */
  public int crossTrackError = 0;
  /**
   * Unghi de derapare
   */
  public int slide = 0;
  /**
   * roadScroll climbs toward trackLimit with a step that grows by one each frame, and drops to it
   * at once when trackLimit is lower.
   */
  public int roadScroll = 0;
  public int speed = 0;
  /**
   * Sideways push consumed at the start of the next updatePhysics move and then cleared; barrier
   * hits, turning and the off-road limits set it.
   */
  public int hitIntensity = 0;
  public int scrollSpeed = 0;
  /**
   * Car direction in 1/256 degree; heading >> 8 goes to the sine lookups.
   */
  public int heading = 0;
  public int dirX;
  public int dirY;
  public int sideX;
  public int sideY;
  public int trackLimit = 0;
  public int playerSegment;
  public int playerDistance;
  /**
   * Pairs of (upper speed, acceleration multiplier): the gear is the first pair whose speed
   * exceeds the current speed, so speed 120 takes the third pair and multiplier 3.
   */
  public short[] gearLimits = {50, 4, 100, 4, 160, 3, 190, 2, 220, 1, 256, 1};
  /**
   * Pairs of (low, high) speed per gear, used only for gearProgress; the last gear replaces its
   * high end with topSpeed + fuelUsed.
   */
  public short[] gearBounds = {0, 64, 32, 100, 84, 160, 100, 200, 140, 230, 170, 255};
  public short gearIndex = 0;
  /**
   * Position inside the current gear's speed range, out of 256.
   */
  public int gearProgress;
  public Sprite carSprite;
  public Gauge carGauge;
  public Sprite lightsSprite;
  public Gauge lightsGauge;
  public static boolean crashing = false;
  public Sprite smokeSprite;
  public Gauge smokeGauge;
  /**
   * player position on race
   */
  public int playerPlace;
  public int lastPlace;
  public long elapsedTime;
  /**
   * Full tank is 25344; dropping below zero while racing sets raceState 3.
   */
  public static int fuel = 25344;
  public long lastBlinkTime;
  public int opponentCount;
  public static boolean trafficEnabled = true;
  public ControlSettings[] opponents;
  public Sprite lampSprite;
  public Gauge lampGauge;
  public int[] opponentDistances;
  public int[] opponentGaps;
  public static long pitStartTime = 0L;
  public static int pitStopsLeft = 1;
  public static int firstPitLap = 2;
  public static int secondPitLap = 3;
  public static boolean firstStopAllowed = true;
  public static boolean secondStopAllowed = false;
  public static boolean fuelEnabled = true;
  public static boolean damageEnabled = true;
  public static boolean stuckCheck = true;
  /**
   * Shared race phase: 0 before the lights finish, 1 racing, 2 laps done, 3 out of fuel, 4 tyre
   * failure, 5 hull failure, 6 in the pits.
   */
  public static int raceState = 0;
  /**
   * Next circuit index whose height step advanceTrack appends; it wraps at segmentCount separately
   * from act.
   */
  public int segmentCursor;
  /**
   * Per segment, the objectCoordinates shape placed at that segment, or -1 for none.
   */
  public int[] lookAheadTable;
  /**
   * Per segment, the objectsCoords fill entry for that segment, or -1 for none.
   */
  public int[] objLookAhead;
  /**
   * Ring of 20 slots matching the window: fill type and colour per point, type -1 meaning nothing.
   */
  public int[][] objInfo;
  /**
   * Ring of 20 slots, each a copy of one point's shape records after a leading command count, so a
   * shape must fit in the remaining 99 ints.
   */
  public int[][] drawCmds;
  /**
   * Slot the next new far point fills; window index pts maps to slot (pts + drawSlot + 1) % 20.
   */
  public int drawSlot;
  public int segmentCount;
  /**
   * Per segment, curvature in degrees shifted left 8, ORed with a byte that render uses as the
   * road margin ratio.
   */
  public int[] zSlope;
  public long frameCount;
  /**
   * Count of track points generated; act - 20 segments are fully passed, which gives currentLap
   * and playerSegment.
   */
  public int act;
  /**
   * Per segment height step added to the previous point's height.
   */
  public int[] roadGradient;
  /** Per segment: left barrier type, left offset, right barrier type, right offset (one byte each). */
  public int[] barrierTable;
  /**
   * Per shape: command count followed by the packed records that loadTrackObjects reads.
   */
  public int[][] objectCoordinates;
  /**
   * Pairs of (fill type, colour), one pair per fill entry.
   */
  public int[] objectsCoords;
  /**
   * Per segment curve class from -3 to 3 set in loadCircuit; its sign and size choose the warning
   * icon cell, 0 shows none.
   */
  public int[] pos;
  /**
   * Scale factors out of 256 for the seven reduced copies of each sprite; level 7 keeps the
   * original image.
   */
  public static final int[] scaleP = {27, 50, 67, 82, 107, 151, 215};
  public Image[][] objects;
  /**
   * Packed size per sprite level: half width from bit 8 up, height in the low byte.
   */
  public int[][] spriteSizes;
  /**
   * Two stripe variants of 64 one-pixel road rows, widths 48 to 492.
   */
  public Image[][] roadImages;
  /**
   * Half of each road row's width, subtracted to centre the row on the road.
   */
  public short[] row_offset;
  public static int SKYCOLOR = 3494296;
  public static int FOGCOLOR = 5219417;
  public static int GROUNDCOLOR = 1987393;
  public static int GRASSCOLOR = 7250837;
  public static int nearRoadColor = 4144955;
  public static int farRoadColor = 4807767;
  /**
   * Channel splits used for blending; initGamePlay and loadLevelImages recompute them whenever the
   * palette colours change.
   */
  public static int fogR = (FOGCOLOR & 0xff0000) >> 16;
  public static int fogG = (FOGCOLOR & 0xff00) >> 8;
  public static int fogB = FOGCOLOR & 0xff;
  public static int groundR = (GROUNDCOLOR & 0xff0000) >> 16;
  public static int groundG = (GROUNDCOLOR & 0xff00) >> 8;
  public static int groundB = GROUNDCOLOR & 0xff;
  public static int grassR = (GRASSCOLOR & 0xff0000) >> 16;
  public static int grassG = (GRASSCOLOR & 0xff00) >> 8;
  public static int grassB = GRASSCOLOR & 0xff;
  public Image background;
  /**
   * One row per level, indexed by RallyCanvas.currentLevel: columns 0 to 3 are sky, ground, fog
   * and grass colours, column 6 picks the road texture pair and column 7 the background resource.
   */
  public static final int[][] levelPalettes = {
    {9548746, 11178345, 15324326, 11178345, 13611650, 15526606, 0, 2},
    {5869527, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 3},
    {2387385, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 1},
    {8369663, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 0},
    {8369663, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 0},
    {2387385, 11178345, 15324326, 11178345, 13611650, 15526606, 0, 1},
    {8369663, 2832654, 3640355, 9150394, 11178345, 15324326, 0, 0},
    {5869527, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 3},
    {5869527, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 3},
    {2387385, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 1},
    {5869527, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 3},
    {2387385, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 1},
    {9548746, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 2},
    {2387385, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 1},
    {5869527, 11178345, 15324326, 11178345, 13611650, 15526606, 0, 3},
    {8369663, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 0},
    {5869527, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 3}};
  /**
   * Panorama scroll derived from heading; 90 degrees of heading moves one full image width.
   */
  public int backgroundOffset;
  public int backgroundWidth;
  public int backgroundHeight;
  public Image warningIcon;
  /**
   * Player's starting slot; spawnOpponents puts the player last unless raceMode is 3, and an intro
   * run stores its computed place here.
   */
  public int gridPosition;
  public static int lapCount = 4;
  public int currentLap;
  /**
   * Track height under the car, interpolated across the nearest segment and subtracted from every
   * point before projection.
   */
  public int roadHeight;
  public int playerX;
  public int playerY;
  public int forwardY;
  public int forwardX;
  public int cameraHeading;
  /**
   * Distance from the car to the nearest point along the car's direction; 0 to 512 between shifts,
   * it weights all nearest-segment interpolation.
   */
  public int row_inc;
  /**
   * Window of 20 track points, index 0 farthest and 19 nearest: ramp holds x, leftMargin the
   * forward coordinate, side the height and zRotation the heading shifted left 8 with the
   * segment's margin byte.
   */
  public int[] ramp;
  public int[] side;
  public int[] leftMargin;
  public int[] zRotation;
  /**
   * Projected screen x, y and packed half width (bits 8 up) with margin byte per window point,
   * written by updatePhysics and read by render.
   */
  public int[] scrX;
  public int[] scrY;
  public int[] screenWidth;
  public int frameIndex;
  /**
   * Scale out of 256 applied to each circuit curvature byte: 170 turns 30 into 19 degrees.
   */
  public int curveScale;
  public int projX;
  public int projY;
  public int projZ;
  public int[] retiredOpponents;
  /**
   * Ring of 20 pending message events, -1 marking an empty slot; eventTail is the last slot
   * written and eventHead the next to read.
   */
  public int[] events;
  public static int eventTail = -1;
  public static int eventHead = 0;
  public static long lastEventTime = -1L;
  public long messageTime;
  public static int currentMessage = -1;
  public int retiredOpponent;
  /**
   * True while an event message is on screen; it holds back the result banners and the confirm key
   * at race end.
   */
  public boolean bannerShown;
  public long raceStartTime;
  public long raceEndTime;
  /**
   * Fractional speed accumulator in 1/256 units; only its whole part moves into speed.
   */
  public int posInRace;
  /**
   * Next damage multiple at which topSpeed (every 10) or steering (every 20) loses a point;
   * tyreWearStep likewise marks which tyre threshold has been applied.
   */
  public int topSpeedDamageStep;
  public int tyreWearStep;
  public int steeringDamageStep;
  public int skidFrameOffset;
  public int lapSegment;
  public long lapTime;
  public long lapStartTime;
  /**
   * Set on the first frame in lap segment 0 and cleared on any other segment, so each crossing is
   * timed once.
   */
  public boolean lapTimedOut;
  public boolean newRecord;
  public int fuelUsed;
  /**
   * First window index render draws road for; farther points are cut off by the projection test.
   */
  public int clipSegment;
  public boolean initialized;
  /**
   * While set, steering is ignored and the heading locks to the road, with no slide speed loss or
   * turn push.
   */
  public boolean frozen;
  /**
   * Screen x, y and half width of the start (crx0, cry0, crlz) and end (crx1, cry1, crlz1) of the
   * segment being drawn, plus the deltas; set before that segment's opponents are drawn.
   */
  public int crx0;
  public int cry0;
  public int crlz;
  public int crx1;
  public int cry1;
  public int crlz1;
  public int deltaY;
  public int deltaX;
  public int deltaW;

  /**
   * Decodes a resource entry into an image, builds its scaled copies in the slot and releases the
   * entry; any exception leaves the slot untouched.
   */
  private void loadObject(int slot, int entry) {
    try {
      Image i = Image.createImage(Assets.resourceBytes(entry), 0, Assets.resourceBytes(entry).length);
      buildSpriteScales(slot, i);
      Assets.releaseResource(entry);
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Stores the image as level 7 and makes seven nearest-neighbour reductions by scaleP, each mixed
   * toward the grass colour, the smallest the most. The grass channels must be set before the
   * call.
   */
  private void buildSpriteScales(int slot, Image i) {
    try {
      objects[slot][7] = i;
      int horz_size = objects[slot][7].getWidth();
      int vert_size = objects[slot][7].getHeight();

      // Sizes are packed as half width and height; render subtracts both to put the sprite's
      // bottom centre on its spot, so heights must stay below 256.
      spriteSizes[slot][7] = ((horz_size / 2) << 8) | (vert_size);
      int src[] = new int[horz_size * vert_size];
      objects[slot][7].getRGB(src, 0, horz_size, 0, 0, horz_size, vert_size);

      // STREACH preview-image
      for (int l = 0; l < 7; l++) {
        // A 64 by 48 image at level 0 (27/256) becomes 6 by 5; a zero size is raised to 1 so the
        // image can be created.
        int streachX = ((horz_size * scaleP[l]) >> 8);
        int streachY = ((vert_size * scaleP[l]) >> 8);

        if (streachX == 0) {
          streachX = 1;
        }
        if (streachY == 0) {
          streachY = 1;
        }

        spriteSizes[slot][l] = ((streachX / 2) << 8) | (streachY);
        int dst[] = new int[(streachX) * (streachY)];
        // Source step per output pixel in 8.8 fixed point: 64 to 6 pixels gives 2730, about 10.7
        // source pixels.
        int dst_width_inv_pow2 = (horz_size << 8) / (streachX);
        int dst_height_inv_pow2 = (vert_size << 8) / (streachY);
        int src_x = 0, src_y = 0;
        for (int j = 0; j < streachY; j++) {
          for (int k = 0; k < streachX; k++) {
            int color = src[((src_y >> 8) * horz_size) + (src_x >> 8)];
            int r1 = ((color & 0x00FF0000) >> 16);
            int g1 = ((color & 0x0000FF00) >> 8);
            int b1 = color & 0x000000FF;

            // Level 0 gets fade 200 and level 6 gets 9, so the smallest copy is mostly grass
            // colour and the largest keeps most of its own.
            int fade = 200 - (l * 255 / 8);
            if (fade > 255) {
              fade = 255;
            } else if (fade < 0) {
              fade = 0;
            }
            // Keeps the source alpha and mixes each channel as grass * fade + source * (255 -
            // fade), both over 256.
            color = color & 0xFF000000 | ((grassR * fade) >> 8) + ((r1 * (255 - fade)) >> 8) << 16
                    | ((grassG * fade) >> 8) + ((g1 * (255 - fade)) >> 8) << 8
                    | ((grassB * (fade)) >> 8) + ((b1 * (255 - fade)) >> 8);

            dst[j * streachX + k] = color;

            src_x += dst_width_inv_pow2;
          }
          src_y += dst_height_inv_pow2;
          src_x = 0;
        }

        // Alpha is processed, so transparent pixels stay transparent in the copies.
        objects[slot][l] = Image.createRGBImage(dst, streachX, streachY, true);
        if (objects[slot][l] == null) {
          System.out.println("null la" + l);
        }
        System.gc();
      }
      System.gc();
      return;
    } catch (Exception e) {
      System.err.println("!!!! ---- error loading sprite images !\n" + e.toString());
      return;
    }
  }

  /**
   * Builds the opponents array and places the player. With traffic and raceMode other than 0, 22
   * cars fill a two-wide grid around the player's slot; raceMode 0 gets one car at track position
   * -1024; with traffic off the array is empty and the player is centred.
   */
  private void spawnOpponents() {
    if (trafficEnabled) {
      ControlSettings.reset();
      if (RallyCanvas.raceMode != 0) {
        int amount = -100;
        opponentCount = 22;
        opponents = new ControlSettings[opponentCount];
        // Only raceMode 3 keeps gridPosition from elsewhere; other modes start the player in slot
        // 22, place 23.
        if (RallyCanvas.raceMode != 3) {
          gridPosition = opponentCount;
        }
        playerPlace = gridPosition + 1;
        int side = gridPosition >> 1;
        // Even slots sit on the negative-x side, matching the -100 given to even slots below.
        if (gridPosition % 2 == 0) {
          playerX = -340;
        } else {
          playerX = 340;
        }
        int i = 0;
        // Walks all 23 slots; the player's slot is skipped but still flips the sign so sides keep
        // alternating. Two slots share each 1536-unit row: with the player in slot 22 (row 11),
        // slot 0 starts at 16640 and slot 21 at 1280.
        for (int location = 0; location < opponentCount + 1; location++) {
          if (location == gridPosition) {
            amount = -amount;
          } else {
            opponents[i] = new ControlSettings();
            opponents[i].setup(amount, (side - (location >> 1)) * 512 * 3 - 256);
            amount = -amount;
            i++;
          }
        }
        return;
      }
      opponentCount = 1;
      opponents = new ControlSettings[1];
      opponents[0] = new ControlSettings();
      opponents[0].setup(0, -1024);
      return;
    }
    opponentCount = 0;
    opponents = new ControlSettings[0];
    playerX = 0;
  }

  /**
   * Loads the race assets from /game.lib: two fonts, HUD and panel images, the shape and fill
   * tables, four Sprite objects, the warning icon and the sprites for slots 1 and 7, then releases
   * every entry.
   */
  private void initGamePlay() {
    Assets.loadLibrary("/game.lib", false);
    Image halfHeightFont = Assets.sliceImage(Assets.openStream(0), 0, 0);
    Image smallHeightFont = Assets.sliceImage(Assets.openStream(0), 0, 1);
    Assets.releaseResource(0);

    RallyCanvas.fontDigits = new BitmapFont();
    RallyCanvas.fontDigits.load(null, null, Assets.openStream(1), halfHeightFont);
    RallyCanvas.fontSmall = new BitmapFont();
    RallyCanvas.fontSmall.load(null, null, Assets.openStream(1), smallHeightFont);
    Assets.releaseResource(1);

    try {
      RallyCanvas.instance.hudImage = Image.createImage(Assets.resourceBytes(2), 0, Assets.resourceBytes(2).length);
      RallyCanvas.instance.panelImage = Image.createImage(Assets.resourceBytes(3), 0, Assets.resourceBytes(3).length);
      Assets.releaseResource(2);
      Assets.releaseResource(3);
    } catch (Exception error) {
      error.printStackTrace();
    }

    loadTrackObjects(4, 5);
    lightsSprite = new Sprite();
    lightsSprite.init(6, true);
    lightsGauge.place(0, 88, 53);
    smokeSprite = new Sprite();
    smokeSprite.init(8, true);
    smokeGauge.place(6, 88, 183);
    carSprite = new Sprite();
    carSprite.init(12, true);
    carGauge.place(2, 88, 183);
    lampSprite = new Sprite();
    lampSprite.init(14, true);
    lampGauge.place(0, 0, 0);

    try {
      warningIcon = Image.createImage(Assets.resourceBytes(16), 0, Assets.resourceBytes(16).length);
      Assets.releaseResource(16);
    } catch (Exception error) {
    }

    objects = new Image[8][8];
    spriteSizes = new int[8][8];

    // Has to come before loadObject, because buildSpriteScales blends toward these channels.
    GRASSCOLOR = levelPalettes[RallyCanvas.currentLevel][3];
    grassR = (GRASSCOLOR & 0x00FF0000) >> 16;
    grassG = (GRASSCOLOR & 0x0000FF00) >> 8;
    grassB = GRASSCOLOR & 0x000000FF;
    // Entries 17 and 18 become sprite slots 1 and 7; image commands in the shape tables name these
    // slots.
    loadObject(1, 17);
    loadObject(7, 18);
    RallyCanvas.instance.debugText = "loadGame";
    Assets.releaseAll();
  }

  /**
   * Loads the level background from /levels.lib, adopts the level palette and builds the road
   * rows. Each of the two variants samples a texture strip at 64 widths from 48 to 492 and tints
   * the narrow and wide ends toward farRoadColor and nearRoadColor, the solid colours render uses
   * outside that range.
   */
  private void loadLevelImages() {
    Assets.loadLibrary("/levels.lib", false);

    try {
      background = Image.createImage(Assets.resourceBytes(levelPalettes[RallyCanvas.currentLevel][7]), 0, Assets.resourceBytes(levelPalettes[RallyCanvas.currentLevel][7]).length);
      Assets.releaseResource(levelPalettes[RallyCanvas.currentLevel][7]);

      backgroundWidth = background.getWidth();
      backgroundHeight = background.getHeight();
      SKYCOLOR = levelPalettes[RallyCanvas.currentLevel][0];
      GROUNDCOLOR = levelPalettes[RallyCanvas.currentLevel][1];
      FOGCOLOR = levelPalettes[RallyCanvas.currentLevel][2];
      GRASSCOLOR = levelPalettes[RallyCanvas.currentLevel][3];
      fogR = (FOGCOLOR & 0x00FF0000) >> 16;
      fogG = (FOGCOLOR & 0x0000FF00) >> 8;
      fogB = FOGCOLOR & 0x000000FF;
      groundR = (GROUNDCOLOR & 0x00FF0000) >> 16;
      groundG = (GROUNDCOLOR & 0x0000FF00) >> 8;
      groundB = GROUNDCOLOR & 0x000000FF;
      grassR = (GRASSCOLOR & 0x00FF0000) >> 16;
      grassG = (GRASSCOLOR & 0x0000FF00) >> 8;
      grassB = GRASSCOLOR & 0x000000FF;
    } catch (Exception error) {
      System.err.println("eroare la incarcarea fundalului!\n" + error.toString());
    }

    row_offset = new short[64];
    roadImages = new Image[2][64];

    try {
      for (int variant = 0; variant < 2; variant++) {
        Image roadStrip = Image.createImage(Assets.resourceBytes(4 + (levelPalettes[RallyCanvas.currentLevel][6] * 2 + variant)), 0, Assets.resourceBytes(4 + (levelPalettes[RallyCanvas.currentLevel][6] * 2 + variant)).length);
        Assets.releaseResource(4 + (levelPalettes[RallyCanvas.currentLevel][6] * 2 + variant));
        int srcW = roadStrip.getWidth();
        int srcH = roadStrip.getHeight();
        int[] src = new int[srcW];

        for (int i = 0; i < 64; i++) {
          int strip = 64 - i - 1;
          // Reads texture row strip * 1.25, wrapped by the strip height: strip 63 reads row 78.
          int y = strip + ((strip * 64) >> 8);
          roadStrip.getRGB(src, 0, srcW, 0, y % srcH, srcW, 1);

          int tintColor = 0x00ffffff;
          int tintStrength = 0;

          // Strip below 16 (the widest rows) is tinted toward nearRoadColor, fully at strip 0;
          // strip above 48 (the narrowest) toward farRoadColor, 240/256 at strip 63.
          if (strip < 16) {
            tintColor = nearRoadColor;
            tintStrength = ((16 - strip) << 8) / 16;
          } else if (strip > 48) {
            tintColor = farRoadColor;
            tintStrength = ((strip - 48) << 8) / 16;
          }

          // Row i is 48 + 1808 * i / 256 wide: row 0 is 48 and row 63 is 492; render inverts this
          // to pick a row for a road width.
          row_offset[i] = (short) ((48 + ((1808 * i) >> 8)) / 2);
          roadImages[variant][i] = scaleRoadLine(src, srcW, 48 + ((1808 * i) >> 8), tintColor, tintStrength);
        }
      }
      return;
    } catch (Exception error) {
      RallyCanvas.log("error on initRoadImages \n" + error.toString());
      return;
    }
  }

  /**
   * Resamples one pixel row to targetWidth by averaging every source pixel from the previous
   * sample position to the current one, mixes in tintColor by tintStrength out of 256 and returns
   * an opaque image, or null if creation fails.
   */
  private static Image scaleRoadLine(int[] sourcePixels, int sourceWidth, int targetWidth, int tintColor, int tintStrength) {
    int pixel = 0;
    // 128 source pixels to 48 gives a step of 682, so the first output averages source pixels 0 to
    // 2.
    int scale = (sourceWidth << 8) / targetWidth;
    int[] outputPixels = new int[targetWidth];
    int previousPixel = 0;

    for (int i = 0; i < targetWidth; i++) {
      pixel += scale;
      // Clamping at the last pixel keeps every read inside the row.
      if ((pixel >> 8) >= sourceWidth - 1) {
        pixel = (sourceWidth - 1) << 8;
      }

      int blue = 0;
      int green = 0;
      int red = 0;

      for (int j = 0; j <= (pixel >> 8) - (previousPixel >> 8); j++) {
        red += (sourcePixels[(previousPixel >> 8) + j] & 0x00FF0000) >> 16;
        green += (sourcePixels[(previousPixel >> 8) + j] & 0x0000FF00) >> 8;
        blue += sourcePixels[(previousPixel >> 8) + j] & 0x000000FF;
      }

      int count = (pixel >> 8) - (previousPixel >> 8) + 1;
      outputPixels[i] = 0xFF000000
              | ((red / count * (255 - tintStrength) >> 8) + (((tintColor & 0x00FF0000) >> 16) * tintStrength >> 8)) << 16
              | ((green / count * (255 - tintStrength) >> 8) + (((tintColor & 0x0000FF00) >> 8) * tintStrength >> 8)) << 8
              | ((blue / count * (255 - tintStrength) >> 8) + ((tintColor & 0x000000FF) * tintStrength >> 8));

      previousPixel = pixel;
    }

    Image result = null;
    try {
      result = Image.createRGBImage(outputPixels, targetWidth, 1, false);
    } catch (Exception error) {
      RallyCanvas.log("could not scale image(createRGBImage failed):\n" + error.toString());
    }
    return result;
  }

  /**
   * Moves the window forward once the car passes the nearest point, then refreshes the
   * interpolated heights. On a pass the arrays shift one place toward the car, a new far point is
   * built 512 units along the accumulated heading, the lap is recounted and that segment's scenery
   * is copied into slot drawSlot.
   */
  private void advanceTrack() {
    frameCount += 1L;

    // Dot product of the car-to-nearest-point vector with the forward direction; it turns negative
    // once the car is past point 19.
    int lateral = ramp[19] - playerX;
    int depth = leftMargin[19] - playerY;
    row_inc = (lateral * forwardX >> 8) + (depth * forwardY >> 8);

    if (row_inc < 0) {
      // New heading is the far point's heading plus this segment's curvature; masking then
      // shifting keeps the heading's sign.
      int zi = ((zRotation[0] & 0xFFFFFF00) >> 8) + (zSlope[act % segmentCount] >> 8);

      System.arraycopy(ramp, 0, ramp, 1, 19);
      System.arraycopy(side, 0, side, 1, 19);
      System.arraycopy(leftMargin, 0, leftMargin, 1, 19);
      System.arraycopy(zRotation, 0, zRotation, 1, 19);

      // Each new point lies 512 units from the previous one in direction zi degrees.
      ramp[0] = ramp[1] + (sinDegrees(zi) * 512 >> 8);
      leftMargin[0] = leftMargin[1] + (cosDegrees(zi) * 512 >> 8);
      side[0] = side[1] + roadGradient[segmentCursor++];
      // Keeps the segment's margin byte beside the heading so projection can pass it to render.
      zRotation[0] = (zi << 8) | zSlope[act % segmentCount] & 0x000000FF;

      if (segmentCursor == segmentCount) {
        segmentCursor = 0;
      }

      act++;
      // The 20 preset points are not progress, so laps count from act - 20.
      currentLap = (act - 20) / segmentCount;

      // Completing lapCount ends the race in every mode but 0; returning here skips the scenery
      // copy for this shift.
      if (currentLap >= lapCount && RallyCanvas.raceMode != 0) {
        raceState = 2;
        return;
      }

      // frameIndex advances with act, so it names the circuit segment of the new far point.
      int sc = frameIndex % segmentCount;
      if (objLookAhead[sc] >= 0) {
        int obj = objLookAhead[sc];
        objInfo[drawSlot][0] = objectsCoords[obj * 2];
        objInfo[drawSlot][1] = objectsCoords[obj * 2 + 1];
      } else {
        objInfo[drawSlot][0] = -1;
      }

      sc = frameIndex % segmentCount;
      if (lookAheadTable[sc] >= 0) {
        int objId = lookAheadTable[sc];
        int draw = 0;
        // Copies whole records (type, colour, coordinates) at the same offset in both arrays;
        // records take 11, 7, 8 or 5 ints for types 0 to 3.
        drawCmds[drawSlot][draw++] = objectCoordinates[objId][0];
        int cmds = 1;

        // command sizes: 0 triangle, 1 rectangle, 2 line, 3 image
        for (int j = 0; j < objectCoordinates[objId][0]; j++) {
          if (objectCoordinates[objId][cmds] == 1) {
            System.arraycopy(objectCoordinates[objId], draw, drawCmds[drawSlot], draw, 7);
            draw += 7;
            cmds += 7;
          } else if (objectCoordinates[objId][cmds] == 0) {
            System.arraycopy(objectCoordinates[objId], draw, drawCmds[drawSlot], draw, 11);
            draw += 11;
            cmds += 11;
          } else if (objectCoordinates[objId][cmds] == 2) {
            System.arraycopy(objectCoordinates[objId], draw, drawCmds[drawSlot], draw, 8);
            draw += 8;
            cmds += 8;
          } else if (objectCoordinates[objId][cmds] == 3) {
            System.arraycopy(objectCoordinates[objId], draw, drawCmds[drawSlot], draw, 5);
            draw += 5;
            cmds += 5;
          }
        }
      } else {
        drawCmds[drawSlot][0] = 0;
      }

      // The slot moves backward because new far points always land at window index 0.
      drawSlot--;
      if (drawSlot < 0) {
        drawSlot = 19;
      }

      frameIndex++;
      // Measures the distance from the new nearest point.
      row_inc += 512;
    }

    // Both heights are interpolated across a segment by row_inc / 512.
    roadHeight = side[18] + (side[19] - side[18]) * row_inc / 512;
    trackLimit = side[17] + (side[18] - side[17]) * row_inc / 512;
    scrollSpeed++;
    roadScroll += scrollSpeed;

    if (roadScroll > trackLimit) {
      roadScroll = trackLimit;
      scrollSpeed = 0;
    }
  }

  private static int abs(int b) {
    if (b > 0) {
      return b;
    }
    return -b;
  }

  /**
   * Cosine of whole degrees as sin(b + 90), negated for negative sums: b = -100 reads
   * -sinTable[10].
   */
  private int cosDegrees(int b) {
    int j = abs(b + 90) % 360;

    if (b + 90 < 0) {
      return -sinTable[j];
    }
    return sinTable[j];
  }

  /**
   * Sine of whole degrees: the absolute value is reduced modulo 360 and the result negated for
   * negative input, so sinTable covers 0 to 359.
   */
  private int sinDegrees(int b) {
    int j = abs(b) % 360;

    if (b < 0) {
      return -sinTable[j];
    }
    return sinTable[j];
  }

  /**
   * Reads scenery shapes into objectCoordinates and ground fills into objectsCoords. Shapes: a
   * count byte, then per shape its int length, a command count and per command a type byte, a
   * four-byte value and 9, 5, 6 or 3 coordinates for types 0 to 3. Fills: a count byte, then a
   * type byte and a four-byte colour each. A missing stream leaves the table unset.
   */
  private void loadTrackObjects(int shapesEntry, int fillsEntry) {
    InputStream oi;
    try {
      oi = Assets.openStream(shapesEntry);
      Assets.releaseResource(shapesEntry);
      if (oi == null) {
        System.err.println("obj file: " + shapesEntry);
        throw new Exception("File Does Not Exist");
      }
    } catch (Exception e) {
      System.err.println("CBack::loadObjects\n" + e.toString());
      return;
    }

    short nrObjs = Assets.readUnsignedByte(oi);
    objectCoordinates = new int[nrObjs][];
    for (int i = 0; i < nrObjs; i++) {
      // The array length comes from the file, so it must cover the count and every record.
      short nrPoints = Assets.readUnsignedByte(oi);
      objectCoordinates[i] = new int[nrPoints];

      int drawIndex = 0;
      objectCoordinates[i][drawIndex++] = Assets.readUnsignedByte(oi);

      for (int j = 0; j < objectCoordinates[i][0]; j++) {
        short info = Assets.readUnsignedByte(oi);
        objectCoordinates[i][drawIndex++] = info;
        short low = Assets.readUnsignedByte(oi);
        short red = Assets.readUnsignedByte(oi);
        short green = Assets.readUnsignedByte(oi);
        short blue = Assets.readUnsignedByte(oi);
        // The four bytes form a little-endian int; render reads it as an RGB colour, or for type 3
        // as the sprite slot.
        objectCoordinates[i][drawIndex++] = (blue << 24) | (green << 16) | (red << 8) | low;

        switch (info) {
          case 0:
            for (int k = 0; k < 9; k++) {
              // Unsigned low byte and signed high byte give a little-endian value from -32768 to
              // 32767.
              objectCoordinates[i][drawIndex++] = Assets.readUnsignedByte(oi) | Assets.readByte(oi) << 8;
            }
            break;
          case 1:
            for (int k = 0; k < 5; k++) {
              objectCoordinates[i][drawIndex++] = Assets.readUnsignedByte(oi) | Assets.readByte(oi) << 8;
            }
            break;
          case 2:
            for (int k = 0; k < 6; k++) {
              objectCoordinates[i][drawIndex++] = Assets.readUnsignedByte(oi) | Assets.readByte(oi) << 8;
            }
            break;
          case 3:
            for (int k = 0; k < 3; k++) {
              objectCoordinates[i][drawIndex++] = Assets.readUnsignedByte(oi) | Assets.readByte(oi) << 8;
            }
            break;
          default:
            break;
        }
      }
    }
    try {
      oi.close();
    } catch (Exception e) {
      RallyCanvas.log("could not close objects InputStream");
    }
    try {
      oi = Assets.openStream(fillsEntry);
      Assets.releaseResource(fillsEntry);
      if (oi == null) {
        System.err.println("obj file: " + fillsEntry);
        throw new Exception("File Does Not Exist");
      }
    } catch (Exception e) {
      System.err.println("CBack::loadObjects\n" + e.toString());
      return;
    }

    short nrGameObjs = Assets.readUnsignedByte(oi);
    objectsCoords = new int[nrGameObjs * 2];
    int drawIndex = 0;
    for (int i = 0; i < nrGameObjs; i++) {
      objectsCoords[drawIndex++] = Assets.readUnsignedByte(oi);
      short low = Assets.readUnsignedByte(oi);
      short red = Assets.readUnsignedByte(oi);
      short green = Assets.readUnsignedByte(oi);
      short blue = Assets.readUnsignedByte(oi);
      objectsCoords[drawIndex++] = ((blue << 24) | (green << 16) | (red << 8) | low);
    }

    try {
      oi.close();
      return;
    } catch (Exception e) {
      RallyCanvas.log("could not close objects InputStream");
      return;
    }
  }

  /**
   * Reads the level circuit from the given stream, or the named resource when the stream is null,
   * sizing every per-segment table by the leading count. Each segment has nine fields; afterwards
   * runs of curved segments are rated for the warning icon.
   */
  private void loadCircuit(String circuitType, InputStream ci1) {
    InputStream ci;
    try {
      if (ci1 != null) {
        ci = ci1;
      } else {
        ci = getClass().getResourceAsStream(circuitType);
      }
      if (ci == null) {
        System.err.println("circuit: " + circuitType);
        throw new Exception("File Does Not Exist");
      }
    } catch (Exception e) {
      System.err.println("CBack::loadCircuit\n" + e.toString());
      return;
    }

    // Empties the message queue slots so nextEvent finds nothing.
    for (int i = 0; i < events.length; i++) {
      events[i] = -1;
    }
    segmentCount = Assets.readSignedShort(ci);
    zSlope = new int[segmentCount];
    roadGradient = new int[segmentCount];
    barrierTable = new int[segmentCount];
    lookAheadTable = new int[segmentCount];
    objLookAhead = new int[segmentCount];
    pos = new int[segmentCount];

    System.out.println("!@!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!=="
            + segmentCount);

    for (int i = 0; i < segmentCount; i++) {
      byte z = Assets.readByte(ci);
      // Curvature is scaled by curveScale / 256 before it is packed with the margin byte.
      int zi = z * curveScale >> 8;
      short summit = Assets.readSignedShort(ci);
      short zRot = Assets.readUnsignedByte(ci);
      zSlope[i] = zi << 8 | zRot;
      roadGradient[i] = summit;
      // 255 in either index byte means no scenery for that segment.
      lookAheadTable[i] = Assets.readUnsignedByte(ci);
      if (lookAheadTable[i] == 255) {
        lookAheadTable[i] = -1;
      }

      objLookAhead[i] = Assets.readUnsignedByte(ci);
      if (objLookAhead[i] == 255) {
        objLookAhead[i] = -1;
      }
      int leftType = Assets.readUnsignedByte(ci);
      int leftOffset = Assets.readUnsignedByte(ci);
      int rightType = Assets.readUnsignedByte(ci);
      int rightOffset = Assets.readUnsignedByte(ci);
      barrierTable[i] = leftType << 24 | leftOffset << 16 | rightType << 8 | rightOffset;
    }

    // Segment 0 always gets fill entry 0.
    objLookAhead[0] = 0;

    // classify curve sharpness for the warning icon
    int unghi = 0;
    int s1 = 0;
    int s2 = 0;
    for (int i = 0; i < pos.length; i++) {
      if (zSlope[i] == 0 && unghi == 0) {
        pos[i] = 0;
        unghi = 0;
        s2 = 0;
      } else if (unghi == 0) {
        unghi = Assets.typeOf(zSlope[i]);
        s2 = zSlope[i];
        s1 = i;
      } else if (unghi == Assets.typeOf(zSlope[i])) {
        s2 += zSlope[i];
      } else {
        // Closing a run: _ciur is the run's summed zSlope times 3 / 512 and ciur the mean per
        // segment. Four segments of 19 << 8 sum to 19456, giving _ciur 114 and ciur 28, so all
        // four get 2. Totals of exactly ±20, ±70 or ±120, or between -20 and 20, keep 0, and a run
        // still open at the last segment is not rated.
        int _ciur = s2 * 3 >> 9;
        int ciur = _ciur / (i - s1);
        for (int k = s1; k < i; k++) {
          if (_ciur > 20 && _ciur < 70) {
            if (ciur > 10) {
              pos[k] = 2;
            } else {
              pos[k] = 1;
            }
          }

          if (_ciur > 70 && _ciur < 120) {
            if (ciur < 7) {
              pos[k] = 1;
            } else {
              pos[k] = 2;
            }
          }

          if (_ciur > 120) {
            if (ciur > 10) {
              pos[k] = 3;
            } else if (ciur > 5) {
              pos[k] = 2;
            } else {
              pos[k] = 1;
            }
          }

          if (_ciur < -20 && _ciur > -70) {
            if (ciur < -10) {
              pos[k] = -2;
            } else {
              pos[k] = -1;
            }
          }

          if (_ciur < -70 && _ciur > -120) {
            if (ciur > -7) {
              pos[k] = -1;
            } else {
              pos[k] = -2;
            }
          }

          if (_ciur < -120) {
            if (ciur < -8) {
              pos[k] = -3;
            } else if (ciur < -5) {
              pos[k] = -2;
            } else {
              pos[k] = -1;
            }
          }
        }

        // A different nonzero class starts a new run here; a zero class resets.
        if ((unghi = Assets.typeOf(zSlope[i])) != 0) {
          unghi = Assets.typeOf(zSlope[i]);
          s2 = zSlope[i];
          s1 = i;
        } else {
          pos[i] = 0;
          unghi = 0;
          s2 = 0;
        }
      }
    }
    try {
      ci.close();
      return;
    } catch (Exception e) {
      RallyCanvas.log("could not close circuit InputStream");
      return;
    }
  }

  /**
   * Sets defaults and allocates the fixed buffers: the 20-point window and ring slots (100 ints
   * per shape slot), 20 event slots and 22 opponent entries; level data stays null until loadStep
   * runs.
   */
  public RaceScreen() {
    int[] facingRight = {125, 145, 180, 205, 230, 255};
    carSprite = null;
    carGauge = new Gauge();
    lightsSprite = null;
    lightsGauge = new Gauge();
    smokeSprite = null;
    smokeGauge = new Gauge();
    playerPlace = 0;
    lastPlace = -1;
    elapsedTime = 0L;
    lastBlinkTime = 0L;
    opponentCount = 22;
    lampGauge = new Gauge();
    opponentDistances = new int[opponentCount];
    opponentGaps = new int[opponentCount];
    segmentCursor = 0;
    lookAheadTable = null;
    objLookAhead = null;
    objInfo = new int[20][2];
    drawCmds = new int[20][100];
    segmentCount = 0;
    zSlope = null;
    frameCount = 0L;
    act = 0;
    roadGradient = null;
    barrierTable = null;
    objectCoordinates = null;
    objectsCoords = null;
    pos = null;
    objects = null;
    spriteSizes = null;
    roadImages = null;
    row_offset = null;
    background = null;
    backgroundOffset = 0;
    backgroundWidth = 0;
    backgroundHeight = 0;
    gridPosition = 0;
    currentLap = 0;
    roadHeight = 0;
    playerX = 0;
    playerY = 0;
    forwardY = 0;
    forwardX = 0;
    cameraHeading = 0;
    row_inc = 0;
    ramp = new int[20];
    side = new int[20];
    leftMargin = new int[20];
    zRotation = new int[20];
    scrX = new int[20];
    scrY = new int[20];
    screenWidth = new int[20];
    frameIndex = 0;
    curveScale = 170;
    events = new int[20];
    bannerShown = false;
    posInRace = 0;
    topSpeedDamageStep = 1;
    tyreWearStep = 1;
    steeringDamageStep = 1;
    skidFrameOffset = 0;
    lapSegment = 0;
    lapTimedOut = false;
    newRecord = false;
    fuelUsed = 0;
    clipSegment = 0;
    initialized = false;
    frozen = false;
    frameIndex = 0;
  }

  /**
   * Steering comes from power and inverted grip, topSpeed from inverted power and acceleration.
   * Defaults of 125 give 256 + 127 * 768 / 256 = 637 and 200 + 130 * 55 / 256 = 227; the ranges
   * are 256 to 1021 and 200 to 254.
   */
  public final void updateCarStats() {
    steering = 256 + ((((power + (255 - grip)) / 2) * 768) >> 8);

    topSpeed = 200 + (((((255 - power + (255 - acceleration)) / 2) * 55)) >> 8);

    System.out.println("car physics: steering=" + steering + ", top speed=" + topSpeed + ", acceleration" + acceleration + ", brakes" + brakes);
  }

  /**
   * Clears race state and lays the window as a flat straight: point 19 at the car and each farther
   * point 512 units on, up to 9728 at point 0. drawSlot 19 maps window index pts to slot pts.
   */
  private void resetRace() {
    raceState = 0;
    act = 0;
    gearIndex = 0;
    backgroundOffset = 0;
    backgroundWidth = 0;
    backgroundHeight = 0;
    row_inc = 0;
    frameIndex = 0;
    incidents = 0;
    segmentCursor = 0;
    drawSlot = 0;
    trackOffset = 0;
    roadHeight = 0;
    playerX = 0;
    cameraHeading = 0;
    playerY = 0;
    forwardX = 0;
    forwardY = 0;
    heading = 0;
    crossTrackError = 0;
    trackLimit = 0;
    slide = 0;
    hitIntensity = 0;
    scrollSpeed = 0;
    roadScroll = 0;
    dirX = 0;
    dirY = 0;
    sideX = 0;
    sideY = 0;
    speed = 0;
    frameCount = 0L;
    elapsedTime = 0L;
    fuel = 25344;
    tyreLife = 25344;
    damage = 0;
    bannerShown = false;
    fuelUsed = 0;
    lapTimedOut = false;
    newRecord = false;
    lapTime = 0L;
    initialized = false;
    clearEvents();

    for (int i = 0; i < 20; i++) {
      ramp[i] = 0;
      side[i] = 0;
      leftMargin[i] = (20 - i - 1) * 512;
      zRotation[i] = 0;
      drawCmds[i][0] = 0;
      objInfo[i][0] = -1;
    }
    drawSlot = 19;
  }

  /**
   * Drops the race images, fonts and sprites so they can be collected; the track tables and
   * opponents remain.
   */
  public final void freeGame() {
    try {
      RallyCanvas.fontDigits = null;
      RallyCanvas.fontSmall = null;
      RallyCanvas.instance.hudImage = null;
      RallyCanvas.instance.panelImage = null;

      lightsSprite = null;
      smokeSprite = null;
      carSprite = null;
      lampSprite = null;
      warningIcon = null;

      objects = null;
      spriteSizes = null;
      background = null;
      roadImages = null;
      System.gc();
      RallyCanvas.instance.debugText = "freeGame";
      return;
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Runs one loading stage per call and returns true, after releasing the library, once step
   * passes 4. Step 3 needs the circuit from step 2, since updatePhysics divides by segmentCount,
   * and the background from step 1.
   */
  public final boolean loadStep(int step) {
    System.out.println("");
    switch (step) {
      case 0:
        resetRace();
        break;
      case 1:
        initGamePlay();
        lightsGauge.place(0, 88, 53);
        loadLevelImages();
        break;
      case 2:
        // The level's circuit stream is used first; the circuitFiles name only when the stream is
        // null.
        loadCircuit(circuitFiles[RallyCanvas.currentLevel], Assets.openStream(8 + RallyCanvas.currentLevel));
        Assets.releaseResource(8 + RallyCanvas.currentLevel);
        break;
      case 3:
        frozen = false;
        spawnOpponents();
        // Runs 40 physics frames at speed 256 while raceState is still 0, so steering, fuel and
        // tyres stay untouched as the window moves onto points built from the circuit; speed is
        // then zeroed for the start.
        speed = 256;
        backgroundWidth = background.getWidth();
        backgroundHeight = background.getHeight();
        for (int i = 0; i < 40; i++) {
          updatePhysics();
        }
        speed = 0;
        backgroundWidth = background.getWidth();
        backgroundHeight = background.getHeight();
        break;
      case 4:
        updateCarStats();
        break;
      default:
        Assets.releaseAll();
        return true;
    }
    System.gc();
    return false;
  }

  /**
   * Applies an event's effect and queues it for display: 3 retires one random opponent, 8 retires
   * a few, 9 and 10 end the race with tyre or hull failure, other codes only queue a message, and
   * 0 does nothing.
   */
  private void triggerEvent(int event) {
    if (event == 0) {
      return;
    }
    switch (event) {
      case 3: {
        int index = 3;
        // Returns without queuing when no opponent from index 3 up is running and off segments 0
        // to 20; the random loop below depends on this to find one.
        while (index < 22 && (opponents[index].retired || opponents[index].segment >= 0 && opponents[index].segment <= 20)) {
          index++;
        }
        if (index == 22) {
          return;
        }
        // Indexes 0 to 2 never retire; random picks repeat until one qualifies.
        while ((index = Assets.nextInt(22)) <= 2 || opponents[index].retired
                || opponents[index].segment >= 0 && opponents[index].segment <= 20) {
        }
        opponents[index].retired = true;
        retiredOpponent = index;
        break;
      }
      case 8: {
        // Takes the first eligible opponents from index 3 up and trims retiredOpponents to those
        // found, so the banner lists only real names.
        int count = 1 + Assets.nextInt(3);
        retiredOpponents = new int[count];
        int found = 0;
        for (int i = 3; i < opponents.length && count > 0; i++) {
          if (!opponents[i].retired && (opponents[i].segment < 0 || opponents[i].segment > 20)) {
            opponents[i].retired = true;
            retiredOpponents[found] = i;
            found++;
            count--;
          }
        }
        if (found == 0) {
          return;
        }
        if (found < retiredOpponents.length) {
          int[] named = new int[found];
          System.arraycopy(retiredOpponents, 0, named, 0, found);
          retiredOpponents = named;
        }
        break;
      }
      case 9:
        raceState = 4;
        break;
      case 10:
        raceState = 5;
        break;
      default:
        break;
    }
    // An event equal to the last queued one is dropped unless it is 3, though its effect above has
    // already happened. Once that slot is read it holds -1, so the same event can queue again.
    if (eventTail >= 0 && event == events[eventTail] && event != 3) {
      return;
    }
    // Writes after the tail in the 20-slot ring; the timestamp spaces out random events.
    eventTail++;
    if (eventTail == 20) {
      eventTail = 0;
    }
    events[eventTail] = event;
    lastEventTime = RallyCanvas.frameTime;
  }

  /**
   * Pops the event at eventHead and clears its slot, or returns -1 if the slot is empty.
   */
  private int nextEvent() {
    int event;
    if ((event = events[eventHead]) == -1) {
      return -1;
    }
    events[eventHead] = -1;
    eventHead++;
    eventHead %= 20;
    return event;
  }

  /**
   * Resets queue indexes and the shown message; loadCircuit clears the slots themselves.
   */
  private void clearEvents() {
    eventTail = -1;
    eventHead = 0;
    lastEventTime = -1L;
    messageTime = -1L;
    currentMessage = -1;
  }

  /**
   * Once 15 seconds have passed since the last queued event, each racing frame with traffic,
   * outside raceMode 0, rolls nextInt(10000): below 2 retires several opponents, 2 to 9 retires
   * one.
   */
  private void randomEvents() {
    if (raceState == 1 && RallyCanvas.frameTime - lastEventTime > 15000L) {
      int roll = Assets.nextInt(10000);
      int event = 0;
      if (RallyCanvas.raceMode != 0 && trafficEnabled) {
        if (roll < 2) {
          event = 8;
        } else if (roll < 10) {
          event = 3;
        }
      }
      triggerEvent(event);
    }
  }

  /**
   * Shows the current message for 2.5 seconds, then takes the next from the queue, which appears
   * from the following frame. Text is strings[142 + event]; opponent names are strings[163 +
   * index].
   */
  private void drawEventBanner(Graphics g) {
    if (currentMessage != -1 && RallyCanvas.frameTime - messageTime <= 2500L) {
      switch (currentMessage) {
        case 3:
          drawBanner(g, RallyCanvas.strings[163 + retiredOpponent] + RallyCanvas.strings[142 + currentMessage]);
          break;
        case 8: {
          String text = RallyCanvas.strings[142 + currentMessage] + ". ";
          for (int i = 0; i < retiredOpponents.length - 1; i++) {
            text = text + RallyCanvas.strings[163 + retiredOpponents[i]] + ", ";
          }
          // Every name but the last is followed by a comma; the last is followed by RETIRED.
          drawBanner(g, text + RallyCanvas.strings[163 + retiredOpponents[retiredOpponents.length - 1]] + " RETIRED");
          break;
        }
        case 11:
          if (newRecord) {
            drawBanner(g, "LAP TIME: " + RallyCanvas.formatTime(lapTime) + "|New lap record!");
            break;
          }
          drawBanner(g, "LAP TIME: " + RallyCanvas.formatTime(lapTime));
          break;
        default:
          drawBanner(g, RallyCanvas.strings[142 + currentMessage]);
          break;
      }
      bannerShown = true;
      return;
    }
    messageTime = RallyCanvas.frameTime;
    currentMessage = nextEvent();
    bannerShown = false;
  }

  /**
   * Draws a black box with a white rounded border at the top of the road view and writes wrapped
   * text in it, breaking at 160 pixels with '|' as the line mark the callers' strings use. One
   * line is centred vertically; more lines start at y 60.
   */
  private static void drawBanner(Graphics g, String text) {
    g.setColor(0);
    g.fillRect(5, 53, 165, 33);
    g.setColor(16777215);
    g.drawRoundRect(5, 53, 165, 33, 5, 5);
    String[] lines;
    if ((lines = RallyCanvas.fontText.wrapText(text, 160, " .!", '|')).length == 1) {
      RallyCanvas.fontText.drawLines(g, lines, 10, 53 + (33 - RallyCanvas.fontText.lineHeight) / 2, RallyCanvas.fontText.lineHeight + 3, 0);
      return;
    }
    RallyCanvas.fontText.drawLines(g, lines, 10, 60, RallyCanvas.fontText.lineHeight + 3, 0);
  }

  /**
   * Advances one frame. Outside states 2 to 5 it runs pit or racing consumption, gear, steering,
   * speed, movement, the window shift, projection, barrier and off-road contact, opponents, pit
   * entry and lap timing. In end states it records the race time once and, on the confirm key,
   * leaves the race by raceMode and intro.
   */
  public final void updatePhysics() {
    if (raceState != 2 && raceState != 4 && raceState != 5 && raceState != 3) {
      if (raceState == 6) {
        // Refuels only on the lap before an allowed pit lap and only when the tank is not full;
        // tyres are renewed regardless.
        boolean refuel = (currentLap == firstPitLap - 1 && firstStopAllowed
                || currentLap == secondPitLap - 1 && secondStopAllowed) && fuel < 25344;
        tyreLife = 25344;
        RallyCanvas.pitStopActive = true;
        if (refuel) {
          // 200 per frame, so 20000 fills in 27 frames. A full tank sets firstPitLap to -1, ending
          // pit laps keyed on it.
          fuel += 200;
          if (fuel >= 25344) {
            fuel = 25344;
            firstPitLap = -1;
          }
        }
        // Both exits need 4 seconds in the pit and a key in mask 0x80010: this one once the car
        // animation is done, the next once the tank is full or no refuel applies.
        if (RallyCanvas.frameTime - pitStartTime > 4000L && carGauge.done && (RallyCanvas.keysHeld & 0x80010) != 0) {
          raceState = 1;
          firstPitLap = -1;
        }
        if (RallyCanvas.frameTime - pitStartTime > 4000L && (fuel == 25344 || !refuel) && (RallyCanvas.keysHeld & 0x80010) != 0) {
          raceState = 1;
          firstPitLap = -1;
        }
      } else if (raceState == 1) {
        if (fuelEnabled) {
          // Burns 1 per frame at rest up to 8 at speed 255; fuelUsed gains 1 per 2560 burned and
          // lifts the speed cap by as much.
          fuel -= 7 * speed / 255 + 1;
          fuelUsed = (25344 - fuel >> 8) / 10;
        }
        if (damageEnabled) {
          tyreLife -= 6;
        }
        // Each tyre threshold applies once, in order, and costs 10 steering.
        if (tyreWearStep == 1 && tyreLife < 12800) {
          tyreWearStep++;
          steering -= 10;
        }
        if (tyreWearStep == 2 && tyreLife + 6 < 6400) {
          tyreWearStep++;
          steering -= 10;
        }
        if (tyreLife <= 0) {
          triggerEvent(9);
        }
        if (fuel < 0) {
          fuel = 0;
          raceState = 3;
        }
      }
      // speed never exceeds 255 and the last limit is 256, so a gear is always found.
      for (int i = 0; i < 6; i++) {
        if (speed < gearLimits[i * 2]) {
          gearIndex = (short) i;
          break;
        }
      }
      // Speed 120 in gear index 2, bounds 84 to 160, gives (36 << 8) / 76 = 121.
      int gearSpeed = speed - gearBounds[gearIndex * 2];
      int gearRange;
      if (gearIndex == 5) {
        gearRange = topSpeed + fuelUsed - gearBounds[gearIndex * 2];
      } else {
        gearRange = gearBounds[gearIndex * 2 + 1] - gearBounds[gearIndex * 2];
      }
      gearProgress = (gearSpeed << 8) / gearRange;
      int roadDir = -(zRotation[19] & ~0xff);
      // Road heading is taken from point 19 and moves toward point 18 as row_inc falls.
      crossTrackError = roadDir + (-(zRotation[18] & ~0xff) - roadDir) * (512 - row_inc) / 512;
      int previousHeading = heading;
      boolean steerLeft = (RallyCanvas.keysHeld & 0x1008) != 0 && raceState == 1;
      boolean steerRight = (RallyCanvas.keysHeld & 0x2020) != 0 && raceState == 1;
      if (speed > 0) {
        int steerFactor = 256;
        // Below speed 50 steering shrinks with speed; at speed 0 it is skipped, so the car cannot
        // turn standing still.
        if (speed < 50) {
          steerFactor = speed;
        }
        if (frozen) {
          heading = crossTrackError;
        } else if (steerLeft) {
          heading += steerFactor * steering >> 8;
          if (heading > crossTrackError + 6400) {
            heading = crossTrackError + 6400;
          }
          // Steering builds slide by up to 40 per frame; with neither direction held, slide halves
          // each frame.
          slide += steerFactor * 40 >> 8;
        } else if (steerRight) {
          heading -= steerFactor * steering >> 8;
          if (heading < crossTrackError - 6400) {
            heading = crossTrackError - 6400;
          }
          slide -= steerFactor * 40 >> 8;
        } else {
          slide /= 2;
        }
      }
      int skidFrame = -1;
      crashing = false;
      if (damageEnabled) {
        // Equality works because damage rises by one per hit: topSpeed drops at 10, 20, 30,
        // steering at 20, 40, 60.
        if (damage == topSpeedDamageStep * 10) {
          topSpeed--;
          topSpeedDamageStep++;
        }
        if (damage == steeringDamageStep * 20) {
          steering--;
          steeringDamageStep++;
        }
        if (damage > 300) {
          triggerEvent(10);
        }
      }
      // With no key in mask 0x880 the car accelerates, but only while racing; any such key brakes,
      // sets crashing for the smoke and removes 10 * brakes / 256 speed.
      if ((RallyCanvas.keysHeld & 0x880) == 0 && raceState != 4 && raceState != 5) {
        if (raceState == 1) {
          // Adds acceleration times the gear multiplier in 1/256 units and moves whole units into
          // speed: 125 * 4 = 500 adds 1 then 2, leaving 244 then 232.
          posInRace += acceleration * gearLimits[gearIndex * 2 + 1];
          int bp_temp = posInRace & 0xFFFFFF00;
          posInRace -= bp_temp;
          speed += (bp_temp >> 8);

          int kmax;
          // The cap is topSpeed plus the fuel bonus, at most 255.
          if ((kmax = topSpeed + fuelUsed) > 255) {
            kmax = 255;
          }
          if (speed > kmax) {
            speed = kmax;
          }
        }
      } else {
        crashing = true;
        skidFrame = 6;
        speed -= 10 * brakes >> 8;
        if (speed < 0) {
          speed = 0;
        }
      }
      dirX = -sinDegrees(heading >> 8);
      dirY = cosDegrees(heading >> 8);
      sideX = -sinDegrees((heading >> 8) + 90);
      sideY = cosDegrees((heading >> 8) + 90);
      // Forward move is speed * 200 / 256 along the heading, plus the previous frame's
      // hitIntensity along the side vector.
      int moveY = (dirY * (speed * 200 >> 8) >> 8) + (-sideY * (hitIntensity * 255 >> 8) >> 8);
      int moveX = (dirX * (speed * 200 >> 8) >> 8) + (-sideX * (hitIntensity * 255 >> 8) >> 8);
      // Cleared here and set again below for the next frame's move.
      hitIntensity = 0;
      playerY += moveY;
      playerX += moveX;
      // Slide costs speed: slide 600 gives grip 245, about 4% per frame; below |slide| 361 grip
      // stays at 250 or more and nothing is lost.
      int slideGrip = 255 - (Math.abs((slide << 8) / 1200) * 20 >> 8);
      if (!frozen && slideGrip < 250 && speed > 10) {
        speed = speed * slideGrip >> 8;
      }
      if (abs(slide) > 900) {
        crashing = true;
        skidFrame = 6;
      }
      // Frame 3 is straight; negative slide picks 4 to 6 and positive 2 down to 0 as it grows, and
      // the pit uses 7 and 8.
      int carFrame = 3;
      if (slide < -200) {
        carFrame = 6;
      } else if (slide < -100) {
        carFrame = 5;
      } else if (slide < -20) {
        carFrame = 4;
      } else if (slide > 200) {
        carFrame = 0;
      } else if (slide > 100) {
        carFrame = 1;
      } else if (slide > 20) {
        carFrame = 2;
      }
      if (carGauge.state != carFrame && raceState != 6) {
        carGauge.setState(carFrame);
      }
      if (carGauge.state != 7 && raceState == 6 && RallyCanvas.frameTime - pitStartTime < 4000L) {
        carGauge.setState(7);
      }
      if (carGauge.state != 8 && raceState == 6 && RallyCanvas.frameTime - pitStartTime > 4000L) {
        carGauge.setState(8);
      }
      cameraHeading = heading;
      roadHeight = side[18] + (side[19] - side[18]) * row_inc / 512;
      forwardX = dirX;
      forwardY = dirY;
      advanceTrack();
      clipSegment = 0;
      // project the track points into screen space
      for (int i = 19; i >= 0; i--) {
        int dx = ramp[i] - playerX;
        int dh = side[i] - roadHeight;
        int dz = leftMargin[i] - playerY;
        // Each point is rotated into camera space around the car, then projected with factors 160
        // across and 80 down about centre x 88 and horizon y 110.
        int rx = (dz * sinDegrees(cameraHeading >> 8) >> 8) + (dx * cosDegrees(cameraHeading >> 8) >> 8);
        int rz = (dz * cosDegrees(cameraHeading >> 8) >> 8) - (dx * sinDegrees(cameraHeading >> 8) >> 8);
        projX = rx;
        projY = dh;
        projZ = rz;
        projY += trackLength + incidents;
        // Avoids division by zero for a point level with the camera.
        if (projZ == 0) {
          projZ = 1;
        }
        // Half road width is 132800 / depth above the margin byte: at depth 2000 it is 66, and a
        // height of 600 lands at y 110 + 24 = 134.
        screenWidth[i] = 132800 / projZ << 8 | zRotation[i] & 0xff;
        scrX[i] = 88 + (projX * 40960 >> 8) / projZ;
        scrY[i] = 110 + (projY * 20480 >> 8) / projZ;
        // Working outward from the car, a point off-screen sideways and lower on screen than the
        // nearer point ends projection; scrY[0] takes the nearer y for the ground bands.
        if (i < 17 && (scrX[i] < 0 || scrX[i] + 2 * screenWidth[i] > 176) && scrY[i] > scrY[i + 1]) {
          scrY[0] = scrY[i + 1];
          clipSegment = i + 1;
          break;
        }
      }
      // Full road width at the car, interpolated between points 17 and 18.
      int nearWidth = (screenWidth[17] >> 8) + ((screenWidth[18] >> 8) - (screenWidth[17] >> 8)) * row_inc / 512 << 1;
      // Road centre's offset from x 88 as a fraction of that width times 256: centre 68 with width
      // 200 gives 25.
      trackOffset = (88 - (scrX[17] + (scrX[18] - scrX[17]) * row_inc / 512) << 8) / nearWidth;
      int barriers;
      // Barrier bytes for the segment under the car, the left offset negated.
      int leftType = ((barriers = barrierTable[abs((frameIndex - 20 + 1) % segmentCount)]) & ~0xffffff) >> 24;
      int leftEdge = -1 * ((barriers & 0xff0000) >> 16);
      int rightType = (barriers & 0xff00) >> 8;
      int rightEdge = barriers & 0xff;
      // Only the car's side is tested. Type 1 within 16 of the edge halves speed and bounces the
      // car; type 2 in the same band cuts speed to 20 with a push of 5100; type 3 halves speed
      // past the edge and stops the car more than 32 past it.
      if (trackOffset < 0) {
        switch (leftType) {
          case 1:
            if (trackOffset < leftEdge + 16 && trackOffset > leftEdge - 16) {
              speed /= 2;
              slide = -40;
              heading -= 768;
              hitIntensity = 255;
              damage++;
              if (!frozen) {
                RallyCanvas.sound.playLoop(1, 1);
              }
              RallyCanvas.onCollision();
            }
            break;
          case 2:
            if (trackOffset < leftEdge + 16 && trackOffset > leftEdge - 16) {
              System.out.println("hardpoint stanga");
              speed = 20;
              hitIntensity = 5100;
              damage++;
              if (!frozen) {
                RallyCanvas.sound.playLoop(1, 1);
              }
              RallyCanvas.onCollision();
            }
            break;
          case 3:
            if (trackOffset < leftEdge - 32) {
              speed = 0;
              slide = -40;
              heading -= 768;
              hitIntensity = 510;
              damage++;
              if (!frozen) {
                RallyCanvas.sound.playLoop(1, 1);
              }
              RallyCanvas.onCollision();
              break;
            }
            if (trackOffset < leftEdge) {
              speed /= 2;
              slide = -40;
              heading -= 768;
              hitIntensity = 255;
              damage++;
              if (!frozen) {
                RallyCanvas.sound.playLoop(1, 1);
              }
              RallyCanvas.onCollision();
            }
            break;
          default:
            break;
        }
      } else {
        // Mirrors the left side with slide, heading and push signs reversed.
        switch (rightType) {
          case 1:
            if (trackOffset < rightEdge + 16 && trackOffset > rightEdge - 16) {
              speed /= 2;
              slide = 40;
              heading += 768;
              hitIntensity = -255;
              damage++;
              if (!frozen) {
                RallyCanvas.sound.playLoop(1, 1);
              }
              RallyCanvas.onCollision();
            }
            break;
          case 2:
            if (trackOffset < rightEdge + 16 && trackOffset > rightEdge - 16) {
              System.out.println("hardpoint dreapta");
              speed = 20;
              hitIntensity = -5100;
              damage++;
              if (!frozen) {
                RallyCanvas.sound.playLoop(1, 1);
              }
              RallyCanvas.onCollision();
            }
            break;
          case 3:
            if (trackOffset > rightEdge + 32) {
              speed = 0;
              slide = 40;
              heading += 768;
              hitIntensity = -510;
              damage++;
              if (!frozen) {
                RallyCanvas.sound.playLoop(1, 1);
              }
              RallyCanvas.onCollision();
              break;
            }
            if (trackOffset > rightEdge) {
              speed /= 2;
              slide = 40;
              heading += 768;
              hitIntensity = -255;
              damage++;
              if (!frozen) {
                RallyCanvas.sound.playLoop(1, 1);
              }
              RallyCanvas.onCollision();
            }
            break;
          default:
            break;
        }
      }
      // Outside lap segments 5 to 10, beyond ±120 at speed over 30 speed falls to 250/256 per
      // frame, tyres wear double and smoke frame 0 or 1 shows the side, frame 2 beyond ±150.
      if ((playerSegment % segmentCount < 5 || playerSegment % segmentCount > 10)
              && ((trackOffset < -120 || trackOffset > 120) && speed > 30)) {
        speed = speed * 250 >> 8;
        if (damageEnabled) {
          tyreLife -= 6;
        }
        crashing = true;
        if (abs(trackOffset) > 150) {
          skidFrame = 2 + skidFrameOffset;
        } else {
          if (trackOffset < 0) {
            skidFrame = 0 + skidFrameOffset;
          }
          if (trackOffset > 0) {
            skidFrame = 1 + skidFrameOffset;
          }
        }
      }
      if (skidFrame != -1 && smokeGauge.state != skidFrame) {
        smokeGauge.setState(skidFrame);
      }
      // Turning adds a push of turn * 256 / 1792 scaled by speed / 256: a 640-unit turn at speed
      // 200 gives 91, then 71.
      int turn = heading - previousHeading;
      if (!frozen) {
        hitIntensity += (turn << 8) / 1792;
        hitIntensity = hitIntensity * speed >> 8;
      }
      // Offset = 4 * degrees * width / 360, so 90 degrees is one full width, which the modulo
      // wraps to 0.
      backgroundOffset = 4 * heading * backgroundWidth / 360 >> 8;
      backgroundOffset %= backgroundWidth;
      // playerSegment drives lap timing, pit checks and the off-road exemption.
      playerSegment = act - 20 + 2;
      playerDistance = playerSegment * 512 + (512 - row_inc);
      if (trafficEnabled) {
        if (raceState == 1) {
          playerPlace = 1;
        }
        // Place counts opponents with positive relative position; nearestBehind keeps the smallest
        // gap among the rest for the lead message.
        int nearestBehind = -1;
        for (int i = 0; i < opponents.length; i++) {
          if (!opponents[i].retired) {
            opponents[i].visible = false;
            opponents[i].update();
            opponentDistances[i] = opponents[i].relativePosition;
            opponentGaps[i] = opponents[i].distanceToPlayer;
            if (raceState == 1) {
              if (opponentDistances[i] > 0) {
                playerPlace++;
              } else if (nearestBehind == -1 || nearestBehind > opponentGaps[i]) {
                nearestBehind = opponentGaps[i];
              }
              // The single raceMode 0 car moves forward 15360 when over 1024 behind and back 16384
              // when over 15360 ahead.
              if (RallyCanvas.raceMode == 0) {
                if (opponentDistances[i] < -1024) {
                  opponents[0].setup(0, opponents[0].trackPosition + 15360);
                } else if (opponentDistances[i] > 15360) {
                  opponents[0].setup(0, opponents[0].trackPosition - 16384);
                }
              }
            }
          }
        }
        // only the six nearest opponents are drawn
        for (int n = 0; n < 6; n++) {
          int best = -1;
          int bestIndex = -1;
          for (int j = 0; j < opponents.length; j++) {
            if (opponentGaps[j] > 0 && (opponentGaps[j] < best || best == -1)) {
              best = opponentGaps[j];
              bestIndex = j;
            }
          }
          if (bestIndex == -1) {
            break;
          }
          // Taking the gap lets the next pass find the next nearest; it overwrites opponentGaps,
          // so nearestBehind must be found first.
          opponentGaps[bestIndex] = -1;
          opponents[bestIndex].visible = true;
        }
        // Event 6 fires on moving into first with the nearest car behind by more than 300, but not
        // from pole before segment 2.
        if (raceState == 1 && playerPlace != lastPlace) {
          if (playerPlace == 1 && lastPlace != 1 && nearestBehind < -300 && RallyCanvas.raceMode != 0
                  && (gridPosition != 0 || playerSegment >= 2)) {
            triggerEvent(6);
          }
          lastPlace = playerPlace;
        }
        // Each pair on segments 1 to 19 within 1024 along and 100 across is visited twice, so the
        // rear car drops to 200/256 speed and moves 15 away from the front car (toward the middle
        // past ±110) on each visit.
        for (int i = 0; i < opponents.length; i++) {
          if (!opponents[i].retired && opponents[i].segment > 0 && opponents[i].segment < 20) {
            for (int j = 0; j < opponents.length; j++) {
              if (!opponents[j].retired && opponents[j].segment > 0 && opponents[j].segment < 20 && i != j
                      && abs(opponents[i].trackPosition - opponents[j].trackPosition) < 1024
                      && abs(opponents[i].lane - opponents[j].lane) < 100) {
                int back = j;
                int front = i;
                if (opponents[i].trackPosition < opponents[j].trackPosition) {
                  back = i;
                  front = j;
                }
                opponents[back].speed = opponents[back].speed * 200 >> 8;
                if (opponents[back].lane > opponents[front].lane) {
                  if (opponents[back].lane > -110) {
                    opponents[back].lane -= 15;
                  } else {
                    opponents[back].lane += 15;
                  }
                } else if (opponents[back].lane < 110) {
                  opponents[back].lane += 15;
                } else {
                  opponents[back].lane -= 15;
                }
              }
            }
          }
        }
      }
      // Beyond ±200 the car is pushed back, turned 3 degrees back toward the road and given
      // feedback unless Settings disables it.
      if (trackOffset < -200) {
        hitIntensity += 100;
        slide = -40;
        heading = crossTrackError - 768;
        if (!frozen && !Settings.feedbackDisabled()) {
          RallyCanvas.sound.playLoop(1, 1);
          RallyCanvas.onCollision();
        }
      } else if (trackOffset > 200) {
        hitIntensity -= 100;
        slide = 40;
        heading = crossTrackError + 768;
        if (!frozen && !Settings.feedbackDisabled()) {
          RallyCanvas.sound.playLoop(1, 1);
          RallyCanvas.onCollision();
        }
      }
      lapSegment = playerSegment % segmentCount;
      if (raceState == 6 || RallyCanvas.pausedRace) {
        crashing = false;
      }
      // A pit lap is the lap before firstPitLap or secondPitLap while stops remain, outside intro
      // and raceMode 0.
      boolean pitLap = pitStopsLeft > 0 && (currentLap == firstPitLap - 1 || currentLap == secondPitLap - 1)
              && !RallyCanvas.intro && RallyCanvas.raceMode != 0;
      // Early in such a lap event 4 is queued.
      if (lapSegment < 7 && pitLap) {
        triggerEvent(4);
      }
      // From segment 7, past 140 to the right enters the pit and records pitStartTime for the
      // 4-second timers; otherwise the car is held straight with the same positive push the left
      // barriers use.
      if (lapSegment >= 7 && raceState == 1 && pitLap) {
        if (trackOffset > 140) {
          speed = 0;
          hitIntensity = 0;
          raceState = 6;
          pitStartTime = RallyCanvas.frameTime;
          pitStopsLeft--;
        } else {
          heading = crossTrackError;
          hitIntensity = 255;
        }
      }
      // Times the lap on entering segment 0. The first crossing (laps 0) is never a record and
      // shows no banner; later a time under the stored record, or any time when it is -1, is
      // saved.
      if (lapSegment == 0) {
        if (!lapTimedOut) {
          long now = RallyCanvas.frameTime;
          lapTime = now - lapStartTime;
          int laps = playerSegment / segmentCount;
          if (RallyCanvas.lapRecords[RallyCanvas.currentLevel] <= lapTime && RallyCanvas.lapRecords[RallyCanvas.currentLevel] != -1
                  || laps <= 0) {
            newRecord = false;
          } else {
            RallyCanvas.lapRecords[RallyCanvas.currentLevel] = (int) lapTime;
            newRecord = true;
          }
          lapStartTime = now;
          lapTimedOut = true;
          if (laps > 0) {
            triggerEvent(11);
          }
        }
      } else {
        lapTimedOut = false;
      }
      randomEvents();
      if (speed > 0 && !RallyCanvas.pausedRace || raceState == 6) {
        carGauge.update(carSprite, false);
      }
      return;
    }
    // First end-state frame only: records the race time and, in an intro run, turns it into a grid
    // place and returns.
    if (!initialized) {
      raceEndTime = RallyCanvas.frameTime;
      elapsedTime = (int) (raceEndTime - raceStartTime);
      initialized = true;
      if (RallyCanvas.intro) {
        int place = 0;
        if (raceState != 5 && raceState != 4 && raceState != 3) {
          // Place counts 3000 ms steps past targetTimes[level] - difficulty * 2000, up to 22:
          // target 60000, difficulty 1 and time 64500 exceed 58000, 61000 and 64000, giving place
          // 3. Place 0 adds a pole.
          long limit = targetTimes[RallyCanvas.currentLevel] - ControlSettings.difficulty * 2000;
          for (; elapsedTime > limit && place < 22; place++, limit += 3000L) {
          }
        } else {
          // A failed run starts behind the opponents still running.
          place = 22;
          for (int i = 0; i < opponents.length; i++) {
            if (opponents[i].retired) {
              place--;
            }
          }
        }
        gridPosition = place;
        if (place == 0) {
          RallyCanvas.poles[RallyCanvas.currentLevel]++;
        }
        return;
      }
    }
    // Once no message shows, a key in mask 0x80010 leaves: raceMode 0 returns to the menu, an
    // intro run saves and moves to state 4 with traffic on, other races go to state 6.
    if ((RallyCanvas.keysPressed & 0x80010) != 0 && !bannerShown) {
      if (RallyCanvas.raceMode == 0) {
        RallyCanvas.gameState = 2;
        RallyCanvas.instance.setMenu(0);
        freeGame();
      } else if (RallyCanvas.intro) {
        // The pole count and lap record read before saveGame are written back after it.
        int pole = RallyCanvas.poles[RallyCanvas.currentLevel];
        int record = RallyCanvas.lapRecords[RallyCanvas.currentLevel];
        RallyCanvas.instance.saveGame(false);
        RallyCanvas.poles[RallyCanvas.currentLevel] = pole;
        RallyCanvas.lapRecords[RallyCanvas.currentLevel] = record;
        RallyCanvas.gameState = 4;
        RallyCanvas.loadStep = 0;
        RallyCanvas.intro = false;
        trafficEnabled = true;
        freeGame();
      } else {
        RallyCanvas.gameState = 6;
      }
      RallyCanvas.scrollOffset = 0;
      RallyCanvas.clearInput();
    }
  }

  /**
   * Draws the 176 by 220 race view clipped to rows 53 to 198: sky, panorama, ground bands, fills
   * and road rows far to near, then scenery and opponents per segment, the car and smoke, the
   * curve warning, the lights and banners. It reads projections left by updatePhysics and starts
   * the race when the lights reach stage 6.
   */
  public final void render(Graphics g) {
    g.setClip(0, 0, 176, 220);

    g.setClip(0, 53, 176, 145);
    g.setColor(SKYCOLOR);
    g.fillRect(0, 0, 176, 110);

    g.setColor(GROUNDCOLOR);
    g.fillRect(0, 110, 176, backgroundHeight - scrY[0]);

    // The panorama wraps: a nonzero offset splits it into two regions side by side, its bottom 4
    // pixels below the horizon at 110.
    if (backgroundOffset == 0) {
      g.drawImage(background, backgroundOffset, 110 - backgroundHeight + 4, 0);
    } else if (backgroundOffset < 0) {
      g.drawRegion(background, -backgroundOffset, 0,
              backgroundWidth + backgroundOffset, backgroundHeight,
              0, 0, 110 - backgroundHeight + 4, 0);

      g.drawRegion(background, 0, 0,
              -backgroundOffset - 1, backgroundHeight,
              0, backgroundWidth + backgroundOffset, 110 - backgroundHeight + 4, 0);
    } else {
      g.drawRegion(background, 0, 0,
              backgroundWidth - backgroundOffset, backgroundHeight,
              0, backgroundOffset, 110 - backgroundHeight + 4, 0);

      g.drawRegion(background, backgroundWidth - backgroundOffset, 0,
              backgroundOffset, backgroundHeight,
              0, 0, 110 - backgroundHeight + 4, 0);
    }

    // ground bands fading from the ground colour to the fog colour
    int q = 5;
    int rep = 0;
    for (int l = 0; l < q; l++) {
      int min = (l << 8) / q;
      g.setColor(((groundR * (255 - min)) >> 8) + ((fogR * min) >> 8) << 16
              | ((groundG * (255 - min)) >> 8) + ((fogG * min) >> 8) << 8
              | ((groundB * (255 - min)) >> 8) + ((fogB * min) >> 8));

      // Bands start at scrY[0] and grow by squares: with scrY[0] 120 they end at 121, 124, 129,
      // 136 and 145, the first starting at 114; fog fills below.
      int start = scrY[0] + l * l;
      rep = scrY[0] + (l + 1) * (l + 1);
      if (l == 0) {
        start = 110 + 4;
      }
      if (rep > 220) {
        rep = 220;
      }

      g.fillRect(0, start, 176, rep - start);
    }
    g.setColor(FOGCOLOR);
    g.fillRect(0, rep, 176, 220 - rep);

    // Topmost solid near-road row; staying 1000 skips the fill after the loop.
    int nearRoadTop = 1000;
    for (int pts = clipSegment; pts < 19; pts++) {
      int ki = (pts + drawSlot + 1) % 20;
      if (objInfo[ki][0] >= 0) {
        int rectX0 = scrX[pts];
        int rectY0 = scrY[pts];
        int rectX1 = scrX[pts + 1];
        int rectY1 = scrY[pts + 1];
        if (rectY1 > 220) {
          rectY1 = 220;
        }

        int type = objInfo[ki][0];
        int pvm = objInfo[ki][1];
        // Fills darken with distance, from 53/256 at pts 0 to 256/256 at pts 19.
        int alfa = ((pts + 5) << 8) / 24;
        int shade = ((((pvm & 0xFF0000) >> 16) * alfa) >> 8) << 16
                | ((((pvm & 0x00FF00) >> 8) * alfa) >> 8) << 8
                | ((pvm & 0x0000FF) * alfa) >> 8;

        g.setColor(shade);

        // Type 0 spans the full width, 1 right of the point, 2 left of it, and 4 a grass-blended
        // column from the top between the right road edges of this and the next point.
        switch (type) {
          case 0:
            g.fillRect(0, rectY0, 176, rectY1 - rectY0);
            break;
          case 1:
            g.fillRect(rectX0, rectY0, 176 - rectX0, rectY1 - rectY0);
            break;
          case 2:
            g.fillRect(0, rectY0, rectX0, rectY1 - rectY0);
            break;
          case 4: {
            int fade = (pts << 8) / 19;
            g.setColor((grassR * (255 - fade) >> 8) + (((shade & 0xff0000) >> 16) * fade >> 8) << 16
                    | (grassG * (255 - fade) >> 8) + (((shade & 0xff00) >> 8) * fade >> 8) << 8
                    | (grassB * (255 - fade) >> 8) + ((shade & 0xff) * fade >> 8));
            int halfWidth = screenWidth[pts] >> 8;
            g.fillRect(rectX0 + halfWidth, 0, rectX1 + (screenWidth[pts + 1] >> 8) - rectX0 - halfWidth, rectY1 + 1);
            break;
          }
          default:
            break;
        }
      }
      // For points 3 to 18, each screen row between two points interpolates centre and half width
      // in 8.8 and draws a solid far line, a solid near line or the prescaled row of matching
      // width.
      if (pts >= 3 && pts < 19) {
        int stripX = scrX[pts];
        int stripW = screenWidth[pts] >> 8;
        int stripY = scrY[pts];
        int rows;
        if ((rows = scrY[pts + 1] - scrY[pts]) > 0) {
          int stepX = (scrX[pts + 1] - stripX << 8) / rows;
          int stepW = ((screenWidth[pts + 1] >> 8) - stripW << 8) / rows;
          for (int row = 0; row < rows && stripY + row <= 220; row++) {
            int halfW = stripW + (row * stepW >> 8);
            int centerX = stripX + (row * stepX >> 8);
            // Solid lines are narrowed by the point's margin byte over 256 of the half width.
            int margin = halfW * (screenWidth[pts] & 0xff) >> 8;
            if (halfW << 1 <= 48) {
              g.setColor(farRoadColor);
              g.drawLine(centerX - (halfW - margin), stripY + row, centerX + (halfW - margin), stripY + row);
            } else if (halfW << 1 >= 500) {
              g.setColor(nearRoadColor);
              g.drawLine(centerX - (halfW - margin), stripY + row, centerX + (halfW - margin), stripY + row);
              nearRoadTop = stripY + row;
            } else {
              // Inverts the loadLevelImages width: full width 49 picks row 0, 499 row 63. The
              // variant alternates by point and frameIndex, so stripes move as the window shifts.
              int line = ((halfW << 1) - 48) * 64 / 452;
              g.drawImage(roadImages[(frameIndex + pts) % 2][line], centerX - row_offset[line], stripY + row, 0);
            }
          }
        }
      }
    }
    // Fills from the topmost solid near row to the clip bottom.
    g.setColor(nearRoadColor);
    g.drawLine(0, 198, 176, 198);
    for (int i = 0; i < 198 - nearRoadTop; i++) {
      g.setColor(nearRoadColor);
      g.drawLine(0, nearRoadTop + i, 176, nearRoadTop + i);
    }

    // Segments go far to near so nearer scenery and opponents overdraw farther ones. Shape x and y
    // scale by the interpolated half width (x 256 is the road edge) and z out of 256 moves along
    // the segment: crx0 100, crlz 40, deltaX 11, deltaW 9, z 128 give half width 44 and x 105, so
    // x 256 lands at 149.
    for (int pts = 0; pts < 19; pts++) {
      crx0 = scrX[pts];
      cry0 = scrY[pts];
      crlz = screenWidth[pts] >> 8;
      crx1 = scrX[pts + 1];
      cry1 = scrY[pts + 1];
      crlz1 = screenWidth[pts + 1] >> 8;
      deltaY = cry1 - cry0 + 1;
      deltaW = crlz1 - crlz + 1;
      deltaX = crx1 - crx0 + 1;

      if (trafficEnabled) {
        for (int i = 0; i < opponents.length; i++) {
          if (opponents[i].segment == pts + 1) {
            opponents[i].draw(g);
          }
        }
      }

      int ki = (pts + drawSlot + 1) % 20;
      // Shapes on the two nearest points are not drawn.
      if (drawCmds[ki][0] > 0 && pts < 18) {
        int iy = 1;
        for (int i = 0; i < drawCmds[ki][0]; i++) {
          switch (drawCmds[ki][iy]) {
            case 0: {
              iy++;
              int color = drawCmds[ki][iy++];
              // Colours blend from grass at pts 0 to the shape's own colour at pts 19.
              int fade = (pts << 8) / 19;
              g.setColor((grassR * (255 - fade) >> 8) + (((color & 0xff0000) >> 16) * fade >> 8) << 16
                      | (grassG * (255 - fade) >> 8) + (((color & 0xff00) >> 8) * fade >> 8) << 8
                      | (grassB * (255 - fade) >> 8) + ((color & 0xff) * fade >> 8));
              int x1 = drawCmds[ki][iy++];
              int y1 = drawCmds[ki][iy++];
              int z1 = drawCmds[ki][iy++];
              int x2 = drawCmds[ki][iy++];
              int y2 = drawCmds[ki][iy++];
              int z2 = drawCmds[ki][iy++];
              int x3 = drawCmds[ki][iy++];
              int y3 = drawCmds[ki][iy++];
              int z3 = drawCmds[ki][iy++];

              int crlzX = crlz + ((deltaW * z1) >> 8);
              int crx0X = crx0 + ((deltaX * z1) >> 8);
              int cry0Y = cry0 + ((deltaY * z1) >> 8);
              int crlzX1 = crlz + ((deltaW * z2) >> 8);
              int crx0X1 = crx0 + ((deltaX * z2) >> 8);
              int cry0Y1 = cry0 + ((deltaY * z2) >> 8);
              int crlzX2 = crlz + ((deltaW * z3) >> 8);

              g.fillTriangle(
                      crx0X + ((x1 * crlzX) >> 8),
                      cry0Y + ((y1 * crlzX) >> 8),
                      crx0X1 + ((x2 * crlzX1) >> 8),
                      cry0Y1 + ((y2 * crlzX1) >> 8),
                      crx0 + ((deltaX * z3) >> 8) + ((x3 * crlzX2) >> 8),
                      cry0 + ((deltaY * z3) >> 8) + ((y3 * crlzX2) >> 8));
              break;
            }
            case 1: {
              iy++;
              int color = drawCmds[ki][iy++];
              int fade = (pts << 8) / 19;
              g.setColor((grassR * (255 - fade) >> 8) + (((color & 0xff0000) >> 16) * fade >> 8) << 16
                      | (grassG * (255 - fade) >> 8) + (((color & 0xff00) >> 8) * fade >> 8) << 8
                      | (grassB * (255 - fade) >> 8) + ((color & 0xff) * fade >> 8));
              int x1 = drawCmds[ki][iy++];
              int y1 = drawCmds[ki][iy++];
              int z1 = drawCmds[ki][iy++];
              int w = drawCmds[ki][iy++];
              int h = drawCmds[ki][iy++];

              int crlzX = crlz + ((deltaW * z1) >> 8);
              int crx0X = crx0 + ((deltaX * z1) >> 8);
              int cry0Y = cry0 + ((deltaY * z1) >> 8);

              int x = crx0X + ((x1 * crlzX) >> 8);
              int y = cry0Y + ((y1 * crlzX) >> 8);
              int dx = (w * crlzX) >> 8;
              int dy = (h * crlzX) >> 8;
              // Rectangles starting off the left or top edge move to 0 and shorten by the
              // overhang.
              if (x < 0) {
                if ((dx += x) > 176) {
                  dx = 176;
                }
                x = 0;
              }
              if (y < 0) {
                if ((dy += y) > 220) {
                  dy = 220;
                }
                y = 0;
              }
              g.fillRect(x, y, dx, dy);
              break;
            }
            case 2: {
              iy++;
              int color = drawCmds[ki][iy++];
              int fade = (pts << 8) / 19;
              g.setColor((grassR * (255 - fade) >> 8) + (((color & 0xff0000) >> 16) * fade >> 8) << 16
                      | (grassG * (255 - fade) >> 8) + (((color & 0xff00) >> 8) * fade >> 8) << 8
                      | (grassB * (255 - fade) >> 8) + ((color & 0xff) * fade >> 8));
              int x1 = drawCmds[ki][iy++];
              int y1 = drawCmds[ki][iy++];
              int z1 = drawCmds[ki][iy++];
              int x2 = drawCmds[ki][iy++];
              int y2 = drawCmds[ki][iy++];
              int z2 = drawCmds[ki][iy++];

              int crlzX = crlz + ((deltaW * z1) >> 8);
              int crx0X = crx0 + ((deltaX * z1) >> 8);
              int cry0Y = cry0 + ((deltaY * z1) >> 8);
              int crlzX1 = crlz + ((deltaW * z2) >> 8);
              g.drawLine(
                      crx0X + ((x1 * crlzX) >> 8),
                      cry0Y + ((y1 * crlzX) >> 8),
                      crx0 + ((deltaX * z2) >> 8) + ((x2 * crlzX1) >> 8),
                      cry0 + ((deltaY * z2) >> 8) + ((y2 * crlzX1) >> 8));
              break;
            }
            case 3: {
              iy++;
              int type = drawCmds[ki][iy++];
              int x1 = drawCmds[ki][iy++];
              int y1 = drawCmds[ki][iy++];
              int z1 = drawCmds[ki][iy++];
              int crlzX = crlz + ((deltaW * z1) >> 8);
              int crx0X = crx0 + ((deltaX * z1) >> 8);
              int cry0Y = cry0 + ((deltaY * z1) >> 8);

              // The sprite level comes from ControlSettings.segmentScales; the sprite's bottom
              // centre goes on the computed spot.
              int k = ControlSettings.segmentScales[pts];
              g.drawImage(objects[type][k],
                      crx0X + ((x1 * crlzX) >> 8) - (spriteSizes[type][k] >> 8),
                      cry0Y + ((y1 * crlzX) >> 8) - (spriteSizes[type][k] & 0x000000FF), 0);
              break;
            }
            default:
              break;
          }
        }
      }
    }

    carGauge.y = 183;
    carGauge.draw(g, carSprite);

    // Smoke shows while crashing outside lap segments 5 to 10 and animates only when not paused.
    if ((playerSegment % segmentCount < 5 || playerSegment % segmentCount > 10) && crashing) {
      smokeGauge.y = carGauge.y;
      if (!RallyCanvas.pausedRace) {
        smokeGauge.update(smokeSprite, false);
      }
      smokeGauge.draw(g, smokeSprite);
    }

    // act - 15 is three segments past playerSegment. Negative pos picks the second icon row, and
    // |pos| 2 or 3 moves one or two cells right: pos -2 draws the cell at (23, 23).
    int nextSegment = (act - 15) % segmentCount;
    int j = 0;
    int k = 0;
    if (nextSegment < 0) {
      nextSegment += segmentCount;
    }
    if (pos[nextSegment] < 0) {
      k += 23;
    }
    if (abs(pos[nextSegment]) > 1) {
      j += 23;
    }
    if (abs(pos[nextSegment]) > 2) {
      j += 23;
    }
    if (pos[nextSegment] != 0) {
      g.drawRegion(warningIcon, j, k, 23, 23, 0, 77, 54, 0);
    }

    // The lights advance one stage per second while not paused; at stage 6 a race in state 0
    // starts with both timers set, then the lights slide up 3 pixels per frame and queue event 1
    // when their animation is done.
    if (!lightsGauge.done && lightsGauge.y > -50) {
      lightsGauge.draw(g, lightsSprite);
      if (RallyCanvas.frameTime - lastBlinkTime > 1000L) {
        if (!lightsGauge.done && !RallyCanvas.pausedRace) {
          lightsGauge.update(lightsSprite, false);
        }
        lastBlinkTime = RallyCanvas.frameTime;
      }
      if (lightsGauge.stage == 6) {
        if (raceState == 0) {
          raceState = 1;
          raceStartTime = RallyCanvas.frameTime;
          lapStartTime = raceStartTime;
          elapsedTime = 0L;
        } else {
          lightsGauge.y -= 3;
        }
        if (lightsGauge.done) {
          triggerEvent(1);
        }
      }
    }

    drawEventBanner(g);

    // End and pit banners only show when no event message is up.
    if (!bannerShown) {
      switch (raceState) {
        case 2:
          if (RallyCanvas.intro) {
            drawBanner(g, RallyCanvas.strings[155] + ": " + (gridPosition + 1) + ". " + RallyCanvas.strings[153]);
            break;
          }
          if (playerPlace == 1) {
            drawBanner(g, "You won.|" + RallyCanvas.strings[153]);
            break;
          }
          drawBanner(g, "Race finished.|" + RallyCanvas.strings[153]);
          break;
        case 3:
          drawBanner(g, "Out of fuel.|" + RallyCanvas.strings[153]);
          break;
        case 4:
          drawBanner(g, "Tyre failure.|" + RallyCanvas.strings[153]);
          break;
        case 5:
          drawBanner(g, "Hull failure.|" + RallyCanvas.strings[153]);
          break;
        case 6:
          // After 4 seconds, once the car's pit animation ends, the banner says whether refuelling
          // goes on or the car may leave, by the same test as updatePhysics.
          if (RallyCanvas.frameTime - pitStartTime >= 4000L && carGauge.state == 8 && carGauge.done) {
            boolean pitStop = (currentLap == firstPitLap - 1 && firstStopAllowed
                    || currentLap == secondPitLap - 1 && secondStopAllowed) && fuel < 25344;

            if (fuel != 25344 && (pitStop || !carGauge.done)) {
              drawBanner(g, "Refuelling. Press 5 to race");
              break;
            }
            drawBanner(g, "GO! GO!|Press 5 to race");
            break;
          }
          drawBanner(g, "Pit stop. Please wait...");
          break;
        default:
          break;
      }
    }

    // PAUSED is drawn over everything else.
    if (RallyCanvas.pausedRace) {
      drawBanner(g, "PAUSED");
    }
  }
}
