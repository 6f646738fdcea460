package malik.emulator.fileformats.graphics.jpeg;

import java.io.InputStream;

import malik.emulator.fileformats.InvalidDataFormatException;

// Класс для вычитывания битовых последовательностей из потока байт.
//
final class JPEGBitInputStream
{
    // Последний считанный байт из потока.
    private int readedByte;
    // Последний считанный бит.
    private int lastBitIndex;
    // Сам поток.
    private final InputStream stream;

    // Новый экземпяр.
    //
    public JPEGBitInputStream(final InputStream inputStream)
    {
        // Bits are returned most significant first. FF 00 is read as a single FF data byte.
        this.stream = inputStream;
    }

    // Переустанавливает позицию на следующий байт.
    //
    public void reset()
    {
        // Drops the unread bits of the current byte, so the next readBit starts on a fresh byte.
        lastBitIndex = 0;
    }

    // Читает следующий бит.
    //
    public int readBit() throws java.io.IOException
    {
        int lastBitIndex = this.lastBitIndex, readedByte = this.readedByte;

        // Если биты ещё остались, то берём следующий, иначе читаем следующий байт.
        if (lastBitIndex > 0)
        {
            --lastBitIndex;
            this.lastBitIndex = lastBitIndex;
        }
        else
        {
            final InputStream stream = this.stream;

            // 7 because the first bit returned is the top bit. The index then counts down to 0 on
            // later calls.
            this.lastBitIndex = lastBitIndex = 7;
            readedByte = stream.read();
            this.readedByte = readedByte;

            // Если конец файла, то бросаем исключение.
            if (readedByte < 0) throw new java.io.EOFException("DataInputStream.readUnsignedByte: достигнут конец потока данных.");

            // Если вычитали FF, то проверяем следующий байт: 00 - экранирование,
            // DC - маркер DNL, который пропускается вместе с его данными.
            if (readedByte == 0xFF)
            {
                final int nextByte;

                // Если вичитали конеуц потока данных, то бросаем исключение.
                if ((nextByte = stream.read()) < 0 || nextByte > 0xFF) throw new java.io.EOFException("DataInputStream.readUnsignedByte: достигнут конец потока данных.");

                switch (0xFF00 | nextByte)
                {
                    // The zero after FF is stuffing: it is consumed, and FF is kept as the data
                    // byte.
                    case 0xFF00:
                    {
                        break;
                    }

                    case JPEGDecoder.DNL:
                    {
                        // Skips the 4 bytes after a DNL marker (length and line count) and yields
                        // a 0 bit. An index of 0 forces the next call to read a new byte.
                        if (stream.skip(4L) != 4L) throw new java.io.EOFException("DataInputStream.readUnsignedByte: достигнут конец потока данных.");
                        this.lastBitIndex = 0;
                        return 0;
                    }

                    // Если других значений после FF нет, то неправильный формат данных, бросаем исключение.
                    default:
                    {
                        throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");
                    }
                }

            }
        }

        // Выисляем значение бита в зависимости его позиции в байте.
        return (readedByte >> lastBitIndex) & 1;
    }

    // Читает сколько то бит.
    //
    public int readBits(int count) throws java.io.IOException
    {
        int v = 0;

        // A count of zero or less returns 0 without reading.
        while (count-- > 0)
        {
            v = (v << 1) | readBit();
        }

        return v;
    }

    // Читает значение заданной битовой длинной.
    //
    public int readAndExtend(final int bitsLength) throws java.io.IOException
    {
        if (bitsLength <= 0) return 0;

        final int v = readBits(bitsLength);

        // A value whose top bit is clear is negative and equals v - (2^n - 1). For n = 3, v = 2
        // gives -5, while v = 5 stays 5.
        return v < 1 << (bitsLength - 1) ? v + (-1 << bitsLength) + 1 : v;
    }

    // Обновляет значение.
    //
    public int refineAC(int b, final int point) throws java.io.IOException
    {
        // Only a nonzero coefficient reads a correction bit, which adds 2^point away from zero. A
        // zero value reads nothing. For example, b = -4 with point 1 and bit 1 gives -6.
        if (b > 0)
        {
            if (readBit() != 0)
            {
                b += 1 << point;
            }
        }
        else if (b < 0)
        {
            if (readBit() != 0)
            {
                b += -1 << point;
            }
        }

        return b;
    }
}
