import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    /**
     * Negative codes for the left and right direction keys.
     */
    private static final int LEFT = -3;
    private static final int RIGHT = -4;

    @Test
    public void settingValuesWrapStayInBoundsAndSkipHiddenItems() throws Exception {
        GameDriver.startToMainMenu();
        RallyCanvas game = RallyCanvas.instance;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 1, 2000);
        // Right on the track menu moves to the next track.
        GameDriver.press(RIGHT);
        assertEquals(1, RallyCanvas.currentLevel);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // Item 59 holds the car setup bars; item 60 holds the race settings.
        GameDriver.waitFor(() -> game.menuItems[game.menuIndex] == 59, 2000);

        // car setup bars stay within 0..255
        for (int i = 0; i < 30; i++) {
            // More presses than the range needs, so the extra ones test clamping at 255.
            GameDriver.press(Canvas.KEY_NUM6);
        }
        assertEquals(255, game.values[0]);
        for (int i = 0; i < 55; i++) {
            GameDriver.press(Canvas.KEY_NUM4);
        }
        assertEquals(0, game.values[0]);

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> game.menuItems[game.menuIndex] == 60, 2000);

        // race length wraps 4, 6, 8, 4 and sets the pit stops, the second (hidden) one after the first
        GameDriver.press(RIGHT);
        assertEquals(6, RaceScreen.lapCount);
        assertEquals(4, game.values[2]);
        assertTrue(game.values[4] > game.values[2]);
        GameDriver.press(RIGHT);
        assertEquals(8, RaceScreen.lapCount);
        // 8 laps give two stops, the second on lap 7.
        assertEquals(2, RaceScreen.pitStopsLeft);
        assertEquals(7, RaceScreen.secondPitLap);
        GameDriver.press(RIGHT);
        assertEquals(0, game.values[0]);
        assertEquals(4, RaceScreen.lapCount);
        GameDriver.press(LEFT);
        assertEquals(8, RaceScreen.lapCount);

        // the first pit lap pushes the second one ahead of it, and wraps to lap 2 past the last but one lap
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        for (int lap = 4; lap <= 7; lap++) {
            GameDriver.press(RIGHT);
            assertEquals(lap, game.values[2]);
            assertTrue(game.values[4] > game.values[2]);
        }
        // With the first stop on lap 7, the second is pushed to lap 8, the last.
        assertEquals(8, game.values[4]);
        GameDriver.press(RIGHT);
        assertEquals(2, game.values[2]);

        // a first pit lap wrapped down past a lowered second one pushes the second ahead again
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        for (int i = 0; i < 5; i++) {
            GameDriver.press(LEFT);
        }
        // Five presses of left lower the second stop to lap 3.
        assertEquals(3, game.values[4]);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(LEFT);
        // The first stop wraps from lap 2 down to lap 7 and pushes the second to lap 8 again.
        assertEquals(7, game.values[2]);
        assertEquals(8, game.values[4]);

        // with one pit stop the second stop's items are hidden and skipped
        GameDriver.press(GameDriver.UP);
        // One step up, then left, lowers the stop count to one.
        GameDriver.press(LEFT);
        assertEquals(1, RaceScreen.pitStopsLeft);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        // The index skips the hidden items, wrapping from 3 to 0 and back.
        assertEquals(3, game.selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, game.selectedIndex);
        GameDriver.press(GameDriver.UP);
        assertEquals(3, game.selectedIndex);
    }
}
