/*
 * Decodes the entropy-coded data of one JPEG scan into the per-component coefficient arrays, for
 * both non-progressive and progressive coding. decodeScan stores the scan, resets the bit reader
 * and DC predictors, works out the MCU grid and walks it row by row, passing each MCU to
 * decodeMCU. decodeMCU picks, per block, the DC, full AC, first-pass AC or refinement AC decoder.
 * The DC predictors in dcs and the EOB run count in eobrun carry over between blocks and are
 * cleared again at each restart marker. decodeScan must run before the private decoders, since
 * they read this.scan.
 */
package malik.emulator.fileformats.graphics.jpeg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.util.Array;

final class ScanDecoder{
  //приватные поля
  private final boolean progressive;
  /**
   * DC predictors, indexed by a component's position in the current scan rather than by its id;
   * each holds the last decoded DC value.
   */
  private final int[]dcs;
  private final InputStream source;
  private final JPEGBitInputStream stream;
  private final ImageHeaderChunk header;
  /**
   * Number of further blocks still covered by the last end-of-band run in progressive AC scans;
   * both AC progressive decoders share it, and it is zeroed at restart markers.
   */
  private int eobrun;
  /**
   * Scan being decoded; decodeScan sets it and decodeMCU reads it.
   */
  private StartOfScanChunk scan;
  
  //конструкторы
  public ScanDecoder(final InputStream stream,
                     final ImageHeaderChunk header    ){
    super();
    //тип кодирования 2 - прогрессивное
    progressive=header.getCodingType()==ImageHeaderChunk.PROGRESSIVE;
    dcs=new int[JPEGDecoder.MAX_COMPONENTS];
    source=stream;
    // Bit reader over the same stream; handleRestartInterval reads marker bytes from source
    // directly and then resets this reader.
    this.stream=new JPEGBitInputStream(stream);
    this.header=header;
  }
  
  //методы
  public void decodeScan(        int                restartInterval,
                      StartOfScanChunk scan                            )
      throws IOException{
    if(   progressive
      &&!scan.isValidProgressive())
      throw new InvalidDataFormatException(
                "JPEGDecoder.loadFromInputStream: неправильный формат данных.");
    //инициализировать
    final JPEGBitInputStream stream;
    stream=this.stream;
    stream.reset();
    this.scan=scan;
    {
      //выполнить сканирование
      int horzMCUs,vertMCUs;
      {
        final ImageHeaderChunk header;
        header=this.header;
        // Interleaved scans use the frame's MCU grid.
        horzMCUs=header   .horzBlocks;
        vertMCUs=header   .vertBlocks;
        Array.fill(dcs,0,JPEGDecoder.MAX_COMPONENTS,0);
        int count;
        // A one-component scan is non-interleaved: each MCU is a single block of that component,
        // so the grid is recomputed from the pixels one block covers. Example: maxHorzFactor 2 and
        // horzFactor 1 give hm 16, and a width of 100 gives (100+15)/16 = 7 MCUs across.
        if((count=scan  .getComponentsCount())==1){
          final Component c0;
          c0=header.getComponent(scan.getComponentId(0));
          {
            final int hm,vm;
            hm=8* header.maxHorzFactor/c0.horzFactor;
            vm=8* header.maxVertFactor/c0.vertFactor;
            horzMCUs=(header.width+hm-1)/hm;
            vertMCUs=(header.height+vm-1)/vm;
          }
        }
        final boolean first;
        //определить, первый ли это проход последовательного приближения
        first=scan.approximateBitPositionHigh==0;
        //определить границы спектрального диапазона
        final int begin,end;
        {
          begin=scan.spectralSelectionBegin;
          end  =scan.spectralSelectionEnd;
        }
        final int approximateBit;
        approximateBit=scan.approximateBitPositionLow;
        int restartRemain;
        // restartRemain counts the MCUs left before a marker is expected. The check comes before
        // decoding, so the first MCU never waits for one. With an interval of 4, MCUs 0 to 3
        // decode, then a marker is consumed before MCU 4.
        restartRemain=restartInterval;
        for(int y=0;y<vertMCUs;y++)
          for(int x=0;x<horzMCUs;x++){
            if(restartInterval!=0){
              if(restartRemain==0){
                handleRestartInterval();
                restartRemain=restartInterval;
              }
              restartRemain--;
            }
            //обработать MCU единицу
            decodeMCU(x,y,count,first,begin,end,approximateBit);
          }
      }
    }//сканирование выполнено
  }
  /**
   * Decodes every block of one MCU: for each scan component, its hFactor by vFactor blocks,
   * located at block column h+hFactor*xMCU and block row v+vFactor*yMCU of that component. In a
   * one-component scan the factors are forced to 1, matching the grid decodeScan computed.
   */
  private void decodeMCU(final int xMCU,final int yMCU,final int count,
                         final boolean first,final int begin,final int end,
                         final int approximateBit                   )
      throws IOException{
    final boolean p;
    final ImageHeaderChunk header;
    final StartOfScanChunk scan;
    {
      p=progressive;
      header=this.header;
      scan=this.scan;
    }
    //обработать все компоненты единицы
    for(int i=0;i<count;i++){
      Component c;//обработанный компонент MCU единицы
      final int[]blocks;//набор блоков компонента
      {
        c=header.getComponent(scan.getComponentId(i));
        blocks=c.blocks;
      }
      int hFactor;//множитель горизонтальных блоков
      int vFactor;//множитель вертикальных блоков
      {
        if(count==1){
          hFactor=1;
          vFactor=1;
        }else{
          hFactor=c.horzFactor;
          vFactor=c.vertFactor;
        }
      }
      for(int v=0;v<vFactor;v++)
        for(int h=0;h<hFactor;h++){
          int offset=c.getBlocksOffset(
                                      h+hFactor*xMCU,
                                      v+vFactor*yMCU);
          //в непрогрессивном режиме сбросить все коэффициенты блока
          if(!p){
              Array.fill(blocks,offset,64,0);
          }
          //декодировать коэффициенты DC
          if(!p||scan.isDCProgressive()){
            decodeDCCoefficient(blocks,offset,c,i,first,approximateBit);
          }
          //декодировать AC блок
          if(!p){
            decodeACCoefficients(blocks,offset,c);
          }else if(scan.isACProgressive()){
            // first is true when approximateBitPositionHigh is 0, meaning no earlier pass has sent
            // higher bits of these coefficients.
            if(first)
              decodeACFirstCoefficients  (blocks,offset,c,begin,end,
                                                 approximateBit);
            else
              decodeACRefineCoefficients(blocks,offset,c,begin,end,
                                                 approximateBit);
          }
        }
    }
  }

