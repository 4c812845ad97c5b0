/*
 * Runs the game on one full-screen canvas. run() loops on its own thread: it snapshots the keys
 * gathered by keyPressed and keyReleased once per frame, advances the logic for gameState, then
 * paints synchronously and sleeps so each frame lasts at least 30 ms. The update and paint
 * switches use the same state numbers: 1 startup loading, 9 sound choice, 2 menus (the screen is
 * picked by menuId), 4 race loading, 3 racing, 6 results and 8 standings, while 0 ends the loop.
 * Menus are table driven: setMenu and selectPage install the parallel keyCodes, actionTable and
 * values arrays, which refreshValues and updateMenuInput keep in step with the RaceScreen statics.
 * saveGame writes or reads one fixed-layout record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas class
 */
public final class RallyCanvas extends GameCanvas implements Runnable, GameData {

    static {
        new Random(System.currentTimeMillis());
    }

    /**
     * singleton reference
     */
    public static RallyCanvas instance;
    /**
     * number of game loop iterations, wraps at 10000
     */
    public static long frameCounter = 0L;
    /**
     * current game state identifier
     */
    public static int gameState = 1;
    /**
     * Set by the first run() call. Any later call sees it and returns at once, so only one loop
     * ever drives the shared static state.
     */
    public static boolean started = false;
    /**
     * Starts true and is set true again by resumeGame. paint clears it once frameCounter has
     * passed 1.
     */
    public static boolean wasHidden = true;
    /**
     * Set by pauseGame when the canvas is hidden and cleared by resumeGame. While it is true,
     * run() keeps looping but only yields: no input, logic, painting or frame counting happens.
     */
    public static boolean paused = false;
    /**
     * Created in startup step 5, before the first saveGame call, which reads or writes its car
     * fields. Menus, results and the HUD all dereference it, so they rely on startup loading
     * having reached that step.
     */
    public static RaceScreen race = null;
    public static BitmapFont fontMain = new BitmapFont();
    /**
     * Frame 1 of the image strip in resource 4. It also serves as the glyph image of fontMenu, as
     * buttonImage (frame 0) does for fontText, and both fonts share the layout in resource 5.
     */
    public Image buttonSelImage;
    public Image buttonImage;
    public static BitmapFont fontMenu = new BitmapFont();
    public static BitmapFont fontText = new BitmapFont();
    /**
     * used for the HUD digits
     */
    public static BitmapFont fontDigits = new BitmapFont();
    /**
     * Used by drawNumber for every type other than 0. In the code shown, that is only the gear
     * digit.
     */
    public static BitmapFont fontSmall = new BitmapFont();
    /**
     * Set to null by updateTitle on its first frame, followed by System.gc(), because nothing
     * paints it after the splash state.
     */
    public static Image splashImage;
    public static Image backgroundImage;
    public static Image carImage;
    public static Image cursorImage;
    /**
     * width of the cursor image
     */
    public int cursorWidth;
    /**
     * UI texts, indexed by number throughout this class and loaded in startup step 1. Entry 126
     * gets the MIDlet-Version application property appended, and opponent names start at index
     * 163.
     */
    public static String[] strings;
    /**
     * height of the background image
     */
    public int backgroundHeight;
    /**
     * width of the car image in menu screen
     */
    public int carWidth;
    /**
     * height of the car image in menu screen
     */
    public int carHeight;
    /**
     * selected item in list menus
     */
    public int selectedIndex = 0;
    /**
     * current menu/screen identifier
     */
    public static int menuId = 0;
    /**
     * x coordinate of the border between the menu list and the car panel
     */
    public int panelX;
    /**
     * Each menu page keeps its own value array, sized from its GameData table. setMenu or
     * selectPage only points values at one of them, so choices survive moving between pages and
     * menus.
     */
    public int[] optionValues = new int[GameData.actionsA.length];
    public int[] rankingValues = new int[GameData.actionsB.length];
    public int[] menuValues = new int[GameData.actionsC.length];
    public int[] trackValues = new int[GameData.valueIds.length];
    public int[] settingValues = new int[GameData.valueIdsD.length];
    public int[] settingValuesB = new int[GameData.valueIdsE.length];
    public int[] dataValues = new int[GameData.optionsA.length];
    public int[] itemValues = new int[GameData.optionsB.length];
    /**
     * index of the current page in menuItems
     */
    public int menuIndex;
    /**
     * Page ids of the current settings flow (levelMenu, trackMenu or settingsMenu), indexed by
     * menuIndex. selectPage switches on ids 34, 58, 59 and 60; id 60 is the pit stop page, whose
     * last rows are partly hidden.
     */
    public int[] menuItems;
    /**
     * Soft key captions painted by paintMenu on the bottom bar: rightLabel anchored at x 174 and
     * leftLabel at x 2.
     */
    public String rightLabel = "";
    public String leftLabel = "";
    /**
     * highest track map height
     */
    public static int maxHeight = 0;
    /**
     * A 75 by 42 minimap of the current track. drawTrackFrame renders it once when a race finishes
     * loading, and paintHud copies it to x 101 on every HUD paint.
     */
    private static Image offscreenImage = Image.createImage(75, 42);
    /**
     * reference to offscreenImage Graphics object
     */
    public Graphics offscreenGraphics = offscreenImage.getGraphics();
    /**
     * Horizontal shift of the track selection arrows, from 0 to 5 pixels. paintMenu advances it
     * every third frame counted in animTick and wraps it at 6.
     */
    private static int animFrame;
    /**
     * Frames counted by updateMenu on the track selection screen; paintMenu resets it to 0 when it
     * reaches 3.
     */
    private static int animTick = 0;
    /**
     * String indexes of the current menu's rows. They also act as row ids: updateMenuInput,
     * refreshValues and the race start copy switch on them to decide what a row edits.
     */
    public int[] keyCodes = null;
    /**
     * One entry per row. A first element of -2 means a bar in the 0..255 range, -1 a plain number,
     * and 46, 62 and 79 select special displays in drawMenuList. Otherwise the elements are string
     * indexes picked by values[row].
     */
    public int[][] actionTable = null;
    /**
     * Current value of each row, parallel to keyCodes. It is null when the menu has no editable
     * rows, which refreshValues and drawMenuList check before using it.
     */
    public int[] values = null;
    /**
     * Track index used for every per-track array here and for the track maps. A quick race draws
     * it with bound 17, and the championship steps it from 0 to 16.
     */
    public static int currentLevel = 0;
    /**
     * last track idx
     */
    public static int lastTrack = -1;
    /**
     * saved game data - poles
     */
    public static int[] poles = new int[17];
    /**
     * saved game data - wins
     */
    public static int[] wins = new int[17];
    /**
     * saved game data - score total
     */
    public static int[] scoreTotal = new int[17];
    /**
     * saved game data - number of races
     */
    public static int[] raceCount = new int[17];
    /**
     * saved game data - lap record per track, -1 none
     */
    public static int[] lapRecords = new int[17];
    /**
     * 0 for the settings-only flow from main menu item 3, 1 for a quick race, 2 for the flow from
     * item 1, and 3 for the championship. Results skip the ranking for 0 and award points only for
     * 3.
     */
    public static int raceMode = 0;
    /**
     * Bottom race panel, drawn at hudY. runLoadingStep derives hudY from its height, so it must be
     * loaded before a race starts.
     */
    public Image panelImage;
    /**
     * Top HUD image. paintHud also copies regions of it back over the bars before redrawing them.
     */
    public Image hudImage;
    public static boolean soundOn = true;
    public static boolean vibrateOn = true;
    /**
     * Saved as a length byte followed by one byte per character, so only the low 8 bits of each
     * char persist.
     */
    public static String playerName = "NAME";
    public static Sound sound;
    /**
     * Frames counted since the current 2 s window began. paintRace also uses its parity, painting
     * the HUD only on even counts.
     */
    public static long fpsCounter = 0L;
    public static long fpsWindowStart = 0L;
    public static long nowMillis = 0L;
    /**
     * Average frames per second over the last 2000 ms window; for example, 50 frames counted gives
     * 25.
     */
    public long fpsValue = 0L;
    /**
     * time at the start of the current game loop iteration
     */
    public static long frameTime = 0L;
    /**
     * runLoadingStep appends each race-loading step number here as it runs.
     */
    public String debugText = "No debug info";
    /**
     * Leftover partial physics-step time accumulated across frames
     */
    public static long accumulator = 0L;
    /**
     * Timestamp of the last physics-step attempt
     */
    public static long lastStepTime = 0L;
    /**
     * whether a paint is already in progress
     */
    public static boolean painting = false;
    /**
     * graphics context of the current paint call
     */
    public static Graphics screen = null;
    /**
     * x coordinates of the map track
     */
    private byte[][] trackXs = null;
    /**
     * y coordinates of the map track
     */
    private byte[][] trackYs = null;
    /**
     * max x for each track
     */
    private byte[] trackMaxX = null;
    /**
     * max y for each track
     */
    private byte[] trackMaxY = null;
    /**
     * Step counter shared by loadAssets (state 1) and runLoadingStep (state 4). Callers reset it
     * to 0 before entering state 4, and paintLoading scales its bar by loadStep / 5.
     */
    public static int loadStep = 0;
    /**
     * true once the startup assets are loaded
     */
    public boolean splashDone = false;
    /**
     * Guards updateResults so the ranking, points and statistics are computed once per results
     * screen. runLoadingStep clears it, and paintResults draws nothing until it is set.
     */
    public boolean roundStarted = false;
    /**
     * Set when a championship race is started from the settings pages, together with lapCount
     * forced to 2 and traffic turned off. It adds a line to the loading screen, hides positions in
     * the HUD and leaves the results screen blank.
     */
    public static boolean intro = false;
    /**
     * Player's championship points, added by updateResults and stored in the save record as one
     * byte. Opponents' points live in points.
     */
    public static int score = 0;
    /**
     * Finishing slots 0..22 for the 22 opponents plus the player. Each slot holds an opponent
     * index, or -1 for the player.
     */
    public int[] raceOrder = new int[23];
    /**
     * Finish time in ms for each raceOrder slot; -1 means the car did not finish.
     */
    public long[] finishTimes = new long[23];
    /**
     * Championship points per opponent index. They are zeroed when a championship is restarted or
     * completed.
     */
    public int[] points = new int[22];
    /**
     * Championship standings as opponent indexes plus -1 for the player, sorted by points in
     * updateResults and listed by paintScores.
     */
    public int[] order = new int[23];
    /**
     * Main menu row last confirmed. setMenu(0) restores it, so returning to the main menu keeps
     * the cursor there.
     */
    public int savedMenuIndex = 0;
    /**
     * Built from strings 125 to 129, each followed by '|', which is the line break character
     * passed to drawWrapped on the first about page.
     */
    public String aboutText = "";
    /**
     * In-race pause. The left soft key toggles it and the pause menu sets it. While it is set,
     * updateRace runs no physics and the HUD clock shows the time at pauseStart.
     */
    public static boolean pausedRace = false;
    public static boolean pitStopActive = false;
    /**
     * when the game was paused during race
     */
    public static long pauseStart = 0L;
    /**
     * when the game was resumed during race
     */
    public static long pauseEnd = 0L;
    /**
     * Forces paintHud to redraw every HUD part. It is set when a race starts or resumes and
     * cleared at the end of paintHud, after the bottom panel is drawn.
     */
    public static boolean needsRedraw = false;
    /**
     * Last drawn values of the HUD indicators. paintHud redraws a part only when its value
     * differs, and these are zeroed on race start and resume.
     */
    public int lastFuel;
    public int lastRevBar;
    public int lastDamage;
    public int lastCondition;
    /**
     * y coord for small hud top border
     */
    public int hudY = 0;
    /**
     * used for the blinking text on the splash screen
     */
    public long blinkTime = 0L;
    /**
     * whether the blinking text is currently visible
     */
    public boolean blinkOn = false;
    /**
     * Page number, 1 or 2, of the help screen (pageA) and the about screen (pageB). Paging forward
     * from page 2 returns to the main menu.
     */
    public int pageA = 1;
    public int pageB = 1;
    /**
     * First visible row of the 23-row ranking and standings lists. They show 10 rows, so the value
     * stays within 0..13.
     */
    public static int scrollOffset = 0;
    /**
     * While positive, updateInput discards all key state and counts this down once per frame.
     */
    public static int inputDelay = 0;
    /**
     * key events of the current game loop iteration
     */
    public static int keysPressed = 0;
    /**
     * key releases of the current game loop iteration
     */
    public static int keysReleased = 0;
    /**
     * keys that are held
     */
    public static int keysHeld = 0;
    /**
     * keys that were held on the previous game loop iteration
     */
    public static int keysPrev = 0;
    /**
     * set when the screen has to be repainted
     */
    public static boolean dirty;
    /**
     * Lap count chosen before a championship race replaced it with 2. saveGame stores this value
     * instead whenever lapCount is below 4.
     */
    public static int savedLapCount;
    /**
     * flag to set when the player edits his nickname
     */
    public static boolean nameEditing = false;
    /**
     * helper for changing nickname
     */
    public NameEditor nameEditor = null;
    /**
     * Loaded from /levels.lib on entering menu 11. placeImage is filled in the same place only for
     * standings 1 and 2.
     */
    public Image trophyImage;
    public Image placeImage;
    /**
     * Player's zero-based position in the standings, set from order after each championship race.
     * It starts at 22, the last of 23.
     */
    public int championshipPlace = 22;

    /**
     * Draws the map of the given track into the offscreen image
     */
    private void drawTrackFrame(int level) {
        // Clears the whole 75x42 image to black first, so the previous track's map never shows
        // through.
        offscreenGraphics.setColor(0);
        offscreenGraphics.fillRect(0, 0, 75, 42);
        offscreenGraphics.setColor(0xFFFFFF);
        // Joins consecutive points with lines; the last point is not joined back to the first.
        // Points are offset so the map's box centres on (37, 21). For example, a trackMaxX of 40
        // shifts x by 37 - 20 = 17, putting x 0..40 at 17..57.
        for (int i = 0; i < trackXs[level].length - 1; i++) {
            offscreenGraphics.drawLine(37 - (trackMaxX[level] >> 1) + trackXs[level][i], 21 - (trackMaxY[level] >> 1) + trackYs[level][i] - 1,
                    37 - (trackMaxX[level] >> 1) + trackXs[level][i + 1], 21 - (trackMaxY[level] >> 1) + trackYs[level][i + 1] - 1);
        }
    }

