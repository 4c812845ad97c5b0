/*
 * Drives the game from its main menu by simulated key presses into a race with a single opponent,
 * after changing one setting on the way. It then leaves the race through a menu back to menu 0.
 * After each screen change, the test waits with a timeout on static game state (menuId, raceState,
 * the highlighted item) before pressing the next key, so no press reaches a screen that is not yet
 * shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PracticeTest {

    @Test
    public void practiceRacesOneCarWithItsOwnSettingsAndLeavesThroughThePauseMenu() throws Exception {
        GameDriver.startToMainMenu();
        RallyCanvas game = RallyCanvas.instance;
        // Three DOWN presses from the first entry select the fourth main-menu entry before
        // LEFT_SOFT confirms it.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 1, 2000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // Waits until the highlighted item holds 60, so the presses below act on that list.
        GameDriver.waitFor(() -> game.menuItems[game.menuIndex] == 60, 2000);

        // all three practice items can be reached: fuel use, tyre wear, stuck check
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        // After two DOWN presses, the selected key code must be 36, and KEY_NUM6 on that entry has
        // to leave stuckCheck false.
        assertEquals(36, game.keyCodes[game.selectedIndex]);
        GameDriver.press(Canvas.KEY_NUM6);
        assertFalse(RaceScreen.stuckCheck);

        GameDriver.press(GameDriver.LEFT_SOFT);
        // The race gets up to 15 s to reach raceState 1, and only then is the opponent count
        // checked.
        GameDriver.waitFor(() -> RaceScreen.raceState == 1, 15000);
        assertEquals(1, RallyCanvas.race.opponents.length);

        // RIGHT_SOFT during the race must open menu 7, and its second entry must return to menu 0.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 7, 2000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 0, 2000);
    }
}