  /**
   * Decodes all 63 AC coefficients of a non-progressive block. It walks zigzag positions from k=1,
   * because position 0 is DC, and stores each value at the natural index order[k]. As in JPEG,
   * each Huffman symbol packs a zero run in its high nibble and a bit size in its low nibble.
   */
  private void decodeACCoefficients(final int[]blocks,final int offset,
                                    final Component c)
      throws IOException{
    final byte[]order;
    final ChaffmanTable table;
    final JPEGBitInputStream stream;
    order=JPEGDecoder.ORDER_ZIGZAG_INVERTED;
    table=c.chaffmanTableAC;
    stream=this.stream;
    {
      int k;
      k=1;
      do{
        int rs,r,s;
        rs=table.readValue(stream);
        {
          //s - размер значения в битах, r - количество пропускаемых нулей
          s=rs&15;
          r=rs>>4;
          if(s!=0){
            k+=r;
            // A run that moves past position 63 is rejected before anything is written.
            if(k>63)
              throw new InvalidDataFormatException(
                        "JPEGDecoder.loadFromInputStream: неправильный формат данных.");
            blocks[offset+order[k++]]=stream.readAndExtend(s);
          }else{
            if(r!=15)
              //конец блока
              break;
            //пропустить 16 нулевых коэффициентов
            k+=16;
          }
        }
      }while(k<64);
    }
  }
  /**
   * First progressive pass over the AC band begin..end: each new coefficient is stored shifted
   * left by approximateBit, or an EOB run is started. While a run is active the whole block is
   * skipped, and its band coefficients stay as they are.
   */
  private void decodeACFirstCoefficients(
           final int[]blocks,final int offset               ,
           final Component c,final int          begin,final int end,
                        final int       approximateBit                      )
      throws IOException{
    {//блок внутри серии EOB пропускается
      final int eobrun;
      if((eobrun=this.eobrun)>0){
        this.eobrun=eobrun-1;
        return;
      }
    }
    byte[]order;
    ChaffmanTable table;
    int k;
    int rs,r,s;
    order=JPEGDecoder.ORDER_ZIGZAG_INVERTED;
    table=c   .chaffmanTableAC;
    k=begin;
    while(k<=end){
      rs=table.readValue(stream);
      s=rs&15;
      r=rs>>4;
      //если s != 0, то пропустить r нулевых коэффициентов и записать значение
      if(s!=0){
        s=stream.readAndExtend(s);
        k+=r;
        if(k>end)
          throw new InvalidDataFormatException(
                    "JPEGDecoder.loadFromInputStream: неправильный формат данных.");
        blocks[offset+order[k]]=s<<approximateBit;
        k++;
        continue;
      }
      if(r!=15){
        //s==0; r определяет длину серии EOB
        s=stream.readBits(r);
        // EOBn: the run length is 2^r plus r extra bits and includes the current block, so the
        // stored count is one less. Example: r=2 with bits 01 gives 5, so this block ends and the
        // next 4 are skipped.
        s=(1<<r)+s;
        this.eobrun=s-1;
        break;
      }
      // ZRL (r=15, s=0) skips sixteen zero positions.
      k+=16;
    }
  }
  /**
   * Refinement pass over the AC band begin..end: it adds one bit at approximateBit to coefficients
   * that are already nonzero and places new coefficients of magnitude 1. Zero runs count only
   * positions that are still zero, so nonzero coefficients passed over get their correction bit
   * through refineAC on the way. eobrun is kept in a local and written back at the end.
   */
  private void decodeACRefineCoefficients(
           final int[]blocks,final int offset               ,
           final Component c,final int          begin,final int end,
                        final int       approximateBit                     )
      throws IOException{
    int eobrun;
    eobrun=this.eobrun;
    int k;
    byte[]order;
    int rs,r,s;
    ChaffmanTable table;
    {
      order=JPEGDecoder.ORDER_ZIGZAG_INVERTED;
      table=c   .chaffmanTableAC;
      {
        k=begin;
        while(k<=end){
          int z,index,zeros;
          //внутри серии EOB: уточнить оставшиеся коэффициенты блока
          if(eobrun>0){
            for(;k<=end;k++){
              index=offset+order[k];
              blocks[index]=stream.refineAC(blocks[index],approximateBit);
            }
            eobrun--;
            continue;
          }
          rs=table.readValue(stream);
          s=rs&15;
          r=rs>>4;
          if(s==0){
            if(r==15){
              //пропустить 16 нулевых коэффициентов, уточняя ненулевые
              for(zeros=0;zeros<16&&k<=end;k++){
                index=offset+order[k];
                if(blocks[index]!=0)
                  blocks[index]=stream.refineAC(blocks[index],approximateBit);
                else
                  zeros++;
              }
              continue;
            }
            //начало серии EOB
            eobrun=(1<<r)+stream.readBits(r);
            continue;
          }
          //новый коэффициент: бит знака
          z=stream.readBits(s);
          //пропустить r нулевых коэффициентов, уточняя ненулевые
          for(zeros=0;k<=end;k++){
            index=offset+order[k];
            if(blocks[index]!=0)
              blocks[index]=stream.refineAC(blocks[index],approximateBit);
            else if(zeros<r)
              zeros++;
            else
              break;
          }
          // No zero position is left in the band for the new coefficient.
          if(k>end)
            throw new InvalidDataFormatException(
                      "JPEGDecoder.loadFromInputStream: неправильный формат данных.");
          index=offset+order[k];
          blocks[index]=(z!=0?1:-1)<<approximateBit;
          k++;
        }
      }
    }
    this.eobrun = eobrun;
  }

