/*
 * Base for marker segments: subclasses parse their body in loadFromDataStream, using readSize to
 * learn how many body bytes follow the length field.
 */
package malik.emulator.fileformats.graphics.jpeg;

import java.io.DataInputStream;

import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InvalidDataFormatException;

/**
 * The abstract class Chunk.
 */
abstract class Chunk
{
    // Название чанка.
    public final int chunkName;

    // Вычитывает размер оставшейся части чанка.
    //
    public static int readSize(final DataInputStream stream) throws java.io.IOException
    {
        // The stored length includes its own two bytes, so 18 leaves 16; a stored 0 or 1 goes
        // negative and is rejected.
        final int size = stream.readUnsignedShort() - 2;
        if (size < 0) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");

        return size;
    }

    // Новый экземпляр.
    //
    public Chunk(final int chunkName)
    {
        this.chunkName = chunkName;
    }

    // Внутренний метод загрузки данных.
    //
    public abstract void loadFromDataStream(final ExtendedDataInputStream eis) throws java.io.IOException;
}
