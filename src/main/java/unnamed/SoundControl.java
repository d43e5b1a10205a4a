package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays /snd/<n>.mid through MMAPI, one sound at a time with one more waiting. Per sound id the
 * tables give the file number, priority and loop count, and a volume in percent; setVolume scales
 * them all and 0 plays nothing. Media errors are swallowed, so a device without a synthesizer
 * stays silent and the game goes on.
 */
class SoundControl {
    private byte[] files, priorities, loops, volumes;
    private byte volume = 100;
    private Player player;
    private byte current = -1, queued = -1;

    // one channel and one waiting sound; the sound count is the length of the tables
    SoundControl(int channels, int sounds, int queueLength) {
    }

    void setTables(byte[] channels, byte[] files, byte[] priorities, byte[] loops) {
        this.files = files;
        this.priorities = priorities;
        this.loops = loops;
    }

    void setVolumeTable(byte[] volumes) {
        this.volumes = volumes;
    }

    void setVolume(byte volume) {
        this.volume = volume;
    }

    Player createPlayer(String path, String mime) throws Exception {
        Player p = Manager.createPlayer(getClass().getResourceAsStream(path), mime);
        p.realize();
        setLevel(p, volume);
        return p;
    }

    // starts the waiting sound once the current one has ended
    void update() {
        if (queued >= 0 && (player == null || player.getState() != Player.STARTED)) {
            byte id = queued;
            queued = -1;
            play(id);
        }
    }

    void stopSound(byte id) {
        if (id == queued) queued = -1;
        if (id == current) stop();
    }

    // a sound of lower priority than the one playing waits instead
    void playOrQueue(byte id) {
        if (player != null && player.getState() == Player.STARTED && priorities[current] > priorities[id]) {
            queued = id;
        } else {
            play(id);
        }
    }

    void enqueue(byte id) {
        queued = id;
    }

    private void play(byte id) {
        stop();
        if (volume <= 0 || volumes[id] <= 0) return;
        try {
            player = createPlayer("/snd/" + files[id] + ".mid", "audio/midi");
            setLevel(player, volume * volumes[id] / 100);
            player.setLoopCount(loops[id] > 0 ? loops[id] : -1);
            player.start();
            current = id;
        } catch (Exception e) {
            stop();
        }
    }

    private void stop() {
        current = -1;
        if (player == null) return;
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }

    private static void setLevel(Player p, int level) {
        VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
        if (control != null) control.setLevel(level);
    }
}
