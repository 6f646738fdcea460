/*
 * Abstract base for chunks that load a set of tables from a stream and expose the count, and each
 * table and its id by index.
 */
package malik.emulator.fileformats.graphics.jpeg;

import java.io.IOException;

import malik.emulator.fileformats.ExtendedDataInputStream;

abstract class TableSetChunk extends Chunk{
  //конструкторы
  public TableSetChunk(final int chunkName){
    super(chunkName);
  }
  //объявления
  public abstract void loadFromDataStream(final ExtendedDataInputStream stream) throws IOException;
  public abstract int getTablesCount();
  public abstract int getTableId(final int index);
  public abstract Object getTable(final int index);
}//TableSetChunk
