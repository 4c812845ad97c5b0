/*
 * Drives a championship round through the emulator's keys and checks the results. Qualifying is
 * run alone, then the race with 22 opponents, then points, standings order and the step to the
 * next track. Finally the test checks that a saved pole shows again when a new championship
 * starts. Each step waits for a gameState or menuId before the next key, because the game thread
 * reacts asynchronously.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChampionshipTest {

    /**
     * Points for places 1 to 8; any lower place scores nothing.
     */
    private static final int[] POINTS = {10, 8, 6, 5, 4, 3, 2, 1};

    @Test
    public void qualifyingGivesTheGridPlaceAndTheRaceAddsPointsToTheStandings() throws Exception {
        GameDriver.startToMainMenu();
        RallyCanvas game = RallyCanvas.instance;
        // Two moves down from main menu 0 reach the third item, which leads to menu 1.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 1, 2000);
        assertEquals(0, RallyCanvas.currentLevel);
        // Four confirms step through menu 1 until the game enters state 3.
        for (int page = 0; page < 4; page++) {
            GameDriver.press(GameDriver.LEFT_SOFT);
        }

        // qualifying: two laps alone, the grid place from the time against the track's target (widened to a pole)
        GameData.targetTimes[0] += 300000;
        GameDriver.waitFor(() -> RallyCanvas.gameState == 3, 10000);
        RaceScreen race = RallyCanvas.race;
        // Keeps the car along the road so the laps finish without steering.
        race.frozen = true;
        assertTrue(RallyCanvas.intro);
        // Qualifying runs with no opponents.
        assertEquals(0, race.opponents.length);
        GameDriver.waitFor(() -> RaceScreen.raceState == 2, 180000);
        GameDriver.waitFor(() -> race.initialized, 1000);
        // The widened target time makes the qualifying lap a pole, grid place 0.
        assertEquals(0, race.gridPosition);
        assertEquals(1, RallyCanvas.poles[0]);
        int record = RallyCanvas.lapRecords[0];
        assertTrue(record > 0);

        // the race, from pole; the pole and the lap record of qualifying stay
        GameDriver.pressUntil(Canvas.KEY_NUM5, () -> RallyCanvas.gameState == 4);
        assertEquals(1, RallyCanvas.poles[0]);
        assertEquals(record, RallyCanvas.lapRecords[0]);
        GameDriver.waitFor(() -> RallyCanvas.gameState == 3, 10000);
        race.frozen = true;
        // Set once the race runs, to cut it to a single lap.
        RaceScreen.lapCount = 1;
        // 22 opponents plus the player make the 23 places checked below.
        assertEquals(22, race.opponents.length);
        assertEquals(1, race.playerPlace);
        GameDriver.waitFor(() -> RaceScreen.raceState == 2, 120000);
        GameDriver.pressUntil(Canvas.KEY_NUM5, () -> RallyCanvas.gameState == 6);
        GameDriver.waitFor(() -> game.roundStarted, 1000);
        int finish = race.playerPlace;
        // Finishing third gives POINTS[2], which is 6.
        assertEquals(finish <= 8 ? POINTS[finish - 1] : 0, RallyCanvas.score);
        for (int i = 0; i < 23; i++) {
            // raceOrder holds opponent indices; -1 is the player, whose points are checked through
            // score instead.
            int car = game.raceOrder[i];
            if (car >= 0) {
                assertEquals(i < 8 ? POINTS[i] : 0, game.points[car]);
            }
        }

        // the standings, then the next track
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.gameState == 8, 2000);
        assertEquals(-1, game.order[game.championshipPlace]);
        for (int i = 1; i < 23; i++) {
            // A -1 entry stands for the player's score; the loop checks that standings never
            // increase.
            int previous = game.order[i - 1] == -1 ? RallyCanvas.score : game.points[game.order[i - 1]];
            int current = game.order[i] == -1 ? RallyCanvas.score : game.points[game.order[i]];
            assertTrue(previous >= current);
        }
        GameDriver.press(Canvas.KEY_NUM5);
        GameDriver.waitFor(() -> RallyCanvas.gameState == 2 && RallyCanvas.menuId == 1, 2000);
        assertEquals(1, RallyCanvas.currentLevel);
        assertEquals(1, RallyCanvas.lastTrack);

        // as saved, the pole shows on the first track's page of a new championship
        game.saveGame(false);
        // Back, then through menus 9 and 10, to open menu 1 of a new championship.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 9, 2000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 10, 2000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.menuId == 1, 2000);
        assertEquals(0, RallyCanvas.currentLevel);
        // Pole count 1, read back from the save, on track 0's page.
        assertEquals(1, game.values[0]);
    }
}
