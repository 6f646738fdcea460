/*
 * Parses one DQT segment, which may hold several quantization tables back to back. Each table is
 * read from zigzag order into row-major order and kept with its ID. JPEGDecoder copies them into
 * its table array by ID through getTablesCount, getTableId and getTable.
 */
package malik.emulator.fileformats.graphics.jpeg;

import java.io.IOException;

import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.util.Array;

final class QuantizationTableSetChunk extends TableSetChunk{
	private int count;
	private byte[] ids;
	private Object[] tables;
	
	public QuantizationTableSetChunk(){
		super(JPEGDecoder.DQT);
	}
	
	public void loadFromDataStream(ExtendedDataInputStream s) throws IOException {
		int size;
		// The segment must hold at least one 8-bit table: one precision and ID byte plus 64
		// values, 0x41 bytes.
		if ((size = Chunk.readSize(s)) < 0x41){
			throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");
		}
		int count = 0;
		byte[] ids;
		int[][] b;
		int n;
		int precision;
		ids = new byte[1];
		b = new int[1][];
		int[] table;
		byte[] sequence = JPEGDecoder.ORDER_ZIGZAG_INVERTED;
		do {
			// Таблица квантования.
			n = s.readUnsignedByte();
			// The high nibble is the precision: 0 means 8-bit values (0x41 bytes per table) and 1
			// means 16-bit values (0x81 bytes). Other values, or too little size left for the
			// table, are invalid. The low nibble is the ID.
			switch (precision = (n >> 4)){
			case 0:
				if (size < 0x41){
					throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");
				}
				size -= 0x41;
				break;
			case 1:
				if (size < 0x81){
					throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");
				}
				size -= 0x81;
				break;
			default:
				throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");
			}
			// Считываем таблицу.
			table = new int[0x40];
			for (int i = 0;i < 0x40;i++){
				table[sequence[i]] = (precision == 1?
						s.readUnsignedShort(): s.readUnsignedByte());
			}
			if (ids.length == count){
				// When full, the arrays grow to twice their size plus one, so capacity goes 1, 3,
				// 7.
				Array.copy(ids,0,ids = new byte[(count << 1) + 1],0,count);
				Array.copy(b,0,b = new int[(count << 1) + 1][],0,count);
			}
			b[count] = table;
			ids[count++] = (byte)(n & 0xf);
		} while (size > 0);
		this.count = count;
		this.ids = ids;
		this.tables = b;
	}
	
	public int getTablesCount(){
		return count;
	}
	
	public int getTableId(int index){
		return ids[index];
	}
	
	public Object getTable(int index){
		return tables[index];
	}
}
