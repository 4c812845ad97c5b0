/*
 * Starts a quick race through GameDriver and follows it unattended to the results. It checks that
 * the race's lap time became the current level's lap record and that the results table is
 * consistent. raceState must go from 1 to 2, KEY_NUM5 is repeated until gameState reaches 6, and
 * LEFT_SOFT then returns to menu 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuickRaceTest {

    @Test
    public void quickRaceRunsFromTheLightsToTheResults() throws Exception {
        GameDriver.startToMainMenu();
        RaceScreen race = GameDriver.startQuickRace();

        GameDriver.waitFor(() -> RaceScreen.raceState == 1, 10000);
        // No keys are pressed by this test, yet the race must reach raceState 2 within 120 s.
        GameDriver.waitFor(() -> RaceScreen.raceState == 2, 120000);
        assertEquals(race.lapTime, RallyCanvas.lapRecords[RallyCanvas.currentLevel]);
        GameDriver.pressUntil(Canvas.KEY_NUM5, () -> RallyCanvas.gameState == 6);
        RallyCanvas game = RallyCanvas.instance;
        GameDriver.waitFor(() -> game.roundStarted, 1000);
        // raceOrder is indexed by placing minus one, and the player's slot must hold -1.
        assertEquals(-1, game.raceOrder[race.playerPlace - 1]);
        // Across entries 0 to 22, each time must be -1 or greater than the one before; for example
        // 5000, 6200, -1, 7000 passes, while 6200 followed by 6000 fails.
        for (int i = 1; i < 23; i++) {
            assertTrue(game.finishTimes[i] == -1 || game.finishTimes[i] > game.finishTimes[i - 1]);
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.gameState == 2 && RallyCanvas.menuId == 0, 3000);
    }
}
