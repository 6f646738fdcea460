package malik.emulator.fileformats.graphics.jpeg;

import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;

/**
 * chunkName holds the frame marker, and the coding type and flags are taken from its bits.
 */
final class ImageHeaderChunk extends Chunk
{
    // Типы кодирования.
    public static final int BASELINE = 0;
    /**
     * These values match the result of getCodingType, which is chunkName & 3.
     */
    public static final int SEQUENTIAL = 1;
    public static final int PROGRESSIVE = 2;
    public static final int LOSSLESS = 3;
    // Ширина массива.
    public int width;
    // Высота массива.
    public int height;
    // Количество обрабатываемых блоков по горизонтали и вертикали.
    public int horzBlocks;
    public int vertBlocks;
    public int maxHorzFactor;
    public int maxVertFactor;

    // Список идентификаторс каналов.
    private byte[]                  componentsIds;
    // Таблица каналов.
    private final Component[] components = new Component[256];

    // Новый экземпляр.
    //
    public ImageHeaderChunk(final int chunkName)
    {
        super(chunkName);
    }

    // Внутренний метод загрузки данных.
    //
    public void loadFromDataStream(final ExtendedDataInputStream eis) throws java.io.IOException
    {
        // Размер чанка длятается в переменной chunkSize
        // chunkSize < 9 => некорректный формат данных.
        int chunkSize;

        // 9 - байты Precision, Height, Width, ComponentsCount.
        if ((chunkSize = readSize(eis)) < 9) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");

        // Пропускаем точность кодирования каждого цвета.
        eis.readByte();

        // Получаем размеры массива данных.

        // Если высота меньше 1, то неправильный формат данных.
        final int height = eis.readUnsignedShort();
        if (height < 1) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");

        // Если ширина меньше 1, то неправильный формат данных.
        final int width = eis.readUnsignedShort();
        if (width < 1) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");

        // Если массив слишком большой, 1048576 - это 1024 * 1024, то брасываем исключение.
        if (((long)width) * height > 1048576) throw new UnsupportedDataException("JPEGDecoder.loadFromInputStream: неподдерживаемые данные.");

        // Вычитываем количество каналов изображения * 3 для дальнейших вычислений.

        // Их количество должно соответсвовать с количеством оставшихся байт.
        // Поддерживается не более трёх каналов.
        final int componentsCount3 = eis.readUnsignedByte() * 3;

        // 6 брутто байт, 3 - нетто значения каждого канала.
        chunkSize -= 6;
        if ((componentsCount3 != chunkSize)) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");
        // More than three channels, that is more than 9 bytes, are not supported.
        if (chunkSize > 9) throw new UnsupportedDataException("JPEGDecoder.loadFromInputStream: неподдерживаемые данные.");

        final byte[] componentsIds = new byte[chunkSize];
        eis.readFully(componentsIds);
        final Component[] components = this.components;

        // Границы блока.
        int maxHorz = 0, maxVert = 0;

        // Определяем максимальные границы блоков.
        for (int i = 1; i < chunkSize; i += 3)
        {
            // Байт с факторами дублирования канала.
            final int t0 = componentsIds[i];

            // Получаем границу блока по горизонтале.
            final int horz = (t0 >> 4) & 0x0F;

            // Получаем границу блока по вертикале.
            final int vert = t0 & 0x0F;

            // Проверяем их на корректность.
            if (horz * vert == 0) throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");

            // Обновление границ блоков.
            if (maxHorz < horz) maxHorz = horz;
            if (maxVert < vert) maxVert = vert;
        }

        // Общие размеры блока
        final int hBlockSize = (maxHorz << 3);
        final int vBlockSize = (maxVert << 3);

        // Количество всех обрабатываемых блоков с дополнением по вертичали и горизонтале.
        final int horzBlocks = (width + hBlockSize - 1) / hBlockSize;
        final int vertBlocks = (height + vBlockSize - 1) / vBlockSize;

        // Позиция в массиве.
        int i = 0;

        // Вычитываем канал данных.
        while (i < chunkSize)
        {
            // Получаем номер канала
            final int componentId = componentsIds[i++] & 0xFF;

            // Байт с факторами дублирования канала.
            final int t0 = componentsIds[i++];

            // Получаем границу блока по горизонтале.
            final int horz = (t0 >> 4) & 0x0F;

            // Получаем границу блока по вертикале.
            final int vert = t0 & 0x0F;

            // Идентфикатор таблицы квантования.
            final int tableQuantizationID = componentsIds[i++] & 0x0F;
            // Every channel gets the unit count times its own factor in blocks. A repeated id
            // overwrites the earlier entry, and entries from an earlier load stay in the array
            // because it is never cleared.
            components[componentId] = new Component(horz, vert, tableQuantizationID, horzBlocks * horz, vertBlocks * vert);
        }

        this.width = width;
        this.height = height;
        this.horzBlocks = horzBlocks;
        this.vertBlocks = vertBlocks;
        this.maxHorzFactor = maxHorz;
        this.maxVertFactor = maxVert;
        this.componentsIds = componentsIds;
    }

    // Проверяет разностное кодирование.
    //
    public boolean isDifferentialCoding()
    {
        // Bit 2 of the marker marks differential frames.
        if ((chunkName & 4) != 0) return true;
        return false;
    }

    // Проверяет арифметическое кодирование.
    //
    public boolean isArithmeticCoding()
    {
        // Markers from SOF9 upward are treated as arithmetic-coded.
        if (chunkName >= JPEGDecoder.SOF9) return true;
        return false;
    }

    // Проеряет тип кодирования.
    //
    public int getCodingType()
    {
        return chunkName & 3;
    }

    public int getComponentsCount()
    {
        // Each channel takes three bytes, and its id is the first of them.
        return componentsIds.length / 3;
    }

    public int getComponentId(final int index)
    {
        return componentsIds[3 * index] & 0xFF;
    }

    public Component getComponent(final int componentId)
    {
        // Returns null for an id that no header has declared.
        return components[componentId];
    }
}