  /**
   * Decodes or refines the DC coefficient at blocks[offset]. In a non-progressive scan or a first
   * pass, the coded difference is added to the predictor in dcs[index]; category 0 means no
   * difference and leaves the predictor unchanged. Example: predictor 12, difference +5 and
   * approximateBit 1 give a predictor of 17 and a stored value of 34. A refinement pass adds one
   * bit at approximateBit to the value already stored.
   */
  private void decodeDCCoefficient(
           final int[]blocks,final int offset,
                        final Component c,final int index,
                        final boolean first,final int approximateBit)
      throws IOException{
    int value;
    {
      ChaffmanTable table;
      table=c.chaffmanTableDC;
      {
        final int b;
        if(!progressive||first){
          final int category;
          //непрогрессивная последовательность
          //  или первый проход последовательности
          category=table.readValue(stream);
          final int[]dcs;
          value=(dcs=this.dcs)[index];
          if(category!=0){
            value+=stream.readAndExtend(category);
            //значение для предсказания следующего блока
            dcs[index]=value;
          }
          //сдвинуть значение на позицию аппроксимации
          value<<=approximateBit;
        }else{
          //уточняющий проход: добавить очередной бит
          b=stream.readBit();
          value=blocks[offset]+(b<<approximateBit);
        }
      }
    }
    blocks[offset]=value;
  }

  /**
   * Consumes a restart marker from the underlying stream. It skips bytes up to the first 0xff,
   * skips any further 0xff fill bytes, and forms the marker code from 0xff00 and the next byte.
   * RST0 to RST7 reset the EOB run, the bit reader and the DC predictors; any other marker throws
   * InvalidDataFormatException, and end of stream throws EOFException.
   */
  private void handleRestartInterval() throws IOException{
    InputStream source;
    {
      source=this.source;
      {
        int chunkName;
        while((chunkName=source.read())>=0)
          if(chunkName==0xff)
            break;
        if(chunkName>=0)
          while((chunkName=source.read())>=0)
            //пропустить байты заполнения 0xff
            if(chunkName!=0xff){
              // Example: the byte 0xd3 becomes 0xffd3 for comparison with the marker constants.
              chunkName |= 0xff00;
              //маркер RST0..RST7
              if( chunkName>=JPEGDecoder.RST0
               &&(chunkName<=JPEGDecoder.RST7)){
                eobrun=0;
                stream.reset();
                Array.fill(dcs,0,JPEGDecoder.MAX_COMPONENTS,0);
                return;
              }
              throw new InvalidDataFormatException(
                          "JPEGDecoder.loadFromInputStream: "
                          +"неправильный формат данных.");
            }
        throw new EOFException("DataInputStream"
                               +".readUnsignedByte: "
                               +"достигнут конец потока данных.");
      }
    }
  }
}//ScanDecoder
