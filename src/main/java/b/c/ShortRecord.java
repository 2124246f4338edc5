/*
 * Holds six shorts that write as twelve big-endian bytes, matching size, and print as
 * "first/second/third fourth:fifth:sixth".
 */
package b.c;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ShortRecord {
   public static final int size = 12;
   
   public short first;
   public short second;
   public short third;
   public short fourth;
   public short fifth;
   public short sixth;

   public ShortRecord(short first, short second, short third, short fourth, short fifth, short sixth) {
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
      this.fifth = fifth;
      this.sixth = sixth;
   }

   /**
    * Writes two bytes per field in declaration order, so a reader has to take them back in the
    * same order for the twelve bytes to line up.
    */
   public void write(RandomAccessFile out) throws IOException {
      out.writeShort(this.first);
      out.writeShort(this.second);
      out.writeShort(this.third);
      out.writeShort(this.fourth);
      out.writeShort(this.fifth);
      out.writeShort(this.sixth);
   }

   public String toString() {
      return String.valueOf(this.first) + "/" + this.second + "/" + this.third + " " + this.fourth + ":" + this.fifth + ":" + this.sixth;
   }
}
