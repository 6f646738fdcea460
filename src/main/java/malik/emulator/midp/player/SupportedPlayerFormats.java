/*
 * Serves as the emulator's media manager: it reports which protocols and content types go
 * together, builds players from streams or resource locators, and plays single tones.
 * createPlayer(String) turns a resource locator into a classpath stream and hands it to
 * createPlayer(InputStream, null). That method reads signature bytes, picks a SampledPlayer for
 * wave data or a SyntheticPlayer for MIDI, and lets the player read the rest of the stream.
 * playTone reuses one synthetic generator opened in the constructor. It sends a note-on at once
 * and schedules a NoteOffTask to silence the note later. The static helpers convert between MIDP
 * volume 0–100 and the device's 0–127 scale.
 */
package malik.emulator.midp.player;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import malik.emulator.fileformats.sound.sampled.wave.WaveDecoder;
import malik.emulator.fileformats.sound.synthetic.midi.MIDIDecoder;
import malik.emulator.io.j2me.VirtualPlayerManager;
import malik.emulator.media.sound.SoundPlayerException;
import malik.emulator.media.sound.SoundPlayerMessaged;
import malik.emulator.media.sound.SoundPlayerSynthetic;
import malik.emulator.util.Array;

public class SupportedPlayerFormats implements VirtualPlayerManager {
    
    private static final String CONTENT_TYPE_AUDIO_MIDI = "audio/midi";
    
    private static final String CONTENT_TYPE_AUDIO_WAVE = "audio/x-wav";
    
    private static final String PROTOCOL_SIGNATURE = "://";
    
    private static final String PROTOCOL_RESOURCE = "resource";
    
    private static final String PROTOCOL_RESOURCE_SIGNATURE = PROTOCOL_RESOURCE + PROTOCOL_SIGNATURE;

    /**
     * Deferred note-off: when the scheduler runs it, it sends the stored message to the stored
     * generator. playTone builds it with a zero velocity byte.
     */
    private static final class NoteOffTask extends Scheduler.Task {
        private int message;
        private SoundPlayerMessaged generator;
        
        NoteOffTask(SoundPlayerMessaged generator, int message) {
            this.message = message;
            this.generator = generator;
        }

        public void run() {
            generator.sendMessage(message);
        }
    }

    /**
     * Clamps to 0–127 and scales with integer division, which truncates, e.g. 50 → 50*127/100 =
     * 63.
     */
    public static int midpVolumeToDeviceVolume(int volume) {
        return 
            volume < 0 ? 0 : (
            volume >= 100 ? 127 :
            volume * 127 / 100
        );
    }

    /**
     * Only clamps into 0–100 without rescaling, e.g. 150 → 100 and -5 → 0.
     */
    public static int midpVolumeToMIDPVolume(int volume) {
        return 
            volume < 0 ? 0 : (
            volume > 100 ? 100 :
            volume
        );
    }
    
    /**
     * Truncates like the forward mapping, so a round trip can lose one: 50 → 63 → 6300/127 = 49.
     */
    public static int deviceVolumeToMIDPVolume(int volume) {
        return 
            volume < 0 ? 0 : (
            volume >= 127 ? 100 :
            volume * 100 / 127
        );
    }
    
    /**
     * Shifts each byte in at the low end, so the first byte read ends up most significant; 4 bytes
     * plus 4 more form an 8-byte big-endian value. At end of stream read() returns -1, whose bits
     * are all ones, so the result matches no signature.
     */
    private static long continueReadSignature(long signature, InputStream stream, int bytes) 
            throws IOException 
    {
        while (bytes-- > 0) {
            signature = (signature << 8) | stream.read();
        }
        return signature;
    }
    
    /**
     * Only fresh copies of this array and supportedProtocols leave the class.
     */
    private String[] supportedContentTypes;
    
    private String[] supportedProtocols;
    
    /**
     * Zero-length source used when nothing matches; the copy step still turns it into a new empty
     * array.
     */
    private String[] emptyList;
    
    /**
     * A single generator shared by every tone, or null if opening failed, in which case playTone
     * throws MediaException.
     */
    private SoundPlayerMessaged toneGenerator;
    
    public SupportedPlayerFormats() {
        SoundPlayerMessaged generator;
        try {
            generator = SoundPlayerSynthetic.open();
        }
        catch (SoundPlayerException e) {
            // A failed open is swallowed, so players can still be created and only tones are
            // disabled.
            generator = null;
        }
        supportedContentTypes = new String[] {
                CONTENT_TYPE_AUDIO_MIDI,
                CONTENT_TYPE_AUDIO_WAVE
            };
        supportedProtocols = new String[] {
                PROTOCOL_RESOURCE
            };
        emptyList = new String[0];
        toneGenerator = generator;
    }
    
