/*
 * Boots to the main menu, checks eight key codes and that string 126 ends in a version text, then
 * moves to the last entry. The question at menu 6 is opened twice: its second choice must return
 * to menu 0, and its first must bring gameState to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMainMenuAndExitsThroughItsQuestion() throws Exception {
        GameDriver.startToMainMenu();
        RallyCanvas game = RallyCanvas.instance;
        assertEquals(8, game.keyCodes.length);
        assertTrue(RallyCanvas.strings[126].endsWith("1.0.0"));

        // Seven DOWN presses from the first entry leave selectedIndex at 7, the last of eight.
        for (int i = 0; i < 7; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        assertEquals(7, game.selectedIndex);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 6, 2000);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 0, 2000);

        // The selection stays on the last entry, so one LEFT_SOFT reopens menu 6.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 6, 2000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.gameState == 0, 2000);
    }
}
