import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator with no window, in this JVM, and presses its keys
 */
public final class GameDriver {

    /**
     * Negative codes reach the game's keyPressed for the soft and direction keys; the digit keys
     * use Canvas.KEY_NUM codes.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;

    interface Condition {
        boolean holds();
    }

    /**
     * Starts the MIDlet and answers the splash and the sound question (sound off) to reach the main menu
     */
    public static void startToMainMenu() throws Exception {
        // the jar's manifest, as the JAD of the MIDlet's attributes
        File jad = File.createTempFile("rally", ".jad");
        // Both the jar and the output file are closed even if writing fails.
        try (JarFile jar = new JarFile(System.getProperty("game.jar")); OutputStream out = new FileOutputStream(jad)) {
            jar.getManifest().write(out);
        }
        // The system class loader gives the game the same classes as this test, so static fields
        // such as RallyCanvas.gameState are shared.
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad.getPath(), "CMIDlet"});
        waitFor(() -> RallyCanvas.instance != null && RallyCanvas.instance.splashDone, 20000);
        // 5 leaves the splash; state 9 asks about sound, and the right soft key answers off.
        press(Canvas.KEY_NUM5);
        waitFor(() -> RallyCanvas.gameState == 9, 5000);
        press(RIGHT_SOFT);
        waitFor(() -> RallyCanvas.gameState == 2 && RallyCanvas.menuId == 0, 5000);
    }

    /**
     * From the main menu, a quick race of one lap with the car kept along the road (RaceScreen.frozen)
     */
    public static RaceScreen startQuickRace() throws Exception {
        press(LEFT_SOFT);
        waitFor(() -> RallyCanvas.gameState == 3, 10000);
        RaceScreen.lapCount = 1;
        RallyCanvas.race.frozen = true;
        return RallyCanvas.race;
    }

    /**
     * Holds the key for a few frames, releases it, and lets the game see the release
     */
    public static void press(int keyCode) throws Exception {
        RallyCanvas.instance.keyPressed(keyCode);
        // Both 120 ms pauses span several frames, so the game sees the key held and then released.
        // Presses sent closer together could merge.
        Thread.sleep(120);
        RallyCanvas.instance.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /**
     * Presses the key until the condition holds: the race sees a key only on the frames that run a physics step
     */
    public static void pressUntil(int keyCode, Condition condition) throws Exception {
        // At most 50 presses, about 12 s, then one more second before timing out.
        for (int i = 0; i < 50 && !condition.holds(); i++) {
            press(keyCode);
        }
        waitFor(condition, 1000);
    }

    public static void hold(int keyCode, long millis) throws Exception {
        RallyCanvas.instance.keyPressed(keyCode);
        Thread.sleep(millis);
        RallyCanvas.instance.keyReleased(keyCode);
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report a timeout as a failure.
                throw new AssertionError("timed out");
            }
            // The condition is polled every 20 ms.
            Thread.sleep(20);
        }
    }
}
