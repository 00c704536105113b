/*
 * Wraps one media Player built from a bundled resource, rebuilding it from the stored path, MIME
 * type and volume after a failed start or on request.
 */
import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer {   // This class loads and plays sounds

    Player player;
    String resourcePath;
    String mimeType;
    /**
     * Last requested level, reapplied to each rebuilt player; the constructor sets it to 66.
     */
    int volume = 100;

    static int timeoutMillis = 400;
    static int delayMillis = 300;

    SoundPlayer(String resourcePath, String mimeType) throws Exception {
        this.resourcePath = resourcePath;
        this.mimeType = mimeType;
        load();
        setVolume(66);
    }

    private void load() throws Exception {
        player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath),mimeType);
        // getControl throws on an unrealized player, so without this setVolume would silently do
        // nothing.
        player.realize();
    }

    public final void play() throws Exception {
        try {
            player.start();
        } catch (Exception e) {         // On failure, recreate the player and try again
            player.close();
            load();
            setVolume(volume);
            // A second failure here propagates to the caller.
            player.start();
        }
    }

    public final void reloadIfState(int state) throws Exception {
        // State constants rise from REALIZED (200) to STARTED (400), so passing STARTED reloads
        // only a playing player.
        if (player.getState() >= state) {           // If player has reached the state, close and create a new one
            player.close();
            try {
                load();
            } catch (IOException e) {}
            setVolume(volume);
        }
    }

    final void setVolume(int volume){  // Set volume (0 to 100)
        try {
            // Stored before the control lookup, so the level survives a missing control and is
            // reapplied on reload.
            this.volume = volume;
            ((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e) {}
    }
}
