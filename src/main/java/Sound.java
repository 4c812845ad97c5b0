import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds of the open library, played through the host's media players; silent where the host has no audio
 */
public final class Sound {

    private static Player[] players = new Player[0];
    public boolean enabled = true;

    /**
     * Loads count sounds (WAV) from the entries of the open library, starting at first
     */
    public static void configure(int first, int count) {
        players = new Player[count];
        for (int i = 0; i < count; i++) {
            try {
                players[i] = Manager.createPlayer(Assets.openStream(first + i), "audio/x-wav");
                players[i].realize();
            } catch (Exception e) {
                RallyCanvas.log("sound " + i + ": " + e);
            }
        }
    }

    public void play(int index) {
        playLoop(index, 1);
    }

    /**
     * @param loops how many times, -1 forever
     */
    public void playLoop(int index, int loops) {
        if (!enabled || players[index] == null) {
            return;
        }
        try {
            players[index].stop();
            players[index].setLoopCount(loops);
            players[index].start();
        } catch (Exception e) {
            RallyCanvas.log("sound " + index + ": " + e);
        }
    }

    public void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }
}
