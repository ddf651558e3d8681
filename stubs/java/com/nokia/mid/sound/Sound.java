// Stand-in for the Nokia UI API's Sound, the phone's speaker, which no registry serves: it keeps
// its data, and plays and stops nothing audible.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * The loop count is ignored here, whereas Nokia's Sound repeats the data that many times.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
