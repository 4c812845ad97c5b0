import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OpponentsTest {

    @Test(timeout = 180000)
    public void placeCountsTheCarsAheadAndRetiredCarsAreRankedLast() throws Exception {
        GameDriver.startToMainMenu();
        RaceScreen race = GameDriver.startQuickRace();
        assertEquals(22, race.opponents.length);
        // Retired before the start, so it never counts as ahead of the player.
        race.opponents[5].retired = true;
        // one of the three leading cars too: the ranking still fills the leading places
        race.opponents[1].retired = true;
        // Lane 100 and 100000 behind keep car 0 behind the player for the whole check.
        race.opponents[0].setup(100, -100000);

        // cars ahead and behind: the grid ahead of the player, car 0 far behind
        GameDriver.waitFor(() -> RaceScreen.raceState == 1, 10000);
        // Two seconds of racing before pausing, so positions have been updated.
        Thread.sleep(2000);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> RallyCanvas.pausedRace, 1000);
        // Lets the paused frame finish before the positions are read.
        Thread.sleep(100);
        int ahead = 0;
        for (ControlSettings car : race.opponents) {
            if (!car.retired && car.relativePosition > 0) {
                ahead++;
            }
        }
        // Place is the number of running cars ahead plus one.
        assertEquals(ahead + 1, race.playerPlace);
        assertTrue(ahead > 0 && race.opponents[0].relativePosition < 0);
        GameDriver.press(GameDriver.LEFT_SOFT);

        GameDriver.waitFor(() -> RaceScreen.raceState == 2, 120000);
        GameDriver.pressUntil(Canvas.KEY_NUM5, () -> RallyCanvas.gameState == 6);
        GameDriver.waitFor(() -> RallyCanvas.instance.roundStarted, 1000);
        // retired cars (car 5 and any that retired by chance) close the ranking, with no time
        RallyCanvas game = RallyCanvas.instance;
        int retired = 0;
        for (ControlSettings car : race.opponents) {
            retired += car.retired ? 1 : 0;
        }
        boolean fifthListed = false;
        // Retired cars take the last places of the 23.
        for (int i = 23 - retired; i < 23; i++) {
            assertTrue(race.opponents[game.raceOrder[i]].retired);
            // A retired car's finish time is -1.
            assertEquals(-1L, game.finishTimes[i]);
            fifthListed |= game.raceOrder[i] == 5;
        }
        assertTrue(fifthListed);

        // an accident when no car is left that can retire: the event passes
        for (int i = 3; i < 22; i++) {
            // Only cars 0 and 2 stay running. triggerEvent is private, so it is reached through
            // reflection, and the test passes if it returns without throwing.
            race.opponents[i].retired = true;
        }
        Method triggerEvent = RaceScreen.class.getDeclaredMethod("triggerEvent", int.class);
        triggerEvent.setAccessible(true);
        triggerEvent.invoke(race, 3);
    }
}