    public void playTone(int note, int duration, int volume) throws MediaException {
        if (note < 0 || note > 127) {
            throw new IllegalArgumentException(
                "Manager.playTone: параметр note выходит из диапазона."
            );
        }
        if (duration <= 0) {
            throw new IllegalArgumentException(
                "Manager.playTone: параметр duration может быть только положительным."
            );
        }
        // Read once into a local so the null check and both uses below see the same reference.
        SoundPlayerMessaged generator = toneGenerator;
        if (generator == null) {
            throw new MediaException(
                "Manager.playTone: системе не хватает памяти для создания нового MIDI-проигрывателя " +
                "или система не поддерживает стандарт MIDI."
            );
        }
        // For note 60 this is 0x900000 | 0x3C00 = 0x903C00, with the low byte left free for
        // velocity.
        int msg = 
            (9 << 20) | // NoteOn, channel 0
            (note << 8) // note number
        ;
        // Volume is not validated; the conversion clamps it, e.g. 100 → 127 gives 0x903C7F.
        generator.sendMessage(msg | midpVolumeToDeviceVolume(volume));
        // the same message with zero velocity switches the note off
        Scheduler.schedule(new NoteOffTask(generator, msg), duration, 2);
    }
    
    /**
     * A null protocol, or one matching supportedProtocols ignoring case, yields every content
     * type; any other protocol yields an empty array.
     */
    public String[] getSupportedContentTypes(String protocol) {
        String[] result = emptyList;
        if (protocol != null) {
            String[] data = supportedProtocols;
            for (int i = data.length; i-- > 0; ) {
                if (protocol.equalsIgnoreCase(data[i])) {
                    result = supportedContentTypes;
                    break;
                }
            }
        }
        else {
            result = supportedContentTypes;
        }
        // Arguments are evaluated left to right, so the old array is the source and the newly
        // allocated one the destination; callers always receive a new array, never a field.
        Array.copy(result, 0, result = new String[result.length], 0, result.length);
        return result;
    }
    
    /**
     * Mirrors getSupportedContentTypes: a null or known content type yields every protocol,
     * otherwise an empty array.
     */
    public String[] getSupportedProtocols(String contentType) {
        String[] result = emptyList;
        if (contentType != null) {
            String[] data = supportedContentTypes;
            for (int i = data.length; i-- > 0; ) {
                if (contentType.equalsIgnoreCase(data[i])) {
                    result = supportedProtocols;
                    break;
                }
            }
        }
        else {
            result = supportedProtocols;
        }
        Array.copy(result, 0, result = new String[result.length], 0, result.length);
        return result;
    }
    
    public Player createPlayer(InputStream stream, String contentType) 
            throws IOException, MediaException 
    {
        if (stream == null) {
            throw new IllegalArgumentException(
                    "Manager.createPlayer: параметр stream равен нулевой ссылке."
            );
        }
        // Consumes four bytes here, and the MIDI test consumes four more. getData therefore starts
        // 4 bytes in for wave data and 8 bytes in for MIDI.
        long signature = continueReadSignature(0, stream, 4);
        ContentPlayer player;
        // Without a content type the header alone picks the player; wave is tested first, so a
        // RIFF stream reads no further bytes.
        if (contentType == null) {
            if (signature == 0x52494646) { // RIFF
                player = new SampledPlayer(
                        new WaveDecoder(),
                        CONTENT_TYPE_AUDIO_WAVE
                );
            }
            else if (continueReadSignature(signature, stream, 4) == 0x4d54686400000006l) { // MThd, длина заголовка 6
                player = new SyntheticPlayer(
                        new MIDIDecoder(), 
                        CONTENT_TYPE_AUDIO_MIDI
                );
            }
            else {
                throw new MediaException(
                        "Manager.createPlayer: не удалось распознать тип содержимого."
                );
            }
        }
        else { // contentType != null
            // The header must also agree with the given type. For a RIFF header with a non-wave
            // type, the else-if still reads four more bytes; the value cannot equal the MThd
            // signature, so the mismatch ends in MediaException.
            if (signature == 0x52494646 && CONTENT_TYPE_AUDIO_WAVE.equalsIgnoreCase(contentType)) {
                player = new SampledPlayer(
                        new WaveDecoder(),
                        CONTENT_TYPE_AUDIO_WAVE
                );
            }
            else if (continueReadSignature(signature, stream, 4) == 0x4d54686400000006l && CONTENT_TYPE_AUDIO_MIDI.equalsIgnoreCase(contentType)) {
                player = new SyntheticPlayer(
                        new MIDIDecoder(), 
                        CONTENT_TYPE_AUDIO_MIDI
                );
            }
            else {
                throw new MediaException(
                        "Manager.createPlayer: неизвестный тип содержимого " + contentType
                );
            }
        }
        // getData fills the player from the rest of the stream; its IOException or MediaException
        // reaches the caller.
        player.getData(stream);
        return player;
    }
    
    public Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException(
                    "Manager.createPlayer: параметр locator равен нулевой ссылке."
            );
        }
        int len = PROTOCOL_RESOURCE_SIGNATURE.length();
        // A case-insensitive prefix test; a shorter or different locator fails it and falls
        // through to the unsupported-protocol exception.
        if (PROTOCOL_RESOURCE_SIGNATURE.regionMatches(true, 0, locator, 0, len)) {
            InputStream in = getClass().getResourceAsStream(
                    locator.substring(
                          len-1 // исключаем слэш
                    )
            );
            if (in == null) {
                throw new ConnectionNotFoundException(
                        "Manager.createPlayer: соединение " + locator + " не найдено."
                );
            }
            // The content type is always sniffed from the header here, and finally closes the
            // resource stream whether creation returns or throws.
            try {
                return createPlayer(in, null);
            }
            finally {
                in.close();
            }
        }
        throw new ConnectionNotFoundException(
                "Manager.createPlayer: протокол не поддерживается."
        );
    }
    
}
