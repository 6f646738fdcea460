/*
 * Holds one parsed start-of-scan segment: the scan's component id and table selector pairs, the
 * spectral band and the successive approximation bit positions. ScanDecoder reads these through
 * the classification and accessor methods after loadFromDataStream has filled them.
 */
package malik.emulator.fileformats.graphics.jpeg;

import java.io.IOException;

import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InvalidDataFormatException;

final class StartOfScanChunk extends Chunk{
//структура: размер (2 байта), количество компонентов (1 байт),
//  по 2 байта на компонент (id и индексы таблиц Чаффмана DC/AC),
//  начало и конец спектрального диапазона (по 1 байту),
//  старшая и младшая позиции аппроксимации битов (по 4 бита)
public int spectralSelectionBegin;
public int spectralSelectionEnd  ;
public int approximateBitPositionHigh;
public int approximateBitPositionLow ;
/**
 * Raw pairs, one per component: even bytes are component ids, and odd bytes pack the DC table
 * index in the high nibble and the AC table index in the low nibble.
 */
private byte[]componentsIds;
public StartOfScanChunk(){
  super(JPEGDecoder.SOS);
}
public void loadFromDataStream(final ExtendedDataInputStream s) throws IOException{
  int i;
  if((i=readSize(s))>=6){
    // The component count doubled must equal the size minus 4, which accounts for the count, band
    // start, band end and approximation bytes; with 3 components the size must be 10.
    if(s.readUnsignedByte()<<1 == (i-=4)){
      byte[]componentData;
      s.readFully(componentData=new byte[i]);
      spectralSelectionBegin           = s.readUnsignedByte();
      spectralSelectionEnd             = s.readUnsignedByte();
      //старшая и младшая позиции аппроксимации находятся в одном байте
      approximateBitPositionHigh       = (i=s.readByte())>>4&15;
      approximateBitPositionLow        = i&15;
      componentsIds=componentData;
      return;
    }
  }
  throw new InvalidDataFormatException("JPEGDecoder.loadFromInputStream: неправильный формат данных.");
}
/**
 * Accepts either a DC scan (both band bounds 0 or less) or a band with begin<=end<=63. Both
 * approximation positions must be at most 13, the high position must be 0 or exactly one above the
 * low one, and a band starting past DC must have only one component.
 */
public boolean isValidProgressive(){
  final int begin,end;
  {
    begin=this.spectralSelectionBegin;
    end  =this.spectralSelectionEnd;
  }
  int high,low;
  {
    high= this.approximateBitPositionHigh;
    low =this.approximateBitPositionLow ;
  }
  return ((begin<=0&&end<=0)||(begin<=end&&end<=63))
      && low<=13
      && high<=13
      && (    high <= 0
           ||(high == low+1)
         )
      && (begin<=0||getComponentsCount()==1);
}
/**
 * A band that starts at 0 but ends above 0 is neither AC nor DC here, so decodeMCU decodes nothing
 * for it in progressive mode.
 */
public boolean isACProgressive(){
  return spectralSelectionBegin!=0
      && spectralSelectionEnd  !=0;
}
public boolean isDCProgressive(){
  return  (spectralSelectionBegin
          |spectralSelectionEnd
          )==0;
}

public int getComponentsCount(){
  return componentsIds.length>>1;
}
public int getComponentId(final int index){
  return componentsIds[index<<1]&255;
}
/**
 * Table 0 selects the high nibble and table 1 the low one, and table<<4 is ORed in. A byte of 0x12
 * gives 1 for table 0 and 18 for table 1.
 */
public int getComponentChaffmanTableId(final int index,final int table){
  return    componentsIds[(index<<1)+1]>>((table^1)<<2)&15
           |(table<<4)                                    ;
}
}//StartOfScanChunk