    /**
     * Constructor - initialize as a full canvas
     */
    public RallyCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which are the
        // game's only input path.
        super(false);
        setFullScreenMode(true);
        log("CGame() constructor ok!");
        instance = this;
        log("New CGame thread started...");
    }

    /**
     * Main game loop; separated rendering and game logic
     */
    public final void run() {
        log("start run()");
        // A second start of the thread would otherwise run two loops over the same static state.
        if (started) {
            return;
        }
        started = true;
        logInitEnd();
        log("Init game ok! _gameState = " + gameState);

        // gameState becomes 0 only from the exit confirmation. That ends the loop and falls
        // through to the save and exit below.
        while (gameState != 0) {
            // Captured first, so every update and paint in this frame shares one time base. The
            // race timers and the physics accumulator compare against it.
            frameTime = System.currentTimeMillis();
            Thread.yield();
            // The sleep is skipped too, so a hidden game spins on Thread.yield until resumeGame
            // clears the flag.
            if (paused) {
                continue;
            }

            // The counter wraps after the increment, so it runs 0..9999. The check in paint for
            // frameCounter > 1 is false for two frames after each wrap.
            frameCounter++;
            // Must run before the state dispatch, so every update method reads the same
            // keysPressed and keysReleased snapshot.
            updateInput();
            if (frameCounter >= 10000L) {
                frameCounter = 0L;
            }

            // Frame timing starts after input polling and covers both logic and painting. The
            // sleep below pads that total to 30 ms.
            long frameStartMillis = System.currentTimeMillis();

            // States 0, 5 and 7, and any unknown value, run no update here but still go through
            // the repaint below.
            switch (gameState) {
                case 1:
                    loadAssets();
                    break;
                case 2:
                    updateMenu();
                    break;
                case 3:
                    updateRace();
                    break;
                case 4:
                    runLoadingStep();
                    break;
                case 6:
                    updateResults();
                    break;
                case 8:
                    updateScores();
                    break;
                case 9:
                    updateTitle();
                    break;
                default:
                    break;
            }

            // the soft keys are released by the game itself on every frame
            keyReleased(-6);
            // Clearing these bits here means a soft key press appears in keysPressed for one frame
            // and in keysReleased on the next, even when the device never delivers the release
            // event.
            keyReleased(-7);

            // Counts loop frames for the FPS figure; paintRace also reads its parity.
            fpsCounter++;
            nowMillis = System.currentTimeMillis();
            if (nowMillis - fpsWindowStart >= 2000L) {
                // Example: 50 frames in the 2000 ms window gives 25.
                fpsValue = fpsCounter / 2L;
                fpsCounter = 0L;
                fpsWindowStart = nowMillis;
            }

            // serviceRepaints blocks until paint has run, so this frame's picture uses the state
            // just updated and finishes inside the frame's time.
            repaint();
            serviceRepaints();
            Thread.yield();

            // Example: a 12 ms frame sleeps 18 ms, while frames of 30 ms or more go straight on.
            // The loop therefore never runs faster than about 33 frames per second.
            int frameDuration = (int) (System.currentTimeMillis() - frameStartMillis);
            if (frameDuration < 30) {
                try {
                    Thread.sleep(30 - frameDuration);
                } catch (Exception e) {
                }
            }
        }

        // Reached only once gameState is 0, so progress is written before the MIDlet is destroyed.
        saveGame(true);
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Reads every track map from the given stream, or from the named resource when the stream is
     * null. Each record is a 4-byte little-endian point count, followed by all x bytes, then all y
     * bytes. Reading stops when a record's first byte is end of stream. Room is allocated for 20
     * tracks. Any exception is printed, and tracks read before it stay in place.
     */
    private void loadTracks(String resourceName, InputStream resourceStream) {
        trackXs = new byte[20][];
        trackYs = new byte[20][];
        trackMaxX = new byte[20];
        trackMaxY = new byte[20];

        int trackIndex = 0;

        try {
            // A non-null stream always takes priority; the name is used only as a fallback.
            InputStream trackStream = (resourceStream != null) ? resourceStream : getClass().getResourceAsStream(resourceName);

            /* read the number of points */
            int firstByte = trackStream.read();
            // Little-endian: bytes 0x2C, 0x01, 0, 0 give 44 + 256 = 300 points. The first byte is
            // kept separately so the loop can test it for end of stream (-1).
            int coordSize = firstByte + (trackStream.read() << 8) + (trackStream.read() << 16) + (trackStream.read() << 24);

            /* load all the tracks into memory */
            while (firstByte != -1) {
                trackXs[trackIndex] = new byte[coordSize];
                trackYs[trackIndex] = new byte[coordSize];

                /* read x coords */
                trackStream.read(trackXs[trackIndex], 0, coordSize);

                /* read y coords */
                trackStream.read(trackYs[trackIndex], 0, coordSize);

                /* calculate the map width and height */
                for (int i = 0; i < trackXs[trackIndex].length; i++) {
                    // Bytes are signed and the maxima start at 0, so a maximum is never negative.
                    // The maxima are taken before any reversal, which would not change them
                    // anyway.
                    if (trackXs[trackIndex][i] > trackMaxX[trackIndex]) {
                        trackMaxX[trackIndex] = trackXs[trackIndex][i];
                    }
                    if (trackYs[trackIndex][i] > trackMaxY[trackIndex]) {
                        trackMaxY[trackIndex] = trackYs[trackIndex][i];
                    }
                }

                // The reverseFlags entry for this track decides whether its point order is
                // flipped. That changes the order of the map lines and which point paintHud picks
                // for a given track position.
                if (reverseFlags[trackIndex]) {
                    // if flag set, reverse this track
                    for (int k = 0; k < coordSize / 2; k++) {
                        // Swaps point k with its mirror for both coordinates; with an odd count
                        // the middle point stays. For example, 5 points swap 0 with 4 and 1 with
                        // 3.
                        byte _x = trackXs[trackIndex][k];
                        trackXs[trackIndex][k] = trackXs[trackIndex][coordSize - k - 1];
                        trackXs[trackIndex][coordSize - k - 1] = _x;

                        byte _y = trackYs[trackIndex][k];
                        trackYs[trackIndex][k] = trackYs[trackIndex][coordSize - k - 1];
                        trackYs[trackIndex][coordSize - k - 1] = _y;
                    }
                }

                /* find the maximum map height */
                if (trackMaxY[trackIndex] > maxHeight) {
                    // maxHeight is the tallest map of all tracks. The track selection screen sizes
                    // its map band with it, so every track shares one layout.
                    maxHeight = trackMaxY[trackIndex];
                }

                trackIndex++;
                // Reads the next record header. The loop tests firstByte, so a stream that ends
                // right after a record stops cleanly.
                firstByte = trackStream.read();
                coordSize = firstByte + (trackStream.read() << 8) + (trackStream.read() << 16) + (trackStream.read() << 24);
            }

            trackStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from repaint(), paints onto screen
     *
     * @param g screen graphics context
     */
    public final void paint(Graphics g) {
        // If a paint is already running, this call does nothing, so the static screen context is
        // never swapped in mid-paint.
        if (painting) {
            return;
        }
        // Screens that paint only when dirty (menus and results) refresh on the frame after any
        // new key press.
        if (keysPressed != 0) {
            dirty = true;
        }
        painting = true;
        // Static helpers such as drawNumber, drawHeader and drawSoftKeys draw through this field,
        // so they are only valid during paint.
        screen = g;

        switch (gameState) {
            case 1:
                paintSplash();
                break;
            case 2:
                paintMenu();
                break;
            case 3:
                paintRace();
                break;
            case 4:
                paintLoading();
                break;
            case 6:
                // Results are repainted only after something marks them dirty; the flag is then
                // cleared.
                if (dirty) {
                    paintResults();
                    dirty = false;
                }
                break;
            case 8:
                paintScores();
                break;
            case 9:
                paintTitle();
                break;
            default:
                break;
        }
        painting = false;

        // The flag is dropped only once the loop has counted more than one frame.
        if (wasHidden && frameCounter > 1L) {
            log("_bWasHidden = false in PAINT");
            wasHidden = false;
        }
    }

    /**
     * One step of the staged asset loader, advances loadStep by one on each frame.
     */
    private void loadAssets() {
        // Each call runs exactly one step, spreading startup across frames so paintSplash can show
        // the splash meanwhile. Steps 0 to 7 load data or do nothing, and every later value is the
        // idle splash.
        switch (loadStep) {
            case 0:
                try {
                    // Opens /menu.lib. Later steps take its resources by index through
                    // resourceBytes or openStream, and free each one with releaseResource once it
                    // is decoded.
                    Assets.loadLibrary("/menu.lib", false);
                    splashImage = Image.createImage(Assets.resourceBytes(0), 0, Assets.resourceBytes(0).length);
                    Assets.releaseResource(0);
                } catch (Exception e) {
                    log("splash " + e);
                }
                break;
            case 1:
                // Step 1 loads the texts. The loop below zeroes menuValues, which step 6 later
                // fills from the car.
                strings = Assets.loadStrings(null, Assets.openStream(1));
                System.out.println("adasdasd");
                strings[126] = strings[126] + CMIDlet.instance.getAppProperty("MIDlet-Version");
                Assets.releaseResource(1);
                System.out.println("asdasd");
                for (int i = 0; i < menuValues.length; i++) {
                    menuValues[i] = 0;
                }
                break;
            case 2:
                try {
                    // fontMain takes its layout from resource 2 and its glyph image from resource
                    // 3. A failure is printed and loading carries on.
                    fontMain.load(null, null, Assets.openStream(2), Image.createImage(Assets.resourceBytes(3), 0, Assets.resourceBytes(3).length));
                    Assets.releaseResource(2);
                    Assets.releaseResource(3);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Frames 1 and 0 of resource 4 become the glyph images of fontMenu and fontText.
                // Both fonts read their layout from resource 5, so that stream is opened twice
                // before it is released.
                buttonSelImage = Assets.sliceImage(Assets.openStream(4), 0, 1);
                buttonImage = Assets.sliceImage(Assets.openStream(4), 0, 0);
                Assets.releaseResource(4);

                fontMenu.load(null, null, Assets.openStream(5), buttonSelImage);
                fontText.load(null, null, Assets.openStream(5), buttonImage);
                Assets.releaseResource(5);
                break;
            case 3:
                try {
                    backgroundImage = Image.createImage(Assets.resourceBytes(6), 0, Assets.resourceBytes(6).length);
                    Assets.releaseResource(6);
                    backgroundImage.getWidth();
                    backgroundHeight = backgroundImage.getHeight();

                    carImage = Image.createImage(Assets.resourceBytes(7), 0, Assets.resourceBytes(7).length);
                    Assets.releaseResource(7);
                    carWidth = carImage.getWidth();
                    carHeight = carImage.getHeight();
                    // The car panel sits flush with the right edge of the 176-pixel-wide screen.
                    // For example, a 70-pixel car gives panelX 106, the left edge of the panel and
                    // the right edge of the menu list.
                    panelX = 176 - carWidth;

                    cursorImage = Image.createImage(Assets.resourceBytes(8), 0, Assets.resourceBytes(8).length);
                    cursorWidth = cursorImage.getWidth();
                    Assets.releaseResource(8);
                } catch (Exception e) {
                    log("menu images: " + e);
                }
                break;
            case 4:
                // Sound must exist before updateTitle, which sets its enabled flag and may start
                // playback.
                sound = new Sound();
                Sound.configure(9, 2);
                try {
                    // Resource 11 supplies the stream, and /tracks.pak is only the fallback name.
                    // releaseAll then frees whatever remains of the menu library.
                    loadTracks("/tracks.pak", Assets.openStream(11));
                    Assets.releaseAll();
                } catch (Exception e) {
                    System.err.println("Error loading circuit picture!!!");
                }
                break;
            case 5:
                System.out.println("ajunge");
                // Lap records start at -1 (none). A first save with no record store therefore
                // writes -1 for every track, and refreshValues shows it as 0.
                for (int i = 0; i < lapRecords.length; i++) {
                    lapRecords[i] = -1;
                }
                System.out.println("ajunge");
                // race must exist before saveGame, which copies its car stats in either direction.
                race = new RaceScreen();

                // With no record store yet, the defaults are written; otherwise the saved data is
                // loaded over them.
                if (!hasSaveData()) {
                    saveGame(true);
                } else {
                    saveGame(false);
                }
                break;
            case 6:
                // menu values for the car setup
                for (int i = 0; i < GameData.switchIds.length; i++) {
                    // Step 6 copies the car's power, grip, acceleration and brakes into the
                    // matching rows of the car setup page, by row id.
                    switch (GameData.switchIds[i]) {
                        case 47:
                            menuValues[i] = race.power;
                            break;
                        case 48:
                            menuValues[i] = race.grip;
                            break;
                        case 49:
                            menuValues[i] = race.acceleration;
                            break;
                        case 51:
                            menuValues[i] = race.brakes;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 7:
                break;
            default:
                // Every step past 7 lands here: the blinking prompt is enabled and fire or 5 moves
                // on to state 9.
                splashDone = true;
                // FIRE or 5 leaves the splash screen
                if ((keysPressed & 0x80010) != 0) {
                    gameState = 9;
                }
                break;
        }
        // Runs for every step, so loadStep keeps counting while the default branch is hit on each
        // splash frame.
        loadStep++;
    }

    /**
     * Handles input on the title screen
     */
    private void updateTitle() {
        if (splashImage != null) {
            splashImage = null;
            System.gc();
        }

        // right soft key: continue without sound
        if ((keysPressed & 0x4000) != 0) {
            // The right soft key is tested first and returns, so pressing both in one frame
            // chooses the silent start.
            gameState = 2;
            soundOn = false;
            sound.enabled = soundOn;
            setMenu(0);
            return;
        }

        // left soft key or 5: continue with sound
        if ((keysPressed & 0x8010) != 0) {
            // Both branches enter the main menu through setMenu(0), which also sets the soft key
            // captions.
            gameState = 2;
            soundOn = true;
            sound.enabled = soundOn;
            sound.playLoop(0, -1);
            setMenu(0);
        }
    }

    /**
     * Returns steps + 1 colours fading linearly from colorA to colorB. Each ARGB channel is
     * interpolated in place, without shifting, and masked back to its own bits. For example, with
     * steps 2 from 0x000000 to 0x0000FF, blue is 0, then 255/2 = 127, then 255. steps must be
     * non-zero, since every channel divides by it.
     */
    private static int[] blendColors(int colorA, int colorB, int steps) {
        int a1 = colorA & 0xFF000000;
        int r1 = colorA & 0xFF0000;
        int g1 = colorA & 0xFF00;
        int b1 = colorA & 0xFF;

        int a2 = colorB & 0xFF000000;
        int r2 = colorB & 0xFF0000;
        int g2 = colorB & 0xFF00;
        int b2 = colorB & 0xFF;

        int[] result = new int[steps + 1];

        for (int index = 0; index < steps + 1; index++) {
            result[index] = ((a2 * index + a1 * (steps - index)) / steps) & 0xFF000000 |
                    ((r2 * index + r1 * (steps - index)) / steps) & 0xFF0000 |
                    ((g2 * index + g1 * (steps - index)) / steps) & 0xFF00 |
                    ((b2 * index + b1 * (steps - index)) / steps) & 0xFF;
        }

        return result;
    }

    /**
     * Advances race loading by one race.loadStep call per frame while it returns false. On the
     * frame it returns true, this sets up the race and enters state 3.
     */
    private void runLoadingStep() {
        System.out.println("loadingStep " + loadStep);
        debugText = debugText + " " + loadStep;
        // loadStep is advanced only while loading continues, so it keeps its last value once the
        // race starts.
        if (!race.loadStep(loadStep)) {
            loadStep++;
            return;
        }

        // Saves before the race starts, so the settings just chosen persist even if the race is
        // abandoned.
        saveGame(true);
        // The minimap is rendered once here, and paintHud copies it on each HUD paint.
        drawTrackFrame(currentLevel);
        blendColors(30101, 43223, 22);
        blendColors(700676, 16711936, 24);

        roundStarted = false;
        gameState = 3;
        sound.stopAll();
        // Clears input so the key that confirmed the race is not seen as a fresh press on the
        // first race frame.
        clearInput();
        // Starting the physics clock now keeps the loading time out of the accumulator.
        lastStepTime = frameTime;
        // Puts the panel flush with the bottom of the 220-pixel screen; for example, a 40-pixel
        // panel gives hudY 180.
        hudY = 220 - panelImage.getHeight();
        race.gearProgress = 0;
        lastRevBar = 0;
        lastDamage = 0;
        lastFuel = 0;
        needsRedraw = true;
        // The loop increments fpsCounter once more before this frame paints, making it 2. That
        // even count means the full HUD is painted on the first race frame.
        fpsCounter = 1L;
    }

    /**
     * Updates the race result screen and builds the ranking once per race
     */
    private void updateResults() {
        // The left soft key leaves this screen. Championship races go to the standings with the
        // list scrolled to the top; other modes go back to the main menu. Either way the race's
        // resources are freed.
        if ((keysPressed & 0x8000) != 0) {
            if (raceMode == 3) {
                race.freeGame();
                gameState = 8;
                scrollOffset = 0;
            } else {
                gameState = 2;
                setMenu(0);
                race.freeGame();
            }
        }

        // The up bits scroll the 23-row list up one row, stopping at 0.
        if ((keysPressed & 0x402) != 0 && scrollOffset > 0) {
            scrollOffset--;
        }

        // The down bits scroll down one row, stopping at 13, where the last 10 rows fill the list.
        if ((keysPressed & 0x880) != 0 && scrollOffset + 10 < 23) {
            scrollOffset++;
        }

        // Everything below runs once per results screen. Setting roundStarted also lets
        // paintResults draw, and setting dirty forces the first paint.
        if (roundStarted) {
            return;
        }

        roundStarted = dirty = true;
        // Counted for every race mode, before the mode checks below.
        raceCount[currentLevel]++;
        if (raceMode == 3) {
            // championship points by position ( 10, 8, 6, 5, 4, 3, 2, 1 )
            switch (race.playerPlace) {
                case 1:
                    score += 10;
                    wins[currentLevel]++;
                    break;
                case 2:
                    score += 8;
                    break;
                case 3:
                    score += 6;
                    break;
                case 4:
                    score += 5;
                    break;
                case 5:
                    score += 4;
                    break;
                case 6:
                    score += 3;
                    break;
                case 7:
                    score += 2;
                    break;
                case 8:
                    score++;
                    break;
                default:
                    break;
            }

            // Adds the whole running championship score, not just this race's points, to the
            // track's total.
            scoreTotal[currentLevel] += score;

            // Makes the next track the championship's resume point. After the last track (16),
            // lastTrack stays at 16.
            if (currentLevel + 1 < 17) {
                lastTrack = currentLevel + 1;
            }
        }

        // The settings-only mode has no opponents to rank, so it stops here.
        if (raceMode == 0) {
            return;
        }

        // generate the ranking table
        try {
            // The player's zero-based slot in raceOrder normally follows their place; for example,
            // place 3 gives slot 2.
            int car = race.playerPlace - 1;
            // In race states 3, 4 and 5 the player is placed behind every car still running. With
            // k retired opponents the slot is 22 - k; for example, 2 retired gives slot 20.
            if (RaceScreen.raceState == 5 || RaceScreen.raceState == 4 || RaceScreen.raceState == 3) {
                int finishedCount = 0;
                for (int idx = 0; idx < 22; idx++) {
                    if (race.opponents[idx].retired) {
                        finishedCount++;
                    }
                }
                car = 22 - finishedCount;
            }

            // -1 is used to represent the player
            raceOrder[car] = -1;

            // Only outside states 3, 4 and 5 is the player's time recorded. Otherwise -1 makes
            // paintRanking show the not-finished text.
            if (RaceScreen.raceState != 5 && RaceScreen.raceState != 4 && RaceScreen.raceState != 3) {
                finishTimes[car] = race.elapsedTime;
            } else {
                finishTimes[car] = -1L;
            }

            // Opponent order to be placed around the player; -1 marks an entry not filled yet.
            int[] indices = new int[22];
            for (int i = 0; i < 22; i++) {
                indices[i] = -1;
            }

            // Retired opponents fill indices from the end backwards. leaders drops by one for each
            // of opponents 0..2 that retired, so it equals how many of those three are still
            // running.
            int total = 22;
            int leaders = 3;
            for (int i = 0; i < 22; i++) {
                if (race.opponents[i].retired) {
                    indices[total - 1] = i;
                    total--;
                    leaders -= i < 3 ? 1 : 0;
                }
            }

            // random distinct order for the remaining opponents
            for (int i = 0; i < total; i++) {
                // The first leaders entries are drawn with bound 3 and the rest with bound 22, so
                // the front slots go to opponents 0..2 while any are running.
                if (i < leaders) {
                    indices[i] = Assets.nextInt(3);
                } else {
                    indices[i] = Assets.nextInt(22);
                }

                // If the drawn index is already present anywhere in indices, including the retired
                // ones at the end, i is decremented and the entry is redrawn. This keeps the order
                // a set of distinct running opponents.
                for (int k = 0; k < 22; k++) {
                    if (indices[k] == indices[i] && i != k) {
                        i--;
                        break;
                    }
                }
            }

            // Base time for spreading the opponents. When the player did not finish, it is twice
            // the track's targetTimes entry.
            long ourTime = finishTimes[car];
            if (RaceScreen.raceState == 5 || RaceScreen.raceState == 4 || RaceScreen.raceState == 3) {
                ourTime = 2 * targetTimes[currentLevel];
            }

            // Entry i goes to slot i while it is ahead of the player, and to slot i + 1 after,
            // skipping the player's slot. Times move away from ourTime by Assets.timeOffset, with
            // bounds growing 1000 ms per slot. With car 2, entry 0 gets ourTime - timeOffset(2000,
            // 1000) and entry 2 gets ourTime + timeOffset(1000, 0).
            for (int i = 0; i < 22; i++) {
                System.out.println("" + race.opponents[i].distance);
                if (i < car) {
                    raceOrder[i] = indices[i];
                    finishTimes[i] = ourTime - Assets.timeOffset((car - i) * 1000, (car - i - 1) * 1000);
                } else {
                    raceOrder[i + 1] = indices[i];
                    finishTimes[i + 1] = ourTime + Assets.timeOffset((i - car + 1) * 1000, (i - car) * 1000);
                }
            }

            // For each retired opponent found in the order, one more slot counting back from 22
            // gets -1. With k retired opponents, the last k times read as not finished.
            int last = 22;
            for (int i = 0; i < raceOrder.length; i++) {
                if (raceOrder[i] != -1 && race.opponents[raceOrder[i]].retired) {
                    finishTimes[last] = -1L;
                    last--;
                }
            }

            if (raceMode == 3) {
                System.out.println("ajunge la clasament");
                // Opponents in the first 8 slots earn points on the same 10 to 1 scale as the
                // player. Retired opponents and the player's -1 slot are skipped, since score was
                // already updated above.
                for (int i = 0; i < 23; i++) {
                    int idx = raceOrder[i];
                    if (idx != -1 && !race.opponents[idx].retired) {
                        switch (i) {
                            case 0:
                                points[idx] += 10;
                                break;
                            case 1:
                                points[idx] += 8;
                                break;
                            case 2:
                                points[idx] += 6;
                                break;
                            case 3:
                                points[idx] += 5;
                                break;
                            case 4:
                                points[idx] += 4;
                                break;
                            case 5:
                                points[idx] += 3;
                                break;
                            case 6:
                                points[idx] += 2;
                                break;
                            case 7:
                                points[idx]++;
                                break;
                            default:
                                break;
                        }
                    }
                }

                // The standings start as opponents 0..21, with the player as -1 in slot 22.
                for (int i = 0; i < 22; i++) {
                    order[i] = i;
                }
                order[22] = -1;

                // Sorts order by points, highest first. Each entry i is compared with every
                // earlier entry using its original value _a, and swapped forward whenever it is
                // larger, which keeps the prefix sorted. Equal points never swap. The player's
                // value is score.
                for (int i = 1; i < 23; i++) {
                    int _a;
                    if (order[i] == -1) {
                        _a = score;
                    } else {
                        _a = points[order[i]];
                    }

                    for (int k = 0; k < i; k++) {
                        int _b;
                        if (order[k] == -1) {
                            _b = score;
                        } else {
                            _b = points[order[k]];
                        }
                        if (_a > _b) {
                            int _z = order[k];
                            order[k] = order[i];
                            order[i] = _z;
                        }
                    }
                }

                // championshipPlace becomes the player's zero-based standing, e.g. 0 for first.
                for (int i = 0; i < 23; i++) {
                    if (order[i] == -1) {
                        championshipPlace = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("exceptie rezultate " + e.toString());
        }

        // Saved after every results computation, so statistics and championship progress persist.
        saveGame(true);
    }

    /**
     * Handles confirmation and value changes of the selected menu item
     */
    private void updateMenuInput() {
        // Fire or 5 confirms a row in any menu. The left soft key also confirms in menus 7 and 9.
        boolean doAction = (keysPressed & 0x80010) != 0
                || (keysPressed & 0x8000) != 0 && (menuId == 7 || menuId == 9);

        if (doAction) {
            // Acts on the selected row's id. Rows without a case here only change their value
            // further below.
            switch (keyCodes[selectedIndex]) {
                // Puts every bar value back to 125, near the middle of the 0..255 range the bars
                // step through.
                case 38:
                    for (int i = 0; i < values.length - 1; i++) {
                        values[i] = 125;
                    }
                    values[3] = 125;
                    break;
                case 114:
                    // resume the race
                    pauseEnd = frameTime;
                    // Adds the pause length to each start time so the timers ignore the paused
                    // span. For example, a pause from 10,000 to 13,500 ms moves all three 3,500 ms
                    // later.
                    RaceScreen.pitStartTime += pauseEnd - pauseStart;
                    race.lapStartTime += pauseEnd - pauseStart;
                    race.raceStartTime += pauseEnd - pauseStart;
                    pausedRace = false;
                    gameState = 3;
                    // Resetting the physics clock avoids catch-up steps for the pause. Zeroing the
                    // caches and setting needsRedraw makes the whole HUD draw again.
                    lastStepTime = frameTime;
                    lastRevBar = 0;
                    lastDamage = 0;
                    lastFuel = 0;
                    needsRedraw = true;
                    fpsCounter = 0L;
                    break;
                case 115:
                    // A race is running only behind the pause menu, so only there are its
                    // resources freed before the main menu.
                    if (menuId == 7) {
                        race.freeGame();
                    }
                    setMenu(0);
                    pausedRace = false;
                    return;
                case 141:
                    setMenu(10);
                    return;
                case 142:
                    // Continues the championship at lastTrack, on the track selection screen.
                    setMenu(1);
                    currentLevel = lastTrack;
                    return;
                case 185:
                    // The first confirm starts editing a copy of playerName and swaps the soft key
                    // captions. The second confirm stores the edited text and restores the
                    // captions.
                    if (!nameEditing) {
                        nameEditor = new NameEditor(playerName);
                        rightLabel = strings[186];
                        leftLabel = strings[187];
                    } else {
                        playerName = nameEditor.text;
                        rightLabel = strings[112];
                        leftLabel = "";
                    }
                    nameEditing = !nameEditing;
                    break;
                default:
                    break;
            }
        }

        // Menu 9 rows only trigger actions; they have no values to cycle.
        if (menuId == 9) {
            return;
        }

        // From keyMask: 0x1008 is key code -3 or 4, and 0x82030 is fire, key code -4, 5 or 6. So
        // fire and 5 also step a value forward after any action above.
        boolean selectPrev = (keysPressed & 0x1008) != 0;
        boolean selectNext = (keysPressed & 0x82030) != 0;

        if (!selectPrev && !selectNext) {
            return;
        }

        if (selectNext) {
            // Bar rows step by 5 up to 255. A bar already at 255 returns here, skipping the apply
            // switch.
            if (actionTable[selectedIndex][0] == -2) {
                // gradient bar
                if (values[selectedIndex] >= 255) {
                    return;
                }
                values[selectedIndex] += 5;
            } else {
                // List rows cycle through their choices. On the pit stop page (id 60) the first
                // stop lap (row 98) is capped at lapCount - 1 and the second stop lap (row 100) at
                // lapCount.
                int maxValue = actionTable[selectedIndex].length - 1;
                if (menuItems != null && menuItems[menuIndex] == 60) {
                    if (keyCodes[selectedIndex] == 98) {
                        maxValue = RaceScreen.lapCount - 1;
                    } else if (keyCodes[selectedIndex] == 100) {
                        maxValue = RaceScreen.lapCount;
                    }
                }

                if (values[selectedIndex] < maxValue) {
                    values[selectedIndex]++;
                    // the second pit lap must stay after the first one
                    if (keyCodes[selectedIndex] == 98 && values[selectedIndex] == values[selectedIndex + 2]) {
                        // Row 98 sits two rows above row 100. Raising the first stop onto the
                        // second pushes the second one lap later; for example, 4 and 4 become 4
                        // and 5.
                        values[selectedIndex + 2] = values[selectedIndex] + 1;
                    }
                } else {
                    // Past the top, the value wraps: normally to 0, and on the pit stop page row
                    // 98 to 2 and row 100 to the first stop lap + 1. With 6 laps, row 98 cycles
                    // 2..5; with the first stop at 3, row 100 cycles 4..6.
                    int wrapValue = (menuItems == null || menuItems[menuIndex] != 60 || keyCodes[selectedIndex] != 98) ? 0 : 1;
                    if (menuItems != null && menuItems[menuIndex] == 60) {
                        if (keyCodes[selectedIndex] == 100) {
                            wrapValue = values[selectedIndex - 2] + 1;
                        }
                        if (keyCodes[selectedIndex] == 98) {
                            wrapValue = 2;
                        }
                    }
                    values[selectedIndex] = wrapValue;
                }
            }
        }

        if (selectPrev) {
            // Bars step down by 5. Anything at or below 5 snaps to 0 and returns, skipping the
            // apply switch.
            if (actionTable[selectedIndex][0] == -2) {
                // gradient bar
                if (values[selectedIndex] <= 5) {
                    values[selectedIndex] = 0;
                    return;
                }
                values[selectedIndex] -= 5;
            } else {
                // The lower bound mirrors the wrap values above: 0 normally, and on the pit stop
                // page 2 for row 98 and the first stop lap + 1 for row 100. Stepping below it
                // wraps the value to the row's upper limit.
                int minValue = (menuItems == null || menuItems[menuIndex] != 60 || keyCodes[selectedIndex] != 98) ? 0 : 1;
                if (menuItems != null && menuItems[menuIndex] == 60) {
                    if (keyCodes[selectedIndex] == 100) {
                        minValue = values[selectedIndex - 2] + 1;
                    }
                    if (keyCodes[selectedIndex] == 98) {
                        minValue = 2;
                    }
                }

                if (values[selectedIndex] > minValue) {
                    values[selectedIndex]--;
                } else {
                    int maxValue = actionTable[selectedIndex].length - 1;
                    if (menuItems != null && menuItems[menuIndex] == 60) {
                        if (keyCodes[selectedIndex] == 98) {
                            maxValue = RaceScreen.lapCount - 1;
                        } else if (keyCodes[selectedIndex] == 100) {
                            maxValue = RaceScreen.lapCount;
                        }
                    }
                    values[selectedIndex] = maxValue;
                }
            }
        }

        // apply the changed value
        switch (keyCodes[selectedIndex]) {
            // Writes the changed value back to the live setting. For on/off rows, a value of 0
            // means on.
            case 33:
                RaceScreen.trafficEnabled = values[selectedIndex] == 0;
                return;
            case 34:
                ControlSettings.controlMode = (byte) values[selectedIndex];
                return;
            case 35:
                ControlSettings.difficulty = (byte) values[selectedIndex];
                return;
            case 36:
                RaceScreen.stuckCheck = values[selectedIndex] == 0;
                return;
            case 37:
                RaceScreen.damageEnabled = values[selectedIndex] == 0;
                return;
            case 47:
                return;
            case 48:
                race.grip = values[selectedIndex];
                return;
            case 49:
                race.acceleration = values[selectedIndex];
                return;
            case 51:
                race.brakes = values[selectedIndex];
                return;
            case 97:
                // Changing the stop count also keeps the second stop lap after the first.
                RaceScreen.pitStopsLeft = values[selectedIndex];
                if (RaceScreen.secondPitLap <= RaceScreen.firstPitLap) {
                    RaceScreen.secondPitLap = RaceScreen.firstPitLap + 1;
                    return;
                }
                break;
            case 98:
                RaceScreen.firstPitLap = values[selectedIndex];
                if (RaceScreen.secondPitLap <= RaceScreen.firstPitLap) {
                    RaceScreen.secondPitLap = RaceScreen.firstPitLap + 1;
                    // The second stop's row, two rows down, is updated so it shows the pushed lap.
                    values[selectedIndex + 2] = RaceScreen.secondPitLap;
                    return;
                }
                break;
            case 99:
                RaceScreen.firstStopAllowed = values[selectedIndex] == 0;
                return;
            case 100:
                RaceScreen.secondPitLap = values[selectedIndex];
                return;
            case 101:
                RaceScreen.secondStopAllowed = values[selectedIndex] == 0;
                return;
            case 105:
                soundOn = values[selectedIndex] == 0;
                sound.enabled = soundOn;
                return;
            case 106:
                vibrateOn = values[selectedIndex] == 0;
                return;
            case 107:
                // Lap presets apply only in race modes; in the settings-only flow the row changes
                // nothing.
                if (raceMode == 0) {
                    return;
                }

                // Preset 0 is 4 laps with one stop at lap 3. Preset 1 is 6 laps with one stop at
                // lap 4. Preset 2 is 8 laps with stops at laps 3 and 7.
                switch (values[selectedIndex]) {
                    case 0:
                        RaceScreen.lapCount = 4;
                        RaceScreen.pitStopsLeft = 1;
                        RaceScreen.firstPitLap = 3;
                        RaceScreen.firstStopAllowed = true;
                        break;
                    case 1:
                        RaceScreen.lapCount = 6;
                        RaceScreen.pitStopsLeft = 1;
                        RaceScreen.firstPitLap = 4;
                        RaceScreen.firstStopAllowed = true;
                        break;
                    case 2:
                        RaceScreen.lapCount = 8;
                        RaceScreen.pitStopsLeft = 2;
                        RaceScreen.firstPitLap = 3;
                        RaceScreen.secondPitLap = 7;
                        RaceScreen.firstStopAllowed = true;
                        RaceScreen.secondStopAllowed = true;
                        break;
                    default:
                        break;
                }
                if (RaceScreen.secondPitLap <= RaceScreen.firstPitLap) {
                    RaceScreen.secondPitLap = RaceScreen.firstPitLap + 1;
                }

                // Refreshes rows 1, 2 and 4 of this page, which this code treats as the stop
                // count, the first stop lap and the second stop lap.
                values[1] = RaceScreen.pitStopsLeft;
                values[2] = RaceScreen.firstPitLap;
                values[4] = RaceScreen.secondPitLap;
                return;
            case 115:
                setMenu(0);
                pausedRace = false;
                return;
            case 119:
                RaceScreen.fuelEnabled = values[selectedIndex] == 0;
                break;
            default:
                break;
        }
    }

    /**
     * Handles menu logic
     */
    private void updateMenu() {
        // down
        if ((keysPressed & 0x880) != 0) {
            // While the name is being edited, the down direction key (0x800) commits it, so the
            // digit 8 alone still goes to the editor.
            if (nameEditing && (keysPressed & 0x800) != 0) {
                playerName = nameEditor.text;
                nameEditing = false;
                rightLabel = strings[112];
                leftLabel = "";
            }

            // The selection moves when no edit is active, or when the direction key just ended
            // one. It wraps from the last row to 0.
            if (nameEditing && (keysPressed & 0x800) != 0 || !nameEditing) {
                if (selectedIndex < keyCodes.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }

                // skip the hidden pit stop items
                if (menuId == 2 && raceMode != 0 && menuItems[menuIndex] == 60 && selectedIndex >= keyCodes.length - (2 - RaceScreen.pitStopsLeft) * 2) {
                    // On the pit stop page in race modes, the last (2 - pitStopsLeft) * 2 rows are
                    // hidden, so moving into them wraps to 0. For example, 8 rows with one stop
                    // hide rows 6 and 7.
                    selectedIndex = 0;
                }

                if (menuId == 2 && raceMode != 0 && menuItems[menuIndex] == 60 && selectedIndex >= keyCodes.length - (2 - RaceScreen.pitStopsLeft) * 2) {
                    selectedIndex = 0;
                }
            }
        }

        // up
        if ((keysPressed & 0x402) != 0) {
            if (nameEditing && (keysPressed & 0x400) != 0) {
                playerName = nameEditor.text;
                nameEditing = false;
                rightLabel = strings[112];
                leftLabel = "";
            }

            // Up uses the same commit rule (0x400 versus the digit 2), and moving up from row 0
            // wraps to the last row.
            if (nameEditing && (keysPressed & 0x400) != 0 || !nameEditing) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = keyCodes.length - 1;
                }

                // With hidden pit stop rows, wrapping upward lands on the last visible row
                // instead; for example, 8 rows with no stops gives row 3.
                if (menuId == 2 && raceMode != 0 && menuItems[menuIndex] == 60 && RaceScreen.pitStopsLeft == 0 && selectedIndex > keyCodes.length - (2 - RaceScreen.pitStopsLeft) * 2) {
                    selectedIndex = keyCodes.length - (2 - RaceScreen.pitStopsLeft) * 2 - 1;
                }

                if (menuId == 2 && raceMode != 0 && menuItems[menuIndex] == 60 && RaceScreen.pitStopsLeft == 1 && selectedIndex > keyCodes.length - (2 - RaceScreen.pitStopsLeft) * 2) {
                    selectedIndex = keyCodes.length - (2 - RaceScreen.pitStopsLeft) * 2 - 1;
                }
            }
        }

        switch (menuId) {
            case 0:
                // main menu
                if ((keysPressed & 0x80010) == 0 && (keysPressed & 0x8000) == 0) {
                    break;
                }
                // Remembered so setMenu(0) can put the cursor back on this row.
                savedMenuIndex = selectedIndex;

                // paintMenu sets keyCodes to mainMenu on every main menu paint. That gives the
                // selection wrap above the main menu's row count and keeps selectedIndex valid
                // here.
                switch (GameData.mainMenu[selectedIndex]) {
                    case 0:
                        // quick race on a random track
                        raceMode = 1;
                        // A quick race skips the track and settings menus: 4 laps, one stop at lap
                        // 3, traffic on, and a track drawn with bound 17, going straight into race
                        // loading.
                        RaceScreen.lapCount = 4;
                        RaceScreen.pitStopsLeft = 1;
                        RaceScreen.firstPitLap = 3;
                        RaceScreen.trafficEnabled = true;
                        gameState = 4;
                        loadStep = 0;
                        intro = false;
                        currentLevel = Assets.nextInt(17);
                        sound.stopAll();
                        sound.play(0);
                        break;
                    case 1:
                        raceMode = 2;
                        menuItems = GameData.levelMenu;
                        setMenu(1);
                        sound.stopAll();
                        sound.play(0);
                        break;
                    case 2:
                        // championship
                        currentLevel = lastTrack;
                        // A championship with no saved track starts at track 0. Menu 9 is offered
                        // only when one is already under way (lastTrack of 0 or more).
                        if (currentLevel == -1) {
                            currentLevel = 0;
                        }
                        raceMode = 3;
                        menuItems = GameData.trackMenu;
                        System.out.println("LAST TRACK : " + lastTrack);
                        if (lastTrack >= 0) {
                            setMenu(9);
                        } else {
                            setMenu(1);
                        }
                        sound.stopAll();
                        sound.play(0);
                        break;
                    case 3:
                        raceMode = 0;
                        menuItems = GameData.settingsMenu;
                        // The settings-only flow sets race.frozen, which also stops onCollision
                        // from vibrating.
                        race.frozen = true;
                        setMenu(1);
                        sound.stopAll();
                        sound.play(0);
                        break;
                    case 4:
                        setMenu(3);
                        sound.stopAll();
                        sound.play(0);
                        break;
                    case 5:
                        setMenu(4);
                        sound.stopAll();
                        sound.play(0);
                        break;
                    case 6:
                        setMenu(5);
                        aboutText = "";
                        // The five entries are joined with '|' so drawWrapped breaks a line after
                        // each one.
                        for (int i = 0; i < 5; i++) {
                            aboutText += strings[125 + i] + "|";
                        }
                        sound.stopAll();
                        sound.play(0);
                        break;
                    case 7:
                        setMenu(6);
                        // The exit menu's rows are installed at once, so the confirm below indexes
                        // the right table.
                        keyCodes = GameData.exitMenu;
                        sound.stopAll();
                        sound.play(0);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // level selection
                animTick++;

                // The left soft key moves on to page 1 of the settings flow; page 0 is the list
                // drawn under the map.
                if ((keysPressed & 0x8000) != 0) {
                    setMenu(2);
                    selectPage(1);
                }

                if ((keysPressed & 0x4000) != 0) {
                    setMenu(0);
                }

                // the championship track can't be changed
                if (raceMode == 3) {
                    // The soft keys above still work in a championship; only the track change
                    // below is skipped.
                    return;
                }

                // Bits 0x1008 and 0x2020 step the track down or up within 0..levelNameIds.length -
                // 1. refreshValues then reloads the per-track statistics shown.
                if ((keysPressed & 0x1008) != 0 && currentLevel > 0) {
                    currentLevel--;
                    refreshValues();
                }

                if ((keysPressed & 0x2020) != 0 && currentLevel < GameData.levelNameIds.length - 1) {
                    currentLevel++;
                    refreshValues();
                    return;
                }
                break;
            case 2:
                // race settings
                if ((keysPressed & 0x8000) != 0) {
                    // The left soft key advances a page. On the last page it applies the settings
                    // and starts loading the race instead.
                    if (menuIndex < menuItems.length - 1) {
                        selectPage(menuIndex + 1);
                    } else {
                        // last page: apply the settings and start the race
                        for (int i = 0; i < values.length; i++) {
                            // Copies every row's value into the RaceScreen settings. On/off rows
                            // use 0 for on, and row 107 maps presets 0, 1 and 2 to 4, 6 and 8
                            // laps.
                            switch (keyCodes[i]) {
                                case 33:
                                    RaceScreen.trafficEnabled = values[i] == 0;
                                    break;
                                case 97:
                                    RaceScreen.pitStopsLeft = values[i];
                                    break;
                                case 98:
                                    RaceScreen.firstPitLap = values[i];
                                    break;
                                case 99:
                                    RaceScreen.firstStopAllowed = values[i] == 0;
                                    break;
                                case 100:
                                    RaceScreen.secondPitLap = values[i];
                                    break;
                                case 101:
                                    RaceScreen.secondStopAllowed = values[i] == 0;
                                    break;
                                case 107:
                                    switch (values[i]) {
                                        case 0:
                                            RaceScreen.lapCount = 4;
                                            break;
                                        case 1:
                                            RaceScreen.lapCount = 6;
                                            break;
                                        case 2:
                                            RaceScreen.lapCount = 8;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // A championship race is saved first. The chosen lap count is kept in
                        // savedLapCount while the race itself runs 2 laps without traffic, marked
                        // by intro.
                        if (raceMode == 3) {
                            saveGame(true);
                            gameState = 4;
                            loadStep = 0;
                            savedLapCount = RaceScreen.lapCount;
                            RaceScreen.lapCount = 2;
                            RaceScreen.trafficEnabled = false;
                            intro = true;
                            sound.stopAll();
                            sound.play(0);
                        } else {
                            gameState = 4;
                            loadStep = 0;
                            intro = false;
                            sound.stopAll();
                            sound.play(0);
                        }
                    }
                }

                // The right soft key pages back, and from page 1 it returns to track selection.
                if ((keysPressed & 0x4000) != 0) {
                    if (menuIndex > 1) {
                        selectPage(menuIndex - 1);
                    } else {
                        setMenu(1);
                    }
                }

                updateMenuInput();
                return;
            case 3:
            case 9:
                // While the name is being edited, every key goes to nameEditor.update; the right
                // soft key commits the text first.
                if (nameEditing) {
                    if ((keysPressed & 0x4000) != 0) {
                        playerName = nameEditor.text;
                        nameEditing = false;
                        rightLabel = strings[112];
                        leftLabel = "";
                    }
                    nameEditor.update(keysPressed, frameTime);
                    return;
                }

                // The right soft key leaves for the main menu. Row edits and actions go through
                // updateMenuInput.
                if ((keysPressed & 0x4000) != 0) {
                    setMenu(0);
                }

                updateMenuInput();
                return;
            case 4:
                // help pages
                if ((keysPressed & 0x8000) != 0) {
                    // The left soft key pages forward, changing the left caption on page 1; on
                    // page 2 it leaves for the main menu.
                    if (pageA == 1) {
                        leftLabel = strings[115];
                    } else if (pageA == 2) {
                        setMenu(0);
                    }
                    pageA++;
                }

                // The right soft key pages back; on page 1 it returns to the main menu instead.
                if ((keysPressed & 0x4000) != 0) {
                    if (pageA == 1) {
                        setMenu(0);
                    } else if (pageA == 2) {
                        leftLabel = strings[111];
                    }
                    pageA--;
                    return;
                }
                break;
            case 5:
                // about pages
                if ((keysPressed & 0x8000) != 0) {
                    // The about pages work the same way as the help pages, using pageB.
                    if (pageB == 1) {
                        leftLabel = strings[115];
                    } else if (pageB == 2) {
                        setMenu(0);
                    }
                    pageB++;
                }

                if ((keysPressed & 0x4000) != 0) {
                    if (pageB == 1) {
                        setMenu(0);
                    } else if (pageB == 2) {
                        leftLabel = strings[111];
                    }
                    pageB--;
                    return;
                }
                break;
            case 6:
                if ((keysPressed & 0x4000) != 0) {
                    setMenu(0);
                }

                // Only fire, 5 or the left soft key confirm the selected exit row.
                if ((keysPressed & 0x80010) == 0 && (keysPressed & 0x8000) == 0) {
                    break;
                }

                switch (GameData.exitMenu[selectedIndex]) {
                    case 103:
                        // leave the game loop
                        gameState = 0;
                        // gameState 0 ends the loop in run(), which then saves and destroys the
                        // MIDlet.
                        return;
                    case 104:
                        setMenu(0);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                updateMenuInput();
                return;
            case 8:
                // Fire or 5 applies the car setup through updateCarStats and returns to the race.
                // Resetting lastStepTime skips physics catch-up for the time spent here.
                if ((keysPressed & 0x80010) != 0) {
                    race.updateCarStats();
                    gameState = 3;
                    lastStepTime = frameTime;
                }

                updateMenuInput();
                return;
            case 10:
                // The right soft key (0x4000), or bit 0x200000, goes back to menu 9 without
                // restarting.
                if ((keysPressed & 0x204000) != 0) {
                    setMenu(9);
                    return;
                }

                // Confirm here is fire, 5 or the left soft key (0x88010).
                if ((keysPressed & 0x88010) != 0) {
                    switch (keyCodes[selectedIndex]) {
                        case 103:
                            // restart the championship
                            currentLevel = 0;
                            // Restarting clears all championship points and progress, then opens
                            // track selection at track 0.
                            lastTrack = 0;
                            for (int i = 0; i < 22; i++) {
                                points[i] = 0;
                            }
                            score = 0;
                            setMenu(1);
                            break;
                        case 104:
                            setMenu(9);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 11:
                // championship completed
                if ((keysPressed & 0x88010) != 0) {
                    // Completion clears championship progress and saves it. Setting lastTrack to
                    // -1 means the next championship starts without menu 9.
                    setMenu(0);
                    lastTrack = -1;
                    for (int i = 0; i < 22; i++) {
                        points[i] = 0;
                    }
                    score = 0;
                    saveGame(true);
                    leftLabel = strings[122];
                    rightLabel = "";
                    race.freeGame();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Enters a new menu and installs its items, action tables and values
     */
    public final void setMenu(int id) {
        // The selection resets on every menu change; menu 0 then restores savedMenuIndex.
        selectedIndex = 0;
        menuId = id;

        switch (menuId) {
            case 0:
                rightLabel = "";
                leftLabel = strings[113];
                selectedIndex = savedMenuIndex;
                break;
            case 1:
                rightLabel = strings[112];
                leftLabel = strings[122];
                // default laps
                RaceScreen.lapCount = 4;
                // Track selection resets the race to 4 laps with one stop at lap 3 and clears
                // RaceScreen's message and event indexes, before installing page 0 of the flow.
                RaceScreen.pitStopsLeft = 1;
                RaceScreen.firstPitLap = 3;
                RaceScreen.currentMessage = -1;
                RaceScreen.eventHead = -1;
                RaceScreen.eventTail = 0;
                RaceScreen.lastEventTime = -1L;
                selectPage(0);
                break;
            case 2:
                rightLabel = strings[112];
                leftLabel = strings[122];
                break;
            case 3:
                // Menus 3, 7 and 8 install their own row tables here, while menus 9 and 10 install
                // only keyCodes.
                keyCodes = GameData.optionsA;
                actionTable = GameData.actionsG;
                values = dataValues;
                rightLabel = strings[112];
                leftLabel = "";
                break;
            case 4:
                rightLabel = strings[112];
                leftLabel = strings[111];
                pageA = 1;
                break;
            case 5:
                rightLabel = strings[112];
                leftLabel = strings[111];
                pageB = 1;
                break;
            case 6:
                rightLabel = strings[112];
                leftLabel = strings[113];
                break;
            case 7:
                // pause menu
                keyCodes = GameData.optionsB;
                actionTable = GameData.actionsH;
                values = itemValues;
                rightLabel = "";
                leftLabel = strings[113];
                break;
            case 8:
                keyCodes = GameData.switchIds;
                actionTable = GameData.actionsC;
                values = menuValues;
                break;
            case 9:
                keyCodes = GameData.valueIdsB;
                rightLabel = strings[112];
                leftLabel = strings[113];
                break;
            case 10:
                keyCodes = GameData.valueIdsC;
                rightLabel = strings[112];
                leftLabel = strings[113];
                break;
            case 11:
                try {
                    // Menu 11 loads the trophy from /levels.lib. For standings 1 and 2 (second and
                    // third place) it also loads a place image; the winner (0) gets only the
                    // trophy. Any load failure is ignored.
                    Assets.loadLibrary("/levels.lib", false);
                    trophyImage = Image.createImage(Assets.resourceBytes(25), 0, Assets.resourceBytes(25).length);
                    Assets.releaseResource(25);

                    if (championshipPlace < 3) {
                        switch (championshipPlace) {
                            case 1:
                                placeImage = Image.createImage(Assets.resourceBytes(26), 0, Assets.resourceBytes(26).length);
                                Assets.releaseResource(26);
                                break;
                            case 2:
                                placeImage = Image.createImage(Assets.resourceBytes(27), 0, Assets.resourceBytes(27).length);
                                Assets.releaseResource(27);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }
        // Runs last, so the values shown match the current settings.
        refreshValues();
    }

    /**
     * Copies the current settings into the menu values
     */
    private void refreshValues() {
        // Menus without editable rows have nothing to fill.
        if (values == null || keyCodes == null) {
            return;
        }

        // values.length drives the loop, so keyCodes must be at least as long. Rows with other ids
        // keep their stored value.
        for (int i = 0; i < values.length; i++) {
            switch (keyCodes[i]) {
                case 13:
                    values[i] = poles[currentLevel];
                    break;
                case 14:
                    values[i] = wins[currentLevel];
                    break;
                case 15:
                    values[i] = scoreTotal[currentLevel];
                    break;
                case 16:
                    values[i] = raceCount[currentLevel];
                    break;
                case 33:
                    // On/off settings show as 0 for on and 1 for off, matching how updateMenuInput
                    // reads them back.
                    values[i] = RaceScreen.trafficEnabled ? 0 : 1;
                    break;
                case 36:
                    values[i] = RaceScreen.stuckCheck ? 0 : 1;
                    break;
                case 37:
                    values[i] = RaceScreen.damageEnabled ? 0 : 1;
                    break;
                case 97:
                    values[i] = RaceScreen.pitStopsLeft;
                    break;
                case 98:
                    values[i] = RaceScreen.firstPitLap;
                    break;
                case 99:
                    values[i] = RaceScreen.firstStopAllowed ? 0 : 1;
                    break;
                case 100:
                    values[i] = RaceScreen.secondPitLap;
                    break;
                case 101:
                    values[i] = RaceScreen.secondStopAllowed ? 0 : 1;
                    break;
                case 105:
                    values[i] = soundOn ? 0 : 1;
                    break;
                case 106:
                    values[i] = vibrateOn ? 0 : 1;
                    break;
                case 188:
                    // A missing lap record (-1) is shown as 0.
                    values[i] = lapRecords[currentLevel];
                    if (values[i] == -1) {
                        values[i] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs race input and fixed-step physics for state 3; the drawing happens in paintRace.
     */
    private void updateRace() {
        // The left soft key toggles the in-race pause. Unpausing shifts the start times by the
        // paused span, as the pause menu's resume does.
        if ((keysPressed & 0x8000) != 0) {
            pausedRace = !pausedRace;

            if (pausedRace) {
                pauseStart = frameTime;
            } else {
                pauseEnd = frameTime;
                RaceScreen.pitStartTime += pauseEnd - pauseStart;
                race.lapStartTime += pauseEnd - pauseStart;
                race.raceStartTime += pauseEnd - pauseStart;
            }
        }

        // right soft key opens the pause menu
        if ((keysPressed & 0x4000) != 0) {
            // The right soft key opens the pause menu. In race state 1, the time run since
            // raceStartTime is first added to elapsedTime.
            pausedRace = true;
            pauseStart = frameTime;
            if (RaceScreen.raceState == 1) {
                race.elapsedTime += frameTime - race.raceStartTime;
            }
            gameState = 2;
            setMenu(7);
        }

        if (!pausedRace) {
            // fixed 40 ms physics steps
            accumulator += frameTime - lastStepTime;
            // lastStepTime is not advanced while pausedRace is set, so the first frame after
            // unpausing sees the whole pause and hits the cap below.
            lastStepTime = frameTime;

            // After a gap longer than 1 s, the backlog drops to one 40 ms step instead of dozens
            // of catch-up steps.
            if (accumulator > 1000L) {
                accumulator = 40L;
            }
            // Example: 95 ms accumulated runs 2 steps and carries 15 ms into the next frame.
            while (accumulator >= 40L) {
                race.updatePhysics();
                accumulator -= 40L;
            }
        }
    }

    /**
     * race.render draws the scene every frame, and the HUD follows on every other frame.
     */
    private void paintRace() {
        race.render(screen);

        if (fpsCounter % 2L == 0L) {
            // Resets the clip to the full 176x220 screen, so the HUD is not limited by any clip
            // left by race.render.
            screen.setClip(0, 0, 176, 220);
            paintHud();
        }
    }

    /**
     * Draws a number right aligned at x, padding with blank cells up to the given digit count
     */
    private static void drawNumber(int x, int y, int number, int type, int zeroes) {
        int index = 0;

        // A do-while, so 0 still draws one digit. Digits go right to left in 6-pixel cells, and
        // each cell is cleared to black first.
        do {
            int value = number % 10;
            number /= 10;

            screen.setColor(0);
            screen.fillRect(x - index * 6, y, 6, 8);

            if (type == 0) {
                fontDigits.drawDigit(screen, value, x - index * 6, y);
            } else {
                fontSmall.drawDigit(screen, value, x - index * 6, y);
            }

            index++;
        } while (number != 0);

        // Clears blank cells until zeroes cells are used. For example, 7 with zeroes 3 draws the 7
        // at x and blanks x-6 and x-12; numbers with that many digits get no padding.
        for (; index != zeroes && index <= zeroes; index++) {
            screen.setColor(0);
            screen.fillRect(x - index * 6, y, 6, 8);
        }
    }

    /**
     * Formats milliseconds as m:ss:cc
     */
    public static String formatTime(long millis) {
        // The cast applies to millis before dividing. For example, 83,456 ms gives 83 s and 456
        // ms, which formats as 1:23:45; minutes are not padded.
        int totalSeconds = (int) millis / 1000;
        int remainder = (int) millis % 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int cents = remainder / 10;

        String result = "" + minutes + ":";

        if (seconds < 10) {
            result = result + "0" + seconds + ":";
        } else {
            result = result + seconds + ":";
        }

        if (cents < 10) {
            result = result + "0" + cents;
        } else {
            result = result + cents;
        }

        return result;
    }

    /**
     * Draws the race HUD over the scene. Panels and bars are redrawn only when their value changed
     * or needsRedraw is set; the digits, the minimap and the car dots are drawn on every HUD
     * paint.
     */
    private void paintHud() {
        // The damage and tyre block is redrawn when damage changed, or when tyreLife has dropped
        // below 5120 or 12800 since it was last drawn.
        if (needsRedraw || lastDamage != race.damage || race.tyreLife < 5120 && lastCondition > 5120
                || race.tyreLife < 12800 && lastCondition > 12800) {
            // Damage above 200 is red, above 100 green, otherwise white.
            if (race.damage > 200) {
                screen.setColor(0xFF0000);
            } else if (race.damage > 100) {
                screen.setColor(0xFF00);
            } else {
                screen.setColor(0xFFFFFF);
            }
            screen.fillRect(2, 23, 44, 16);

            // The tyres use the same colour scheme, with tyreLife thresholds of 5120 and 12800.
            if (race.tyreLife < 5120) {
                screen.setColor(0xFF0000);
            } else if (race.tyreLife < 12800) {
                screen.setColor(0xFF00);
            } else {
                screen.setColor(0xFFFFFF);
            }

            screen.fillRect(5, 20, 8, 5);
            screen.fillRect(5, 36, 8, 5);
            screen.fillRect(36, 21, 6, 4);
            screen.fillRect(36, 36, 6, 4);
            lastCondition = race.tyreLife;
            lastDamage = race.damage;
            // The hudImage overlay for this block is drawn over the fresh colours.
            screen.drawRegion(hudImage, 0, 20, 49, 22, 0, 0, 20, 0);
        }

        if (needsRedraw) {
            screen.drawImage(hudImage, 0, 0, 0);
        }

        screen.drawImage(offscreenImage, 101, 0, 0);

        screen.setColor(0xFFFFFF);

        // laps and positions
        if (raceMode != 0) {
            // After the last lap, the lap shown stays at lapCount.
            if (race.currentLap + 1 <= RaceScreen.lapCount) {
                drawNumber(23, 11, race.currentLap + 1, 0, 1);
            } else {
                drawNumber(23, 11, RaceScreen.lapCount, 0, 1);
            }
            drawNumber(39, 11, RaceScreen.lapCount, 0, 1);

            // Positions appear only with traffic on and outside a race marked by intro.
            if (RaceScreen.trafficEnabled && !intro) {
                drawNumber(77, 11, race.playerPlace, 0, 2);
                drawNumber(93, 11, race.opponentCount + 1, 0, 2);
            }
        }

        // fuel bar
        int fuelBar = (100 - (RaceScreen.fuel >> 8)) * 43 / 100;
        // The black part covers the used share of the 43-pixel fuel bar from its right end; for
        // example, fuel >> 8 of 50 gives (100 - 50) * 43 / 100 = 21 pixels. The bar is first
        // restored from hudImage.
        if (needsRedraw || lastFuel != fuelBar) {
            screen.drawRegion(hudImage, 56, 1, 43, 7, 0, 56, 1, 0);
            lastFuel = fuelBar;
            screen.setColor(0);
            screen.fillRect(99 - fuelBar, 1, fuelBar, 7);
        }
        drawNumber(40, 1, RaceScreen.fuel >> 8, 0, 2);

        // gearProgress 255 leaves no black, and 0 blackens 100 of the 101 pixels. The figure below
        // shows gearProgress * 18000 >> 8; for example, 128 gives 9000.
        int revBar = (255 - race.gearProgress) * 101 >> 8;
        if (needsRedraw || lastRevBar != revBar) {
            screen.drawRegion(hudImage, 0, 43, 101, 9, 0, 0, 43, 0);
            lastRevBar = revBar;
            screen.setColor(0);
            screen.fillRect(101 - revBar, 43, revBar, 9);
        }

        drawNumber(133, 44, race.gearProgress * 18000 >> 8, 0, 5);

        // race time
        int cents = 0;
        int minutes = 0;
        int seconds = 0;

        if (RaceScreen.raceState != 0) {
            long rawMs;
            // When paused, the clock shows the time up to pauseStart. It runs live only in state 3
            // outside race states 2 to 5. Otherwise it shows raceEndTime once race.initialized,
            // and the current time before that.
            if (pausedRace) {
                rawMs = pauseStart - race.raceStartTime;
            } else if (RaceScreen.raceState != 3 && RaceScreen.raceState != 2 && RaceScreen.raceState != 4
                    && RaceScreen.raceState != 5 && gameState == 3) {
                rawMs = frameTime - race.raceStartTime;
            } else {
                rawMs = (race.initialized ? race.raceEndTime : frameTime) - race.raceStartTime;
                RaceScreen.crashing = false;
            }

            // Example: 83,456 ms gives minutes 1, seconds 23 and cents 45, each digit drawn in its
            // own cell.
            int totalSeconds = (int) rawMs / 1000;
            int remainder = (int) rawMs % 1000;
            minutes = totalSeconds / 60;
            seconds = totalSeconds % 60;
            cents = remainder / 10;
        }

        drawNumber(91, 33, cents % 10, 0, 1);
        drawNumber(85, 33, cents / 10, 0, 1);
        drawNumber(75, 33, seconds % 10, 0, 1);
        drawNumber(69, 33, seconds / 10, 0, 1);
        drawNumber(59, 33, minutes % 10, 0, 1);
        drawNumber(53, 33, minutes / 10, 0, 1);

        // opponents on the map
        screen.setColor(0xFF00);
        for (int i = 0; i < race.opponents.length; i++) {
            if (race.opponents[i].retired) {
                continue;
            }

            // Each opponent's distance >> 8 is added to the player's segment and wrapped to the
            // lap. It is then scaled into the map as offset = segment * (points / 2) /
            // segmentCount, using point offset * 2. For example, 200 points, 100 segments and
            // segment 50 give point 100.
            int carDistance = (race.playerSegment + (race.opponents[i].distance >> 8)) % race.segmentCount;
            int thisOffset = carDistance * (trackXs[currentLevel].length / 2) / race.segmentCount;
            if (thisOffset >= 0 && thisOffset < trackXs[currentLevel].length) {
                // Draws a 3x3 dot centred on that point, aligned with the minimap copied to x 101.
                screen.fillRect(101 + (75 - trackMaxX[currentLevel]) / 2 + trackXs[currentLevel][thisOffset * 2] - 1,
                        (42 - trackMaxY[currentLevel]) / 2 + trackYs[currentLevel][thisOffset * 2] - 1, 3, 3);
            }
        }

        // player on the map
        int playerDistance = race.playerSegment % race.segmentCount;
        int playerOffset = playerDistance * (trackXs[currentLevel].length / 2) / race.segmentCount;
        screen.setColor(0xFF0000);
        // The player's dot uses the same mapping; a negative offset is skipped by the range check.
        if (playerOffset >= 0 && playerOffset < trackXs[currentLevel].length) {
            screen.fillRect(101 + (75 - trackMaxX[currentLevel]) / 2 + trackXs[currentLevel][playerOffset * 2] - 1,
                    (42 - trackMaxY[currentLevel]) / 2 + trackYs[currentLevel][playerOffset * 2] - 1, 3, 3);
        }

        if (needsRedraw) {
            screen.drawImage(panelImage, 0, hudY, 0);
            // Cleared only after the bottom panel is drawn, so a single HUD paint covers every
            // part.
            needsRedraw = !needsRedraw;
        }

        drawNumber(77, hudY + 10, race.gearIndex + 1, 1, 1);
        // Example: speed 100 gives 100 * 334 >> 8 = 130.
        drawNumber(97, hudY + 10, race.speed * 334 >> 8, 0, 3);
    }

    /**
     * Paints the splash screen
     */
    private void paintSplash() {
        if (splashImage != null) {
            screen.drawImage(splashImage, 0, 0, 0);
        }

        if (splashDone) {
            // toggle the text every 500 ms
            if (frameTime - blinkTime > 500L) {
                // Before splashDone is set, the prompt never shows, so it appears only once
                // loading has finished.
                blinkOn = !blinkOn;
                blinkTime = frameTime;
            }

            if (blinkOn) {
                fontMenu.drawString(screen, strings[153], 88, 62, 1);
            }
        }
    }

    /**
     * Paints the title screen
     */
    private void paintTitle() {
        screen.setColor(0xFFFFFF);
        // White background above the 17-pixel caption bar that starts at y 203.
        screen.fillRect(0, 0, 176, 208);
        fontText.drawString(screen, strings[132], 88, 110, 1);

        screen.setColor(0x3B6E);
        screen.fillRect(0, 203, 176, 17);

        drawSoftKeys(strings[103], strings[104]);
    }

    private void paintMenu() {
        // Menus repaint only when dirty, which is set by key presses, by resumeGame, and
        // continuously while the name editor is drawn.
        if (!dirty) {
            return;
        }
        dirty = false;

        // bottom taskbar and soft key labels
        screen.setColor(0x3B6E);
        screen.fillRect(0, 203, 176, 17);
        fontMenu.drawString(screen, leftLabel, 2, 218, 4);
        fontMenu.drawString(screen, rightLabel, 174, 218, 6);

        screen.fillRect(0, 0, 176, backgroundHeight);
        screen.drawImage(backgroundImage, 0, 0, 0);

        switch (menuId) {
            case 0: {
                // The main menu's rows are reinstalled on every paint; updateMenu relies on this
                // for its selection range.
                keyCodes = GameData.mainMenu;
                actionTable = null;
                values = null;

                screen.setColor(0xFFFFFF);
                screen.fillRect(0, backgroundHeight, panelX, 203 - backgroundHeight);
                fontText.drawString(screen, strings[115], panelX, backgroundHeight + 3, 2);

                // Rows are 11 pixels apart, starting 20 below the background. The cursor sits
                // cursorWidth + 1 pixels left of panelX, 2 pixels above its row.
                int listY = backgroundHeight + 20;
                for (int i = 0; i < GameData.mainMenu.length; i++) {
                    fontMain.drawString(screen, strings[GameData.mainMenu[i]], panelX - 2, listY + i * 11, 2);
                }

                screen.drawImage(cursorImage, panelX - 1 - cursorWidth, listY + selectedIndex * 11 - 2, 0);

                // car panel
                screen.setColor(0xB9E0);
                screen.fillRect(panelX, backgroundHeight, 176 - panelX, 203 - backgroundHeight);
                screen.drawImage(carImage, panelX, 203 - carHeight, 0);
                screen.setColor(0x3B6E);
                screen.drawLine(panelX, backgroundHeight, panelX, 203);
                return;
            }
            case 1: {
                // track selection
                screen.setColor(0xB9E0);
                // Box height is the 11-pixel title, the maxHeight map band and fixed margins of 1
                // + 10 + 2 + 10, the same for every track.
                int boxHeight = 11 + maxHeight + 1 + 10 + 2 + 10;
                screen.fillRect(0, backgroundHeight, 176, boxHeight);

                if (raceMode != 3) {
                    fontText.drawString(screen, strings[8], 88, backgroundHeight + 1, 1);
                } else {
                    fontText.drawString(screen, strings[131], 88, backgroundHeight + 1, 1);
                }

                screen.setColor(0x3B6E);
                int lineY = backgroundHeight + 1 + 10;
                screen.drawLine(0, lineY, 176, lineY);

                // track map, vertically centered
                screen.setColor(0xFFFFFF);
                // The map is centred on x 88 and vertically within the maxHeight band; for
                // example, maxHeight 40 and a 30-pixel map add 5.
                for (int j = 0; j < trackXs[currentLevel].length - 1; j++) {
                    screen.drawLine(88 - (trackMaxX[currentLevel] >> 1) + trackXs[currentLevel][j],
                            lineY + (maxHeight - trackMaxY[currentLevel]) / 2 + trackYs[currentLevel][j] + 5,
                            88 - (trackMaxX[currentLevel] >> 1) + trackXs[currentLevel][j + 1],
                            lineY + (maxHeight - trackMaxY[currentLevel]) / 2 + trackYs[currentLevel][j + 1] + 5);
                }

                int textY = lineY + (maxHeight + 10);

                // animated arrows to the previous/next track
                if (raceMode != 3) {
                    // The arrows are centred on the map band, and animFrame moves them outward.
                    int arrowY = textY - (maxHeight + 10) / 2;
                    screen.setColor(0x3B6E);

                    if (animTick == 3) {
                        animTick = 0;
                        animFrame++;
                    }
                    if (animFrame == 6) {
                        animFrame = 0;
                    }

                    // Each arrow is 6 vertical lines shrinking from 11 pixels to 1 (half height 5
                    // - i), forming a triangle. The left arrow appears only when a previous track
                    // exists, the right one only when a next track exists.
                    for (int i = 0; i <= 5; i++) {
                        int nHalf = 5 - i;
                        if (currentLevel > 0) {
                            screen.drawLine(10 - i - animFrame + 7, arrowY - nHalf, 10 - i - animFrame + 7, arrowY + nHalf);
                        }
                        if (currentLevel < GameData.levelNameIds.length - 1) {
                            screen.drawLine(166 + i + animFrame - 7, arrowY - nHalf, 166 + i + animFrame - 7, arrowY + nHalf);
                        }
                    }
                }

                textY += 11;
                fontText.drawString(screen, strings[GameData.levelNameIds[currentLevel]], 88, textY - 1, 5);
                screen.setColor(0);
                screen.drawLine(0, textY, 176, textY);
                // Lists page 0 of the flow under the track name, with at most 7 rows and no
                // cursor.
                drawMenuList(textY, 7, false);
                return;
            }
            case 2:
                screen.setColor(0xFFFFFF);
                screen.fillRect(0, backgroundHeight, 176, 220 - backgroundHeight - 17);
                screen.setColor(0xB9E0);
                // Page titles come from the current page id in menuItems.
                drawMenuList(drawHeader(menuItems[menuIndex]), 7, true);
                return;
            case 3:
                drawMenuList(drawHeader(4), -1, true);
                return;
            case 4: {
                // help pages
                int currentY = drawHeader(5);
                if (pageA == 1) {
                    fontText.drawWrapped(screen, strings[133], 10, currentY + 5, 156, 10, " .,;!?", '|', 0);
                    // Uses fontText.textHeight from the previous drawWrapped call as the y of the
                    // next paragraph.
                    currentY = fontText.textHeight;
                    fontText.drawWrapped(screen, strings[134], 10, currentY + 5, 156, 10, " .,;!?", '|', 0);
                    currentY = fontText.textHeight;
                    fontText.drawWrapped(screen, strings[135], 10, currentY + 5, 156, 10, " .,;!?", '|', 0);
                    return;
                }
                fontText.drawWrapped(screen, strings[136], 10, currentY + 5, 156, 10, " .,;!?", '|', 0);
                currentY = fontText.textHeight;
                fontText.drawWrapped(screen, strings[137], 10, currentY + 5, 156, 10, " .,;!?", '|', 0);
                return;
            }
            case 5: {
                // about pages
                int currentY = drawHeader(6);
                switch (pageB) {
                    case 1:
                        fontText.drawWrapped(screen, aboutText, 88, currentY + 30, 168, 10, " .!@", '|', 1);
                        break;
                    case 2:
                        fontText.drawWrapped(screen, strings[130], 88, currentY + 10, 174, 10, " .!@", '|', 1);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 6: {
                keyCodes = GameData.exitMenu;
                screen.setColor(0x3B6E);
                screen.fillRect(0, 0, 176, backgroundHeight);
                screen.drawImage(backgroundImage, 0, 0, 0);

                screen.setColor(0xFFFFFF);
                screen.fillRect(0, backgroundHeight, panelX, 203 - backgroundHeight);
                // The warning wraps within panelX - 7 pixels, and the exit rows start 20 below
                // where it ended.
                fontText.drawWrapped(screen, strings[118], panelX - 2, backgroundHeight + 3, panelX - 7, fontText.lineHeight + 4, " ", '|', 2);

                int listY = fontText.textHeight + 20;
                for (int i = 0; i < GameData.exitMenu.length; i++) {
                    fontMain.drawString(screen, strings[GameData.exitMenu[i]], panelX - 2, listY + i * 11, 2);
                }

                screen.drawImage(cursorImage, panelX - 1 - cursorWidth, listY + selectedIndex * 11 - 2, 0);

                screen.setColor(0xB9E0);
                screen.fillRect(panelX, backgroundHeight, 176 - panelX, 203 - backgroundHeight);
                screen.drawImage(carImage, panelX, 203 - carHeight, 0);
                screen.setColor(0x3B6E);
                screen.drawLine(panelX, backgroundHeight, panelX, 203);
                return;
            }
            case 7:
                drawMenuList(drawHeader(116), -1, true);
                return;
            case 8:
                drawMenuList(drawHeader(59), -1, true);
                return;
            case 9:
                drawMenuList(drawHeader(2), -1, true);
                return;
            case 10:
                drawMenuList(drawHeader(117), -1, true);
                return;
            case 11:
                // championship completed
                screen.setColor(0xB9E0);
                screen.fillRect(0, backgroundHeight, 176, 203 - backgroundHeight);
                screen.drawImage(backgroundImage, 0, 0, 0);

                // The trophy is centred on (88, 110).
                screen.drawImage(trophyImage, 88 - trophyImage.getWidth() / 2, 110 - trophyImage.getHeight() / 2, 0);
                fontText.drawString(screen, strings[189], 88, 168, 1);

                if (championshipPlace != 0) {
                    screen.setColor(0xB9E0);
                    // For standings other than first, a 32x53 area 24 pixels into the trophy is
                    // repainted. From fourth place down, the text is the place number plus a
                    // suffix string.
                    screen.fillRect(88 - trophyImage.getWidth() / 2 + 24, 110 - trophyImage.getHeight() / 2, 32, 53);

                    switch (championshipPlace) {
                        case 1:
                            screen.drawImage(placeImage, 88 - trophyImage.getWidth() / 2 + 24, 110 - trophyImage.getHeight() / 2, 0);
                            fontText.drawString(screen, strings[190], 88, 178, 1);
                            return;
                        case 2:
                            screen.drawImage(placeImage, 88 - trophyImage.getWidth() / 2 + 24, 110 - trophyImage.getHeight() / 2, 0);
                            fontText.drawString(screen, strings[191], 88, 178, 1);
                            return;
                        default:
                            fontText.drawString(screen, (championshipPlace + 1) + strings[192], 88, 178, 1);
                            return;
                    }
                }

                // Reached only for the winner (0).
                fontText.drawString(screen, strings[193], 88, 178, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Paints the championship standings
     */
    private void paintScores() {
        screen.setColor(0x3B6E);
        screen.fillRect(0, 203, 176, 17);
        screen.fillRect(0, 0, 176, backgroundHeight);
        screen.drawImage(backgroundImage, 0, 0, 0);
        screen.drawImage(carImage, panelX, 203 - carHeight, 0);

        drawSoftKeys(strings[122], strings[115]);

        // Standings rows start 15 pixels below the header line.
        int rowY = drawHeader(120);
        rowY += 15;

        // scroll arrows
        for (int s = 0; s <= 5; s++) {
            // The up arrow shows when rows are scrolled off the top; the down arrow shows while
            // rows remain below.
            if (scrollOffset > 0) {
                screen.drawLine(161 + s, rowY - s - 3, 171 - s, rowY - s - 3);
            }
            if (scrollOffset + 10 < 23) {
                screen.drawLine(161 + s, rowY + 110 + s + 2, 171 - s, rowY + 110 + s + 2);
            }
        }

        for (int i = 0; i < 10; i++) {
            // Row i shows standings entry i + scrollOffset, where -1 is the player's name and
            // score.
            int playerIndex = order[i + scrollOffset];
            String name;
            String pointsText;
            if (playerIndex == -1) {
                name = playerName;
                pointsText = "" + score;
            } else {
                name = strings[163 + playerIndex];
                pointsText = "" + points[playerIndex];
            }

            fontMenu.drawString(screen, "" + (i + 1 + scrollOffset) + ".", 3, rowY, 0);
            fontMenu.drawString(screen, name, 21, rowY, 0);
            fontMenu.drawString(screen, pointsText, 174, rowY, 2);
            rowY += 11;
        }
    }

    /**
     * Handles the standings screen: scrolling, leaving for the main menu, and moving on through
     * the championship.
     */
    private void updateScores() {
        if ((keysPressed & 0x402) != 0 && scrollOffset > 0) {
            scrollOffset--;
        }

        if ((keysPressed & 0x880) != 0 && scrollOffset + 10 < 23) {
            scrollOffset++;
        }

        // The right soft key (or bit 0x200000) returns to the main menu. Setting selectedIndex to
        // 0 here overrides the restored savedMenuIndex.
        if ((keysPressed & 0x204000) != 0) {
            setMenu(0);
            gameState = 2;
            selectedIndex = 0;
            return;
        }

        // Confirm opens track selection for the next track, or the completion screen (menu 11)
        // after track 16.
        if ((keysPressed & 0x88010) != 0) {
            if (currentLevel + 1 < 17) {
                // next championship track
                gameState = 2;
                menuItems = GameData.trackMenu;
                currentLevel++;
                setMenu(1);
                return;
            }

            setMenu(11);
            gameState = 2;
        }
    }

    /**
     * Draws the item list of the current menu below startY, showing at most itemNo items (-1 for all)
     */
    private void drawMenuList(int startY, int itemNo, boolean cursor) {
        // The list area runs from startY down to the 17-pixel caption bar at the bottom.
        int panelY = startY;
        int panelHeight = 220 - panelY - 17;

        screen.setColor(0xFFFFFF);
        // White list on the left of panelX, blue panel on the right, with the separator line at
        // panelX - 2.
        screen.fillRect(0, panelY + 1, panelX - 1, panelHeight - 1);
        screen.setColor(0xB9E0);
        screen.fillRect(panelX - 1, panelY + 1, 176 - panelX + 1, panelHeight - 1);

        screen.setColor(0x3B6E);
        screen.drawLine(panelX - 2, panelY, panelX - 2, panelY + panelHeight);

        // The car image appears only in menus 2, 3, 7, 9 and 10.
        if (menuId == 2 || menuId == 3 || menuId == 7 || menuId == 9 || menuId == 10) {
            screen.drawImage(carImage, panelX, 203 - carHeight, 0);
        }

        startY += 5;
        int optionCount = keyCodes.length;
        int startOption = 0;

        // scroll so the selected item stays visible
        if (itemNo != -1 && selectedIndex >= itemNo) {
            // Scrolls so the selection is the last visible row; for example, itemNo 7 with row 9
            // selected shows rows 3..9.
            startOption = selectedIndex - itemNo + 1;
        }

        // End index, exclusive, capped at the row count; itemNo -1 shows every row.
        int numberOfOptions = startOption + itemNo;
        if (itemNo == -1 || numberOfOptions > keyCodes.length) {
            numberOfOptions = keyCodes.length;
        }

        // hide the unused pit stop items
        if (menuId == 2 && raceMode != 0 && menuItems[menuIndex] == 60 && RaceScreen.pitStopsLeft == 1) {
            // One stop hides the last 2 rows and no stops hide the last 4, matching the selection
            // limits in updateMenu.
            numberOfOptions = keyCodes.length - 2;
            optionCount = keyCodes.length - 2;
        } else if (menuId == 2 && raceMode != 0 && menuItems[menuIndex] == 60 && RaceScreen.pitStopsLeft == 0) {
            numberOfOptions = keyCodes.length - 4;
            optionCount = keyCodes.length - 4;
        }

        screen.setColor(0x3B6E);

        // The up triangle shows when rows are scrolled off the top.
        if (startOption != 0) {
            screen.fillTriangle(3, startY, 0, startY + 6, 6, startY + 6);
        }

        // The down triangle shows when visible rows end before the last row.
        if (numberOfOptions != optionCount) {
            screen.fillTriangle(3, startY + itemNo * 11, 0, startY + itemNo * 11 - 6, 6, startY + itemNo * 11 - 6);
        }

        for (int i = startOption; i < numberOfOptions; i++) {
            fontMain.drawString(screen, strings[keyCodes[i]], panelX - 4, startY, 2);

            if (actionTable != null && values != null) {
                switch (actionTable[i][0]) {
                    case -2: {
                        // value bar
                        int barMax = carWidth - 4;
                        // Bar width scales 0..255 to carWidth - 4; for example, value 128 with a
                        // 70-pixel car gives 128 * 66 >> 8 = 33.
                        int barWidth = values[i] * barMax >> 8;
                        screen.setColor(0x3B6E);
                        screen.fillRect(panelX, startY - 1 - 2, barWidth, 9);
                        screen.setColor(0xFFFFFF);
                        break;
                    }
                    case -1:
                        // numeric value
                        if (menuId != 1 && selectedIndex == i) {
                            // A selected numeric row gets angle brackets, except on track
                            // selection. Lap record rows (188) are shown through formatTime.
                            if (keyCodes[i] == 188) {
                                fontMain.drawString(screen, "<" + formatTime(values[i]) + ">", panelX + 2, startY, 0);
                                break;
                            }
                            fontMain.drawString(screen, "<" + values[i] + ">", panelX + 2, startY, 0);
                            break;
                        }
                        if (keyCodes[i] == 188) {
                            fontMain.drawString(screen, formatTime(values[i]), panelX + 2, startY, 0);
                            break;
                        }
                        fontMain.drawString(screen, "" + values[i], panelX + 2, startY, 0);
                        break;
                    // Row 185 shows the player's name or the live editor; other rows of this kind
                    // show the chosen string.
                    case 46:
                        if (keyCodes[i] == 185) {
                            if (nameEditing) {
                                nameEditor.draw(screen, panelX, startY, fontMain, 0);
                                dirty = true;
                                break;
                            }
                            fontMain.drawString(screen, playerName, panelX, startY, 0);
                            break;
                        }
                        fontMain.drawString(screen, strings[actionTable[i][values[i]]], panelX, startY, 0);
                        break;
                    // These rows show a per-track string, offset from 62 or 79 by currentLevel.
                    case 62:
                        fontMain.drawString(screen, strings[62 + currentLevel], panelX, startY, 0);
                        break;
                    case 79:
                        fontMain.drawString(screen, strings[79 + currentLevel], panelX, startY, 0);
                        break;
                    default:
                        if (menuId != 1 && selectedIndex == i) {
                            fontMain.drawString(screen, "<" + strings[actionTable[i][values[i]]] + ">", panelX, startY, 0);
                            break;
                        }
                        fontMain.drawString(screen, strings[actionTable[i][values[i]]], panelX, startY, 0);
                        break;
                }
            }
            startY += 11;
        }

        // The cursor y is measured from the first visible row, so it follows the scrolling above.
        int cursorY = panelY + 5 + (selectedIndex - startOption) * 11 - 2;
        if (cursor) {
            screen.drawImage(cursorImage, panelX - 1 - cursorWidth, cursorY, 0);
        }
    }

    /**
     * Clears the menu area and draws a title bar, returns the y of the line below it
     */
    private int drawHeader(int messageIndex) {
        // Clears from the bottom of the background image to the top of the 17-pixel caption bar.
        screen.setColor(0xFFFFFF);
        screen.fillRect(0, backgroundHeight, 176, 220 - backgroundHeight - 17);
        screen.setColor(0xB9E0);
        screen.fillRect(0, backgroundHeight, 176, 11);

        fontText.drawString(screen, strings[messageIndex], 88, backgroundHeight + 1, 1);
        screen.setColor(0x3B6E);
        // Example: backgroundHeight 60 returns 71, the y callers start their content from.
        int pixelOffset = backgroundHeight + 1 + 10;
        screen.drawLine(0, pixelOffset, 176, pixelOffset);
        return pixelOffset;
    }

    /**
     * Installs the items of page index of the race settings
     */
    private void selectPage(int index) {
        // Clearing first means an unknown page id leaves no stale tables installed.
        selectedIndex = 0;
        keyCodes = null;
        actionTable = null;
        values = null;

        // Page 34 has a separate championship variant, and page 60 differs between race modes and
        // the settings-only flow.
        switch (menuItems[index]) {
            case 34:
                if (raceMode == 3) {
                    keyCodes = GameData.menuIdsB;
                    actionTable = GameData.actionsB;
                    values = rankingValues;
                    break;
                }
                keyCodes = GameData.menuIdsA;
                actionTable = GameData.actionsA;
                values = optionValues;
                break;
            case 58:
                keyCodes = GameData.valueIds;
                actionTable = GameData.actionsD;
                values = trackValues;
                break;
            case 59:
                keyCodes = GameData.switchIds;
                actionTable = GameData.actionsC;
                values = menuValues;
                break;
            case 60:
                if (raceMode != 0) {
                    keyCodes = GameData.valueIdsD;
                    actionTable = GameData.actionsE;
                    values = settingValues;
                    break;
                }
                keyCodes = GameData.valueIdsE;
                actionTable = GameData.actionsF;
                values = settingValuesB;
                break;
            default:
                break;
        }

        // Fills the new rows from the live settings before the page index changes.
        refreshValues();
        menuIndex = index;
    }

    private static void paintLoading() {
        screen.setColor(0xFFFFFF);
        screen.fillRect(0, 0, 176, 220);

        // loading bar
        screen.setColor(0x3B6E);
        // Example: loadStep 2 fills 132 * 2 / 5 = 52 pixels of the 132-pixel frame.
        screen.fillRect(22, 165, 132 * loadStep / 5, 5);
        screen.setColor(0);
        screen.drawRect(22, 165, 132, 5);

        fontText.drawString(screen, strings[154] + "...", 88, 175, 1);

        if (intro) {
            fontText.drawString(screen, strings[161], 88, 135, 1);
        }

        // The track name is shown while it loads.
        fontText.drawString(screen, strings[GameData.levelNameIds[currentLevel]], 88, 147, 1);
    }

    /**
     * Paints the race ranking with finish times
     */
    private void paintRanking() {
        // scroll arrows
        for (int s = 0; s <= 5; s++) {
            // Scroll arrows mirror those in paintScores, placed relative to the ranking's first
            // row at backgroundHeight + 35.
            if (scrollOffset > 0) {
                screen.drawLine(161 + s, backgroundHeight + 35 - s - 4, 171 - s, backgroundHeight + 35 - s - 4);
            }
            if (scrollOffset + 10 < 23) {
                screen.drawLine(161 + s, backgroundHeight + 35 + 110 + s + 2, 171 - s, backgroundHeight + 35 + 110 + s + 2);
            }
        }

        // Shows 10 rows, 11 pixels apart, starting at backgroundHeight + 35.
        for (int i = 0; i < 10; i++) {
            int index = i + scrollOffset;
            fontText.drawString(screen, "" + (index + 1) + ".", 3, backgroundHeight + 35 + i * 11, 0);

            // -1 marks the player's slot, shown with playerName.
            int playerNum = raceOrder[index];
            String name;
            if (playerNum == -1) {
                name = playerName;
            } else {
                name = strings[163 + playerNum];
            }
            fontText.drawString(screen, name, 21, backgroundHeight + 35 + i * 11, 0);

            // -1 marks a car that didn't finish
            if (finishTimes[index] != -1L) {
                fontText.drawString(screen, formatTime(finishTimes[index]), 173, backgroundHeight + 35 + i * 11, 2);
            } else {
                fontText.drawString(screen, strings[159], 173, backgroundHeight + 35 + i * 11, 2);
            }
        }
    }

    private void paintResults() {
        // Nothing is drawn until updateResults has run for this race, and nothing at all for a
        // race marked by intro.
        if (!roundStarted) {
            return;
        }

        if (!intro) {
            screen.setColor(0x3B6E);
            screen.fillRect(0, 0, 176, backgroundHeight);
            screen.drawImage(backgroundImage, 0, 0, 0);
            screen.fillRect(0, 203, 176, 17);

            if (raceMode == 3) {
                drawSoftKeys(strings[120], "");
            } else {
                drawSoftKeys(strings[115], "");
            }

            int currentY = drawHeader(121);
            screen.setColor(0);
            fontText.drawString(screen, strings[GameData.levelNameIds[currentLevel]], 88, currentY + 2, 1);

            // With traffic on, the ranking is shown. Otherwise the screen shows either the
            // out-of-fuel text, when fuel is negative, or the elapsed time.
            if (RaceScreen.trafficEnabled) {
                paintRanking();
                return;
            }

            if (RaceScreen.fuel < 0) {
                fontMenu.drawString(screen, strings[123], 10, 95, 0);
                return;
            }

            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x 88.
            screen.drawString(strings[156] + " = " + formatTime(race.elapsedTime), 88, 95, 17);
        }
    }

    /**
     * Clears the keyboard states
     */
    public static void clearInput() {
        // Used when a race starts and on resume, so keys held earlier are not seen as new presses.
        keysPrev = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Updates the key event variables, called once per game loop iteration before any menu action.
     */
    private void updateInput() {
        if (inputDelay > 0) {
            clearInput();
            inputDelay--;
            return;
        }
        // Edge detection. For example, prev 0x10 and held 0x810 give pressed 0x800 and released 0,
        // and prev becomes 0x810.
        keysPressed = ~keysPrev & keysHeld;
        keysReleased = keysPrev & ~keysHeld;
        keysPrev = keysHeld;
    }

    /**
     * Called when a key is pressed.
     */
    public final void keyPressed(int keyCode) {
        // Key code -11 is ignored entirely.
        if (keyCode == -11) {
            return;
        }
        // keyMask returns a long; the compound assignment narrows it to int, which holds every
        // mask it returns.
        keysHeld |= keyMask(keyCode);
        // Set even for unmapped keys, whose mask is 0, so any key press repaints menu screens.
        dirty = true;
    }

    /**
     * Called when a key is released.
     */
    public final void keyReleased(int keyCode) {
        keysHeld &= ~keyMask(keyCode);
    }

    /**
     * Maps a key code to its bit in the key masks
     */
    private static long keyMask(int keyCode) {
        // Each key code has its own bit, so callers can test unions such as 0x80010 (fire or 5).
        // Codes not listed map to 0.
        switch (keyCode) {
            case -8:
                return 0x100000L;
            case -7:
                // right soft key
                return 0x4000L;
            case -6:
                // left soft key
                return 0x8000L;
            case -5:
                // fire
                return 0x80000L;
            case -4:
                return 0x2000L;
            case -3:
                return 0x1000L;
            case -2:
                return 0x800L;
            case -1:
                return 0x400L;
            case Canvas.KEY_POUND:
                return 0x20000L;
            case Canvas.KEY_STAR:
                return 0x10000L;
            case Canvas.KEY_NUM0:
                return 0x200L;
            case Canvas.KEY_NUM1:
                return 0x1L;
            case Canvas.KEY_NUM2:
                return 0x2L;
            case Canvas.KEY_NUM3:
                return 0x4L;
            case Canvas.KEY_NUM4:
                return 0x8L;
            case Canvas.KEY_NUM5:
                return 0x10L;
            case Canvas.KEY_NUM6:
                return 0x20L;
            case Canvas.KEY_NUM7:
                return 0x40L;
            case Canvas.KEY_NUM8:
                return 0x80L;
            case Canvas.KEY_NUM9:
                return 0x100L;
            default:
                return 0L;
        }
    }

    /**
     * The Display calls this method just before this canvas is made visible.
     */
    public final void showNotify() {
        resumeGame();
    }

    /**
     * The Display calls this method just before this canvas is hidden.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Called when the canvas becomes hidden; a running race goes to the pause menu.
     */
    public final void pauseGame() {
        // Stops the loop's work. A running race is switched to the pause menu, so the player
        // returns to that menu.
        paused = true;

        if (gameState == 3) {
            // pauseStart is taken only for a running race that was not already paused, so an
            // earlier pause start is kept.
            if (RaceScreen.raceState == 1 && !pausedRace) {
                pauseStart = frameTime;
            }
            gameState = 2;
            setMenu(7);
        }

        // sound is still null if the canvas is hidden before startup step 4.
        if (sound != null) {
            sound.stopAll();
        }
    }

    /**
     * Called when the canvas becomes visible again.
     */
    public final void resumeGame() {
        paused = false;
        wasHidden = true;
        dirty = true;
        // Clears input so keys pressed or released while hidden do not fire on return.
        clearInput();
    }

    private static void logInitEnd() {
        log("Init game ended ok");
    }

    /**
     * Tries to open the existing record store.
     *
     * @return true if the record store exists
     */
    private static boolean hasSaveData() {
        RecordStore recStore;
        try {
            // With createIfNecessary false, a missing store throws, and this returns false.
            recStore = RecordStore.openRecordStore("Rally", false);
            System.err.println("hasRMS recSize: " + recStore.getSize());
        } catch (Exception ex) {
            System.err.println("hasRMS ERROR: failed writing/loading RMS " + ex);
            return false;
        }

        try {
            if (recStore != null) {
                recStore.closeRecordStore();
            }
        } catch (Exception e) {
            System.err.println("ERROR: failed closing RMS");
        }

        return true;
    }

    /**
     * Writes the current data to RMS if write is true, otherwise reads it from RMS.
     *
     * @param write write or read
     * @return true on success
     */
    public final boolean saveGame(boolean write) {
        System.out.println("RMS " + write);
        RecordStore recStore = null;
        try {
            // Creates the store if needed. The game keeps a single record, the first one
            // enumerated.
            recStore = RecordStore.openRecordStore("Rally", true);
            System.err.println("recSize: " + recStore.getSize());
            RecordEnumeration recEnum = recStore.enumerateRecords(null, null, false);

            if (write) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // Layout: 4 car stats, lastTrack, score, 6 option bytes, 22 opponent points, 17
                // track blocks of 8 bytes, the name and the lap count. Each single write keeps
                // only the low 8 bits of its int.
                out.write(race.power);
                out.write(race.grip);
                out.write(race.acceleration);
                out.write(race.brakes);
                // lastTrack -1 is stored as 0xFF and read back signed with readByte, restoring -1.
                out.write(lastTrack);
                out.write(score);
                // On/off options are stored as 0 for on, the same convention as the menu values.
                out.write(RaceScreen.trafficEnabled ? 0 : 1);
                out.write(ControlSettings.controlMode);
                out.write(ControlSettings.difficulty);
                out.write(RaceScreen.fuelEnabled ? 0 : 1);
                out.write(RaceScreen.damageEnabled ? 0 : 1);
                out.write(RaceScreen.stuckCheck ? 0 : 1);

                for (int ii = 0; ii < 22; ii++) {
                    out.write(points[ii]);
                }

                for (int ii = 0; ii < 17; ii++) {
                    out.write(wins[ii]);
                    out.write(poles[ii]);
                    out.write(scoreTotal[ii]);
                    out.write(raceCount[ii]);
                    // track times are stored as 4 bytes, low byte first
                    out.write(lapRecords[ii]);
                    // Lap records take 4 bytes, low byte first, so values above 255 ms survive.
                    out.write(lapRecords[ii] >> 8);
                    out.write(lapRecords[ii] >> 16);
                    out.write(lapRecords[ii] >> 24);
                }

                // The name is stored as a length byte followed by its characters.
                out.write(playerName.length());
                for (int ii = 0; ii < playerName.length(); ii++) {
                    out.write(playerName.charAt(ii));
                }

                // A lap count below 4 is the 2-lap championship race, so the player's chosen count
                // in savedLapCount is written instead.
                if (RaceScreen.lapCount >= 4) {
                    out.write(RaceScreen.lapCount);
                } else {
                    out.write(savedLapCount);
                }

                try {
                    byte[] data = out.toByteArray();

                    // Overwrites the existing record, or adds the first one.
                    if (recEnum.hasNextElement()) {
                        log("record length  " + data.length);
                        recStore.setRecord(recEnum.nextRecordId(), data, 0, data.length);
                    } else {
                        recStore.addRecord(data, 0, data.length);
                    }
                } catch (Exception e) {
                    System.err.println("ERROR: could not save record " + e.getMessage());
                    return false;
                }
            } else {
                try {
                    // nextRecordId throws InvalidRecordIDException when the store has no record,
                    // which is caught below.
                    byte[] rmsData = recStore.getRecord(recEnum.nextRecordId());
                    ByteArrayInputStream buffer = new ByteArrayInputStream(rmsData);

                    // Reads must follow the write order above exactly; a new field needs the same
                    // position on both sides.
                    race.power = Assets.readUnsignedByte(buffer);
                    race.grip = Assets.readUnsignedByte(buffer);
                    race.acceleration = Assets.readUnsignedByte(buffer);
                    race.brakes = Assets.readUnsignedByte(buffer);
                    // Signed read, so a stored 0xFF gives back lastTrack -1.
                    lastTrack = Assets.readByte(buffer);
                    score = Assets.readUnsignedByte(buffer);
                    RaceScreen.trafficEnabled = Assets.readUnsignedByte(buffer) == 0;
                    ControlSettings.controlMode = (byte) Assets.readUnsignedByte(buffer);
                    ControlSettings.difficulty = (byte) Assets.readUnsignedByte(buffer);
                    RaceScreen.fuelEnabled = Assets.readUnsignedByte(buffer) == 0;
                    RaceScreen.damageEnabled = Assets.readUnsignedByte(buffer) == 0;
                    RaceScreen.stuckCheck = Assets.readUnsignedByte(buffer) == 0;

                    for (int ii = 0; ii < 22; ii++) {
                        points[ii] = Assets.readUnsignedByte(buffer);
                    }

                    for (int ii = 0; ii < 17; ii++) {
                        wins[ii] = Assets.readUnsignedByte(buffer);
                        poles[ii] = Assets.readUnsignedByte(buffer);
                        scoreTotal[ii] = Assets.readUnsignedByte(buffer);
                        raceCount[ii] = Assets.readUnsignedByte(buffer);
                        // Assets.readValue reads each lap record back from its bytes.
                        lapRecords[ii] = Assets.readValue(buffer);
                    }

                    short nameLength = Assets.readUnsignedByte(buffer);
                    playerName = "";
                    for (int ii = 0; ii < nameLength; ii++) {
                        playerName += (char) Assets.readByte(buffer);
                    }

                    RaceScreen.lapCount = Assets.readUnsignedByte(buffer);
                } catch (InvalidRecordIDException e) {
                    System.err.println("ERROR: failed to find the record");
                    recEnum.reset();
                    return false;
                }
            }
        } catch (Exception ex) {
            System.err.println("ERROR: failed writing/loading RMS " + ex);
            return false;
        } finally {
            // The store is closed on every path, including failures.
            try {
                if (recStore != null) {
                    recStore.closeRecordStore();
                }
            } catch (Exception e) {
                System.err.println("ERROR: failed closing RMS");
            }
        }

        return true;
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void onCollision() {
        // Vibrates for 500 ms only when vibration is on and the race is not frozen, which the
        // settings-only flow sets.
        if (vibrateOn && !race.frozen) {
            Display.getDisplay(CMIDlet.instance).vibrate(500);
        }
    }

    private static void drawSoftKeys(String leftText, String rightText) {
        // Left caption at x 2 and right caption at x 174, both at y 218 on the bottom bar.
        fontMenu.drawString(screen, leftText, 2, 218, 4);
        fontMenu.drawString(screen, rightText, 174, 218, 6);
    }
}
