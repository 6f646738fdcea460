/*
 * Plays sound clips from byte arrays through an MMAPI Player, with Nokia-style state codes, gain
 * and listener callbacks. Construction or init decodes WAV data via recreate, which releases any
 * earlier player, then builds and prefetches a new one and stores it with its volume control only
 * after that succeeds. play, stop and resume drive the stored player and update the state field.
 * The nested helper receives player events and turns them into SoundListener callbacks. init,
 * release and play lock on the helper while they touch the player.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    /**
     * One of the SOUND_* codes: UNINITIALIZED with no player, STOPPED once a player is prefetched
     * or has stopped, PLAYING after start.
     */
    private int state = SOUND_UNINITIALIZED;
    private Player implement;
    private VolumeControl volume;
    /**
     * Serves as the player's listener and as the lock for player replacement; it reaches the Sound
     * only through a weak reference, so being registered on the player does not keep this Sound
     * reachable.
     */
    private Helper helper = new Helper(this);
    private SoundListener listener;

    private final static class Helper extends WeakReference implements PlayerListener, SoundListener {

        Helper(Sound thisSound) {
            super(thisSound);
        }

        /**
         * Does nothing once the Sound is collected. Start, stop and close events report the state
         * field as the calling method set it. End of media is the one event that changes state
         * itself, because playback ended without a stop call.
         */
        public void playerUpdate(Player player, String event, Object data) {
            Sound thisSound = (Sound) get();
            if (thisSound == null) return;
            if ("started".equals(event) || "stopped".equals(event) || "closed".equals(event)) {
                SoundListener listener = thisSound.listener;
                if (listener != null) {
                    listener.soundStateChanged(thisSound, thisSound.state);
                }
            } else if ("endOfMedia".equals(event)) {
                thisSound.state = SOUND_STOPPED;
                SoundListener listener = thisSound.listener;
                if (listener != null) {
                    listener.soundStateChanged(thisSound, SOUND_STOPPED);
                }
            }
        }

        /**
         * Reached when a Sound registers itself as listener; the call is forwarded only if the
         * referent is still reachable and implements SoundListener, otherwise it is dropped.
         */
        public void soundStateChanged(Sound sound, int event) {
            Object thisSound = get();
            if ((thisSound != null) && (thisSound instanceof SoundListener)) {
                ((SoundListener) thisSound).soundStateChanged(sound, event);
            }
        }
    }

    public static int getConcurrentSoundCount(int type) {
        return 1;
    }

    public static int[] getSupportedFormats() {
        return new int[]{FORMAT_TONE, FORMAT_WAV};
    }

    public Sound(int frequency, long duration) {
        recreate(frequency, duration);
    }

    public Sound(byte[] src, int type) {
        recreate(src, type);
    }

    public void init(int frequency, long duration) {
        synchronized (helper) {
            recreate(frequency, duration);
        }
    }

    public void init(byte[] src, int type) {
        // Arguments are checked before the lock is taken, so a null source or tone data fails
        // without touching the current player.
        if (src == null)
            throw new NullPointerException("Sound: параметр src равен нулевой ссылке.");
        if (type == FORMAT_TONE) {
            throw new IllegalArgumentException("Sound: формат данных FORMAT_TONE не поддерживается этой реализацией. Этот формат устарел и в настоящее время не используется.");
        }
        synchronized (helper) {
            recreate(src, type);
        }
    }

    /**
     * A second call finds no player and changes nothing; afterwards play, stop, resume and setGain
     * do nothing and getGain returns -1.
     */
    public void release() {
        synchronized (helper) {
            if (implement != null) {
                implement.close();
                implement = null;
                volume = null;
                state = SOUND_UNINITIALIZED;
            }
        }
    }

    public void resume() {
        try {
            if (implement != null) {
                implement.start();
                state = SOUND_PLAYING;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts above 255 return without touching playback. A count of 0 becomes -1, which MMAPI
     * setLoopCount treats as endless looping.
     */
    public void play(int loop) {
        if (loop < 0)
            throw new IllegalArgumentException("Sound.play: недопустимое значение параметра loop.");
        if (loop > 255)
            return;
        if (loop == 0)
            loop = -1;
        synchronized (helper) {
            try {
                if (implement != null) {
                    // Stopping first is needed because MMAPI does not allow setLoopCount on a
                    // started player; play(3), for example, sets a loop count of 3 before
                    // starting.
                    implement.stop();
                    implement.setLoopCount(loop);
                    implement.start();
                    state = SOUND_PLAYING;
                }
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        try {
            if (implement != null) {
                implement.stop();
                state = SOUND_STOPPED;
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public void setSoundListener(SoundListener l) {
        // Passing the Sound itself stores the helper instead, so callbacks reach this object
        // through its weak reference.
        listener = l == this ? helper : l;
    }

    public void setGain(int level) {
        if (level < 0) level = 0;
        else if (level > 255) level = 255;
        VolumeControl vc = volume;
        if (vc != null) {
            // The 0..255 gain is clamped, then scaled to MMAPI's 0..100 level with integer
            // division, e.g. 128 gives 12800/255 = 50 and 300 is clamped to 255, giving 100.
            vc.setLevel(level * 100 / 255);
        }
    }

    public int getGain() {
        VolumeControl vc = volume;
        // The inverse scaling also truncates, so a level of 50 reads back as 12750/100 = 127
        // rather than the 128 that was set.
        return vc != null ? vc.getLevel() * 255 / 100 : -1;
    }

    public int getState() {
        return state;
    }

    private void recreate(int frequency, long duration) {
        System.out.println("Метод com.nokia.mid.sound.Sound.init(int, long) не реализован.");
    }

    private void recreate(byte[] src, int type) {
        if (src == null)
            throw new NullPointerException("Sound: параметр src равен нулевой ссылке.");
        switch (type) {
            case FORMAT_TONE:
                throw new IllegalArgumentException("Sound: формат данных FORMAT_TONE не поддерживается этой реализацией. Этот формат устарел и в настоящее время не используется.");
            case FORMAT_WAV:
                try {
                    // освобождаем текущий ресурс, если он есть
                    release();
                    // создаем новый ресурс
                    Player player = Manager.createPlayer(new ByteArrayInputStream(src), "audio/x-wav");
                    player.addPlayerListener(helper);
                    player.prefetch();
                    // запоминаем созданные объекты, если все прошло успешно
                    VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                    // Fields are assigned only after every step above succeeds; any failure leaves
                    // the Sound released and UNINITIALIZED, and is rethrown as
                    // IllegalArgumentException.
                    implement = player;
                    volume = control;
                    state = SOUND_STOPPED;
                } catch (Exception e) {
                    throw new IllegalArgumentException("Sound: не удалось декодировать данные согласно формату данных FORMAT_WAV.");
                }
                break;
            default:
                throw new IllegalArgumentException("Sound: недопустимое значение параметра type.");
        }
    }

}
