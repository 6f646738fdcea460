/*
 * Holds one image channel's sampling factors, quantization table id, decoding tables and a flat
 * coefficient buffer of 64-int blocks laid out row by row; getBlocksOffset maps a block position
 * to its start in that buffer.
 */
package malik.emulator.fileformats.graphics.jpeg;

final class Component 
{
    // Идентфикатор таблицы квантования.
    public final int            quantizationTableID;
    // Факторы дублирования.
    public final int            horzFactor, vertFactor;
    public final int            horzSize;
    public final int[]          blocks;
    public       ChaffmanTable  chaffmanTableDC, chaffmanTableAC;

    public Component(final int horzFactor, final int vertFactor, final int quantizationTableID, final int horzBlocks, final int vertBlocks)
    {
        this.quantizationTableID = quantizationTableID;
        this.horzFactor          = horzFactor;
        this.vertFactor          = vertFactor;
        this.horzSize            = horzBlocks;
        this.blocks              = new int[horzBlocks * vertBlocks * 64];
    }

    public int getBlocksOffset(final int horzBlockIndex, final int vertBlockIndex)
    {
        // Example: with horzSize 4, block (1,2) starts at (1+2*4)*64 = 576.
        return (horzBlockIndex + vertBlockIndex * horzSize) * 64;
    }
}
