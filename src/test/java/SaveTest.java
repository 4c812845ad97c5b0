/*
 * Sets a group of static and instance fields to known values, writes them with saveGame(true),
 * overwrites them all, then calls saveGame(false). The assertions pass only if that second call
 * restores the stored record, name, lap records, race counts, last track, lap count and
 * difficulty. Both calls go through the instance that startToMainMenu created.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {

    @Test
    public void savedProgressIsReadBack() throws Exception {
        GameDriver.startToMainMenu();
        RallyCanvas game = RallyCanvas.instance;
        RaceScreen race = RallyCanvas.race;
        race.grip = 200;
        RallyCanvas.playerName = "ANA";
        RallyCanvas.lapRecords[3] = 71230;
        RallyCanvas.raceCount[3] = 2;
        RallyCanvas.lastTrack = 5;
        RaceScreen.lapCount = 8;
        ControlSettings.difficulty = 2;
        game.saveGame(true);

        // Each field gets a value different from the saved one, so a field the load skips fails
        // its assertion.
        race.grip = 0;
        RallyCanvas.playerName = "";
        RallyCanvas.lapRecords[3] = -1;
        RallyCanvas.raceCount[3] = 0;
        RallyCanvas.lastTrack = -1;
        RaceScreen.lapCount = 4;
        ControlSettings.difficulty = 0;
        game.saveGame(false);

        assertEquals(200, race.grip);
        assertEquals("ANA", RallyCanvas.playerName);
        assertEquals(71230, RallyCanvas.lapRecords[3]);
        // Slot 4 is never set here and must still read −1, so the value for slot 3 lands only in
        // its own slot.
        assertEquals(-1, RallyCanvas.lapRecords[4]);
        assertEquals(2, RallyCanvas.raceCount[3]);
        assertEquals(5, RallyCanvas.lastTrack);
        assertEquals(8, RaceScreen.lapCount);
        assertEquals(2, ControlSettings.difficulty);
    }
}
