package malik.emulator.fileformats.graphics.jpeg;

import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.util.Array;

final class ChaffmanTableSetChunk extends TableSetChunk
{
    // Количество таблиц.
    private int    count;
    // Список идентификаторов.
    private byte[] ids;
    // Список таблиц.
    private Object[] tables;

    // Новый экземпляр.
    //
    public ChaffmanTableSetChunk()
    {
        super(JPEGDecoder.DHT);
    }

    // Внутренний метод загрузки данных.
    //
    public void loadFromDataStream(final ExtendedDataInputStream inputStream) throws java.io.IOException
    {
        // Размер чанка длятается в переменной chunkSize
        // chunkSize < 17 => некорректный формат данных.
        int chunkSize;
        // Буфер для хранения идентификаторов.
        byte[] ids2 = new byte[1];
        // Буфер для хранения таблиц.
        ChaffmanTable[] tables2 = new ChaffmanTable[1];
        int count;
        int[] bits = new int[16];

        // 17 - байты Bits и ID.
        if ((chunkSize = readSize(inputStream)) < 17) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");

        count = 0;

        // One segment can hold several tables. The loop ends only when the remaining size is
        // exactly zero, because each step first checks that it has enough bytes.
        do
        {
            // Если осталось меньше 17 байт для загрузки, то неправильный
            // формат данных.
            if (chunkSize < 17) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");

            // 17 - байты Bits и ID.
            chunkSize -= 17;

            // Вычитываем сам ID.
            final int id = inputStream.readByte();

            // This is the number of values in the table, at most 16 * 255 = 4080.
            int bitsSum = 0;

            // Вычитываем таблицу Bits и суммируем, для получения количества значений.
            for (int i = 0; i < 16; ++i)
            {
                bitsSum += bits[i] = inputStream.readUnsignedByte();
            }

            // Если количество значений больше остатка данных, то неправильный формат данных.
            if (chunkSize < bitsSum) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");
            chunkSize -= bitsSum;

            // Вычитываем свами значения.
            final byte[] values = new byte[bitsSum];
            inputStream.readFully(values);

            // Получаем длины слов для каджого значения.
            final int[] valuesBitsLength = new int[bitsSum];

            // Expands the per-length counts into one length per value. For example, counts {0, 2,
            // 1} give the lengths 2, 2, 3.
            for (int i = 1, d = 0; i <= 16; i++)
            {
                final int l = bits[i - 1];
                for (int k = 0; k < l; k++)
                {
                    valuesBitsLength[d++] = i;
                }
            }

            // Генерируем канонические коды Хаффмана по длинам слов.
            final int[] code = new int[bitsSum];

            int codeValue = 0;
            // Codes start at 0 at the shortest present length. Shifting zero through the shorter,
            // empty lengths gives the same result, so they need no handling.
            int h = 0, sz = bitsSum <= 0 ? 0 : valuesBitsLength[0];

            while (h < bitsSum)
            {
                while ((h < bitsSum) && (valuesBitsLength[h] == sz))
                {
                    code[h] = codeValue++;
                    ++h;
                }
                // Moving to the next length doubles the next code. For lengths 2, 2, 3 the codes
                // are 00, 01 and then 100.
                codeValue <<= 1;
                sz++;
            }

            final short[] valueIndices = new short[16];
            final int[] minCodes = new int[16];
            final int[] maxCodes = new int[16];

            // Выбираем для кажого слова с длиной X все значения с этой длинной слов
            // и помещаем в таблицу.
            // Вычисление из списка максимальное и минемальное слово кода.
            for (int di = 0, i = 0; i < 16; i++)
            {
                final int bitsI = bits[i];

                if (bitsI > 0)
                {
                    valueIndices[i] = (short)di;
                    minCodes[i] = code[di];
                    di += bitsI;
                    maxCodes[i] = code[di - 1];
                }
                else
                {
                    // -1 makes readValue skip this length. valueIndices and minCodes stay 0 and
                    // are never read for it.
                    maxCodes[i] = -1;
                }
            }

            // Grows both arrays to 2n + 1 (1, 3, 7, ...). They can end up longer than count, so
            // only indices below count are filled.
            if (ids2.length == count)
            {
                final int s = (count << 1) + 1;
                final byte[] ids3 = new byte[s];
                final ChaffmanTable[] tables3 = new ChaffmanTable[s];
                Array.copy(ids2, 0, ids3, 0, count);
                Array.copy(tables2, 0, tables3, 0, count);
                ids2 = ids3;
                tables2 = tables3;
            }

            tables2[count] = new ChaffmanTable(values, valueIndices, minCodes, maxCodes);
            // Keeps the table number (low four bits) and the lowest bit of the class nibble, so
            // ids stay in 0..31.
            ids2[count] = (byte)(id & 0x1f);
            count++;
        }
        while (chunkSize > 0);

        this.count = count;
        this.ids = ids2;
        this.tables = tables2;
    }

    public int getTablesCount()
    {
        return count;
    }

    public int getTableId(final int index)
    {
        // The stored id is masked to 0..31, so the signed byte is never negative.
        return ids[index];
    }

    public Object getTable(final int index)
    {
        return tables[index];
    }
}
