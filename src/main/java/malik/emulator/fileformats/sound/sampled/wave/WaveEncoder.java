/*
 * Holds interleaved 16-bit samples with their channel count and rate, given through setSamples,
 * and writes them as a PCM wave stream. saveToDataStream converts the samples to little-endian
 * bytes. It then emits the signature, the total size, the WAVE form type, a 16-byte FMT chunk and
 * a DATA chunk, in that order. setSamples must succeed before saving; otherwise the save fails
 * with EmptyAdapterException.
 */
package malik.emulator.fileformats.sound.sampled.wave;

import java.io.IOException;
import java.io.OutputStream;

import malik.emulator.fileformats.EmptyAdapterException;
import malik.emulator.fileformats.ExtendedDataOutputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;
import malik.emulator.fileformats.sound.sampled.SoundEncoderSampled;
import malik.emulator.util.Array;

public final class WaveEncoder implements SoundEncoderSampled {
    public static final long SIGNATURE = 1380533830L;

    private static final int WAVE = 1463899717;
    private static final int FMT = 1718449184;
    private static final int DATA = 1684108385;

    private int channels;

    private int frequency;

    private short[] samples;

    public void saveToOutputStream(OutputStream stream) throws IOException {
        saveToDataStream(new ExtendedDataOutputStream(stream));
    }

    public void saveToDataStream(ExtendedDataOutputStream stream) throws IOException {
        int soundChannels = channels;
        int soundFrequency = frequency;
        short[] soundSamples = samples;

        // Samples are null before setSamples and after clear.
        if (soundSamples == null)
            throw new EmptyAdapterException("WaveEncoder.saveToOutputStream: \u043a\u043e\u0434\u0435\u0440 \u043d\u0435 \u0441\u043e\u0434\u0435\u0440\u0436\u0438\u0442 \u0434\u0430\u043d\u043d\u044b\u0435.");

        int pos = 0;
        int i, len;
        byte[] soundData = new byte[(len = soundSamples.length) << 1];

        for (i = 0; i < len; ++i) {
            int sample = soundSamples[i];
            // The low byte goes first, because the DATA chunk is little-endian.
            soundData[pos++] = (byte) (sample);
            soundData[pos++] = (byte) (sample >> 8);
        }

        stream.writeInt((int) SIGNATURE);
        // The total counts everything after this field: the data bytes, 4 for WAVE, 8 and 16 for
        // the FMT header and body, and 8 for the DATA header. So 1000 samples give 2000 + 36 =
        // 2036. After this line len holds the data byte count used at the end.
        stream.writeIntLE((len <<= 1) + 4 + 8 + 16 + 8);
        stream.writeInt(WAVE);

        stream.writeInt(FMT);
        stream.writeIntLE(16);
        // Format 1 at 16 bits: bytes per second is rate times channels times 2, so 22050 Hz mono
        // gives 44100, and the block align is 2 bytes per channel.
        stream.writeShortLE(1);
        stream.writeShortLE(soundChannels);
        stream.writeIntLE(soundFrequency);
        stream.writeIntLE(soundFrequency * soundChannels << 1);
        stream.writeShortLE(soundChannels << 1);
        stream.writeShortLE(16);

        stream.writeInt(DATA);
        stream.writeIntLE(len);
        stream.write(soundData);
    }

    public void clear() {
        channels = 0;
        frequency = 0;
        samples = null;
    }

    /**
     * Checks the same channel and rate bounds the decoder accepts, then stores a copy, so later
     * changes to the caller's array do not reach the output.
     */
    public void setSamples(int samplesPerSecond, int channels, short[] samples) throws InvalidDataFormatException, UnsupportedDataException {
        if (samples == null)
            throw new NullPointerException("WaveEncoder.setSamples: \u0430\u0440\u0433\u0443\u043c\u0435\u043d\u0442 samples \u0440\u0430\u0432\u0435\u043d \u043d\u0443\u043b\u0435\u0432\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0435.");

        if (channels < 1 || channels > 2 || samplesPerSecond <= 0 || samplesPerSecond > 65535)
            throw new UnsupportedDataException("WaveEncoder.setSamples: \u043d\u0435\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435.");

        int len;
        // The samples must form whole frames; 5 samples with 2 channels are rejected.
        if ((len = samples.length) % channels != 0)
            throw new InvalidDataFormatException("WaveEncoder.setSamples: \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.");

        Array.copy(samples, 0, samples = new short[len], 0, len);
        this.channels = channels;
        this.frequency = samplesPerSecond;
        this.samples = samples;
    }

    /**
     * True until setSamples succeeds, and true again after clear.
     */
    public boolean isEmpty() {
        if ((channels | frequency) == 0 && samples == null)
            return true;
        return false;
    }
}
