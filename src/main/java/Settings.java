/**
 * The player's feedback options
 */
public final class Settings {

    /**
     * @return true when the player turned both sound and vibration off
     */
    public static boolean feedbackDisabled() {
        return !RallyCanvas.soundOn && !RallyCanvas.vibrateOn;
    }
}
