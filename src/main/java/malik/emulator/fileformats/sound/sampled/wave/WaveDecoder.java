/*
 * Parses an uncompressed PCM wave stream into interleaved 16-bit samples and keeps the channel
 * count, sample rate and samples for later reads. loadFromDataStream walks the chunk list and
 * checks the FMT chunk before it accepts DATA. It reads the raw bytes through readChunkData, then
 * widens 8-bit data or joins little-endian 16-bit byte pairs. A volatile stop flag is set by
 * stopLoading and polled by checkStopped during the chunk walk, the byte reads and the conversion
 * loops; when set, it aborts a load with InterruptedIOException. The fields change only after a
 * full successful decode, so a failed or interrupted load leaves earlier results in place.
 */
package malik.emulator.fileformats.sound.sampled.wave;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;
import malik.emulator.fileformats.sound.sampled.SoundDecoderSampled;
import malik.emulator.microedition.media.ControlList;
import malik.emulator.microedition.media.SampledPlayerDecoder;
import malik.emulator.util.Array;

public final class WaveDecoder extends ControlList implements SoundDecoderSampled, SampledPlayerDecoder {
    public static final long SIGNATURE = 1380533830L;
    public static final String MIME_TYPE = "audio/x-wav";

    private static final int WAVE = 1463899717;
    private static final int FMT = 1718449184;
    private static final int DATA = 1684108385;

    /**
     * Set from any thread by stopLoading, and cleared by checkStopped when it throws or by clear.
     */
    private volatile boolean stopped;

    private int channels;

    private int frequency;

    /**
     * Interleaved frames with one short per channel per frame; null until a load succeeds.
     */
    private short[] samples;

    public void loadFromInputStream(InputStream stream) throws IOException {
        loadFromDataStream(new ExtendedDataInputStream(stream));
    }

    public void loadFromDataStream(ExtendedDataInputStream stream) throws IOException {
        // Results are gathered in these locals and copied to the fields only at the very end.
        boolean dataHandled = false;
        boolean headerHandled = false;
        int align = 0;
        int bitDepth = 0;
        int soundChannels = 0;
        int soundFrequency = 0;
        byte[] soundData = null;

        // A stopLoading() call made before loading makes the load fail at once. The flag is reset
        // when that exception is thrown.
        checkStopped();
        // Reading begins at the size field that WaveEncoder writes right after SIGNATURE, so the
        // caller must already have consumed the signature; the mask keeps sizes of 2^31 and above
        // positive.
        long riffSize;
        if ((riffSize = stream.readIntLE() & 0xffffffffL) < 4L || stream.readInt() != WAVE)
            throw new InvalidDataFormatException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.");

        // From here the remaining count covers only the chunks after the WAVE form type.
        riffSize -= 4L;

        while (riffSize > 0L) {
            checkStopped();
            // Fewer than 8 bytes left cannot hold a chunk name and its size.
            if (riffSize < 8L)
                throw new InvalidDataFormatException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.");

            long chunkSize;
            int chunkName = stream.readInt();
            chunkSize = stream.readIntLE() & 0xffffffffL;
            // Each chunk costs its body plus an 8-byte header, and a body that claims more than
            // what remains is rejected; the long arithmetic cannot overflow here.
            if ((riffSize -= chunkSize + 8L) < 0L)
                throw new InvalidDataFormatException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.");

            switch (chunkName) {
                case FMT:
                    // A second FMT chunk is rejected, and so is one shorter than the 16 bytes read
                    // below.
                    if (headerHandled || chunkSize < 16L)
                        throw new InvalidDataFormatException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.");

                    int compressionMethod = stream.readUnsignedShortLE();
                    int numChannels = stream.readUnsignedShortLE();
                    int samplesPerSecond = stream.readIntLE();
                    int bytesPerSecond = stream.readIntLE();
                    int blockAlign = stream.readUnsignedShortLE();
                    int bitsPerSample = stream.readUnsignedShortLE();

                    // Only compression method 1 passes, with one or two channels, a rate of 1 to
                    // 65535 and 8 or 16 bits; these bounds keep the products on the next line
                    // within int range.
                    if (compressionMethod != 1 || numChannels < 1 || numChannels > 2 || samplesPerSecond <= 0 || samplesPerSecond > 65535 || bitsPerSample != 8 && bitsPerSample != 16)
                        throw new UnsupportedDataException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435.");

                    // The shift applies after the product: 44100 Hz stereo 16-bit must declare
                    // 176400 bytes per second and a block align of 4.
                    if (bytesPerSecond != samplesPerSecond * numChannels * bitsPerSample >> 3 || blockAlign != numChannels * bitsPerSample >> 3)
                        throw new InvalidDataFormatException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.");

                    // Format bytes beyond the 16 parsed are skipped.
                    if ((chunkSize -= 16L) > 0L)
                        stream.skip(chunkSize);
                    align = blockAlign;
                    bitDepth = bitsPerSample;
                    soundChannels = numChannels;
                    soundFrequency = samplesPerSecond;
                    headerHandled = true;

                    break;
                case DATA:
                    // DATA must come after FMT, appear only once and hold whole frames; align is
                    // at least 1 here, so the remainder is defined. For example, align 4 with a
                    // chunk of 10 bytes is rejected.
                    if (!headerHandled || dataHandled || chunkSize % align != 0L)
                        throw new InvalidDataFormatException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.");

                    // Larger bodies cannot fit in a Java array.
                    if (chunkSize > Integer.MAX_VALUE)
                        throw new UnsupportedDataException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435.");

                    soundData = readChunkData(stream, (int) chunkSize);
                    dataHandled = true;
                    break;
                default:
                    // Unknown chunks are skipped by their declared size.
                    stream.skip(chunkSize);
            }

            // chunks are padded to an even size
            if ((chunkSize & 1L) != 0L && riffSize > 0L) {
                // The pad byte counts against the remaining size, and a missing pad after the
                // final chunk is accepted.
                --riffSize;
                stream.skip(1L);
            }
        }

        // A stream with no DATA chunk is rejected here, so soundData is non-null below.
        if (!dataHandled)
            throw new InvalidDataFormatException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.");

        short[] soundSamples;
        if (bitDepth == 8) {
            int byte0, i, len;
            soundSamples = new short[len = soundData.length];

            for (i = len; i-- > 0; ) {
                // 8-bit data is unsigned, and flipping the top bit centres it: byte 0x00 gives
                // 128, which shifts to 32768 and is stored as -32768 by the cast, while byte 0x80
                // gives 0.
                byte0 = soundData[i] ^ 0x80;
                // The stop flag is polled once every 16 bytes.
                if ((i & 0xf) == 0)
                    checkStopped();
                soundSamples[i] = (short) (byte0 << 8);
            }
        } else {
            int pos = 0;
            int byte0, byte1, i, len;
            // An odd byte count cannot occur, because the length is a multiple of the block align,
            // which is even for 16-bit data.
            soundSamples = new short[len = soundData.length >> 1];

            for (i = 0; i < len; i++) {
                byte0 = soundData[pos++];
                byte1 = soundData[pos++];
                if ((i & 7) == 0)
                    checkStopped();
                // The low byte comes first, and only the high byte keeps its sign, so bytes 0x34
                // and 0x12 give 0x1234.
                soundSamples[i] = (short) (byte1 << 8 | (byte0 & 255));
            }
        }
        channels = soundChannels;
        frequency = soundFrequency;
        samples = soundSamples;

    }

