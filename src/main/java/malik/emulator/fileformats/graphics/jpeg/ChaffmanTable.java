package malik.emulator.fileformats.graphics.jpeg;

import malik.emulator.fileformats.InvalidDataFormatException;

/**
 * Decode table for canonical Huffman codes. The three per-length arrays are indexed by code length
 * minus one, so index 0 holds the 1-bit codes.
 */
final class ChaffmanTable
{
    // Список соответстивия слов значениям. Значения содержатся в словах.
    // Значения упорядочены по возрастанию слов соответсвующих им.
    private final byte[] valueSet;
    // Список индексов первых значений с одинаковой длинной слов. Индка соответсвует длине - 1,
    // значение соответсвует индексу в массиве values.
    private final short[] valueIndices;
    // Список максимальных слов кода с одинаковой длинной.
    private final int[]   maxCodes;
    // Список минимальных слов кода с одинаковой длинной.
    private final int[]   minCodes;

    // Новый экземпляр.
    //
    public ChaffmanTable(final byte[] valueSet, final short[] valueIndices, final int[] minCodes, final int[] maxCodes)
    {
        this.valueSet = valueSet;
        this.valueIndices = valueIndices;
        this.minCodes = minCodes;
        this.maxCodes = maxCodes;
    }

    // Читает следующее значение из входого потока. Поток должен находится
    // в правильной позиции (на начале слова).
    //
    public int readValue(final JPEGBitInputStream jpegBis) throws java.io.IOException
    {
        int code = jpegBis.readBit();
        int i = 0;
        final int[] maxCodes = this.maxCodes;
        final int codesLength = maxCodes.length;

        // A length with no codes has maxCodes -1, so every code moves on to the next length. A
        // code still unmatched after maxCodes.length bits is rejected.
        while (code > maxCodes[i])
        {
            if (++i >= codesLength) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");
            code = (code << 1) | jpegBis.readBit();
        }

        // The value's position is the first value of this length plus the code's offset from that
        // length's smallest code. For example, valueIndices 2, minCodes 4 and code 5 give index 3.
        final int index = valueIndices[i] + code - minCodes[i];
        if (index < 0 || index >= valueSet.length) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");

        return valueSet[index] & 0xFF;
    }
}
