/*
 * Supplies constants, a byte-cursor reader and plain data holders for decoding a binary image
 * stream framed by 0xFFA0 and 0xFFA1 markers. DecoderState owns the input buffer and one shared
 * position that every read method advances, so reads must be issued in stream order. Its
 * initialize method allocates the colour, quantisation and eight Huffman tables before parsing
 * fills them. The other nested classes only carry fields for later decoding stages.
 */
package org.lanvitec.impl;

public class WsqUtil {  static final int EIGHT = 8;  
  static final int SIXTEEN = 16;  
  static final int TWO_FIFTY_SIX = 256;  
  static final int TWENTY = 20;  
  static final int SIXTY_FOUR = 64;  
  static final int MARKER_FFA0 = 65440;  
  static final int MARKER_FFA1 = 65441;  
  static final int MARKER_FFA2 = 65442;  
  static final int MARKER_FFA3 = 65443;  
  static final int MARKER_FFA4 = 65444;  
  static final int MARKER_FFA5 = 65445;  
  static final int MARKER_FFA6 = 65446;  
  static final int MARKER_FFA7 = 65447;  
  static final int MARKER_FFA8 = 65448;  
  static final int NINETEEN = 19;  
  static final int FIFTY_TWO = 52;  
  static final int BLOCK_SIZE = 64;  
  static final int SIXTY = 60;  
  static final int SIXTY_ALT = 60;  
  static final int FOUR = 4;  
  static final int FIFTY_ONE = 51;  
  static final int UINT16_MAX = 65535;  
  static final int TWO = 2;  
  static final int FOUR_ALT = 4;  
  /**
   * Entry n equals (1 << n) - 1 for n from 0 to 8, so index 3 gives 7 and keeps the low three bits
   * of a value.
   */
  static int[] LOW_BIT_MASKS = new int[] { 0, 1, 3, 7, 15, 31, 63, 127, 255 };    
  /**
   * As signed bytes, 0xFF is -1, 0xA0 is -96 and 0xA1 is -95. An array shorter than two bytes can
   * throw ArrayIndexOutOfBoundsException instead of returning false.
   */
  static boolean hasStartEndMarkers(byte[] dat) { return (dat[0] == -1 && dat[1] == -96 && dat[dat.length - 2] == -1 && dat[dat.length - 1] == -95); }

  /**
   * Each of the eight Huffman tables starts with tableClass 0. Calling initialize again replaces
   * all tables, which discards anything parsed so far.
   */
  static class DecoderState {    int position;    byte[] buffer;    Box[] boxes;    HuffmanTable[] huffmanTables;    ColorTable colors;    QuantTable quantTable;    Component[] components;        DecoderState(byte[] buf) {      this.buffer = buf;      this.position = 0;    }        void initialize() {      this.colors = new WsqUtil.ColorTable();            this.quantTable = new WsqUtil.QuantTable();            this.huffmanTables = new WsqUtil.HuffmanTable[8];      for (int i = 0; i < this.huffmanTables.length; i++) {        this.huffmanTables[i] = new WsqUtil.HuffmanTable();        this.huffmanTables[i].tableClass = 0;      } 
    }
    
    /**
     * Reads big-endian. Masking with 0xFFL stops sign extension, so bytes FF FF FF FF give
     * 4294967295 rather than -1.
     */
    long readUInt32() { return ((this.buffer[this.position++] & 0xFFL) << 24L |
        (this.buffer[this.position++] & 0xFFL) << 16L |
        (this.buffer[this.position++] & 0xFFL) << 8L |
        (this.buffer[this.position++] & 0xFFL)); }
    
    /**
     * Reads big-endian, so bytes 0x12 0x34 give 4660. Reading past the end throws after position
     * has already moved.
     */
    int readUInt16() { return (this.buffer[this.position++] & 0xFF) << 8 | this.buffer[this.position++] & 0xFF; }
    
    int readUInt8() { return this.buffer[this.position++] & 0xFF; }
    
    /**
     * Advances position by n. A negative n throws NegativeArraySizeException before any byte is
     * read.
     */
    byte[] readBytes(int n) { byte[] arr = new byte[n];
      for (int i = 0; i < n; i++) {
        arr[i] = this.buffer[this.position++];
      }      return arr; } } static class IntHolder { int value;
    
    public IntHolder(int i) { this.value = i; } }

  
  static class Box {
    int x, y; int left; int top; }

  
  static class HuffmanLookup {
    int offset; int maxCode; int minCode;
    int[] lengths; int[] symbols; }
  
  static class HuffmanTable { private static final int SIXTEEN = 16; private static final int TWO_FIFTY_SIX = 256; byte tableClass; int[] codeCounts = new int[16];    int[] codeValues = new int[257]; }

  
  static class ColorTable { int stride;
    int rows, cols;
    int depth;
    float[] curveA, curveB; }

  
  static class QuantTable {
    public static final int BLOCK_SIZE = 64;
    float[] table = new float[64]; char precision;
    float[] inverseTable = new float[64]; float scale; }

  
  static class ImageLevels { float ratioX, ratioY;
    int offsetX, offsetY;
    int black;
    int width, height;
    int white; }

  
  static class Run {
    int offset, size; }

  
  static class Component {
    int left, top, x, y; int horizontalSampling;
    int verticalSampling; }
}