    /**
     * Only raises the flag; a running load notices it at its next checkStopped poll.
     */
    public void stopLoading() {
        stopped = true;
    }

    /**
     * Also drops a stop request that no load has consumed yet.
     */
    public void clear() {
        stopped = false;
        channels = 0;
        frequency = 0;
        samples = null;
    }

    /**
     * True before any successful load and after clear, since a successful load always stores a
     * positive rate.
     */
    public boolean isEmpty() {
        if ((channels | frequency) == 0 && samples == null)
            return true;
        return false;
    }

    public int getChannels() {
        return channels;
    }

    public int getSamplesPerSecond() {
        return frequency;
    }

    /**
     * Returns a copy, so callers cannot alter the stored samples.
     */
    public short[] getSamples() {
        short[] result;
        if ((result = samples) == null)
            return null;
        int len;
        Array.copy(result, 0, result = new short[len = result.length], 0, len);
        return result;
    }

    public String getContentType() {
        return MIME_TYPE;
    }

    private byte[] readChunkData(InputStream stream, int size) throws IOException {
        int pos = 0;
        // The buffer starts at no more than 64 KiB and grows as data arrives, so an overstated
        // size hits end of stream before the full amount is allocated.
        byte[] result = new byte[size < 0x10000 ? size : 0x10000];
        while (pos < size) {
            checkStopped();
            if (pos == result.length) {
                // The buffer doubles until doubling would pass size, then jumps to exactly size; a
                // size of 200000 grows 65536, 131072, 200000.
                int newLength = result.length > size - result.length ? size : result.length << 1;
                Array.copy(result, 0, result = new byte[newLength], 0, pos);
            }
            int count = stream.read(result, pos, result.length - pos);
            // A negative count means the stream ended before size bytes were read.
            if (count < 0)
                throw new InvalidDataFormatException("WaveDecoder.loadFromInputStream: \u043d\u0435\u043f\u0440\u0430\u0432\u0438\u043b\u044c\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.");
            pos += count;
        }
        return result;
    }

    /**
     * The flag is cleared before the throw, so the next load can proceed.
     */
    private void checkStopped() throws InterruptedIOException {
        if (stopped) {
            stopped = false;
            throw new InterruptedIOException("WaveDecoder.loadFromInputStream: \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0434\u0435\u043a\u043e\u0434\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u044f \u0431\u044b\u043b \u043f\u0440\u0435\u0440\u0432\u0430\u043d.");
        }
    }
}
