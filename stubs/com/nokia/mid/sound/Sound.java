package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player, which no registry serves. There is no device, so no
 * sound is made: a play only lasts as long as its tune would, read from the ringing tone data.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    /** Beats per minute, indexed by the 5-bit tempo field. */
    private static final int[] BPM = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
        160, 180, 200, 225, 250, 285, 320, 355, 400};

    private final long length;
    private int gain;
    private long endTime;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.length = tuneLength(data);
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /**
     * Plays the tune loops times, or until stop() when loops is 0.
     */
    public void play(int loops) {
        this.playing = true;
        this.endTime = loops == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + loops * this.length;
    }

    public void stop() {
        this.playing = false;
    }

    public int getState() {
        return this.playing && System.currentTimeMillis() < this.endTime ? SOUND_PLAYING : SOUND_STOPPED;
    }

    /**
     * Milliseconds that a Smart Messaging ringing tone lasts: the sum of its notes and pauses.
     */
    static long tuneLength(byte[] data) {
        Bits in = new Bits(data);
        in.read(7 + 1 + 7 + 3); // ringing tone programming, filler, sound, song type
        in.read(8 * in.read(4)); // title
        int patterns = in.read(8);
        int bpm = 63;
        double millis = 0;
        for (int p = 0; p < patterns && in.more(); p++) {
            in.read(3 + 2 + 4); // pattern header, id, loop value
            int instructions = in.read(8);
            for (int i = 0; i < instructions && in.more(); i++) {
                switch (in.read(3)) {
                    case 1: // note: value, duration, specifier
                        in.read(4);
                        int duration = in.read(3);
                        int specifier = in.read(2);
                        double beats = 4.0 / (1 << duration) * new double[] {1, 1.5, 1.75, 2.0 / 3}[specifier];
                        millis += beats * 60000 / bpm;
                        break;
                    case 2: // scale
                    case 3: // style
                        in.read(2);
                        break;
                    case 4: // tempo
                        bpm = BPM[Math.min(in.read(5), BPM.length - 1)];
                        break;
                    case 5: // volume
                        in.read(4);
                        break;
                    default:
                        return (long) millis;
                }
            }
        }
        return (long) millis;
    }

    /** Reads the data most significant bit first, after its first byte. */
    private static class Bits {
        private final byte[] data;
        private int bit = 8;

        Bits(byte[] data) {
            this.data = data;
        }

        boolean more() {
            return this.bit < this.data.length * 8;
        }

        int read(int count) {
            int value = 0;
            for (int i = 0; i < count; i++) {
                int b = this.bit < this.data.length * 8 ? this.data[this.bit >> 3] >> (7 - (this.bit & 7)) & 1 : 0;
                value = value << 1 | b;
                this.bit++;
            }
            return value;
        }
    }
}
