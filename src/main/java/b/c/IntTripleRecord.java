/*
 * Holds three ints that write as twelve big-endian bytes to a RandomAccessFile, matching size,
 * plus static helpers that convert doubles to and from ints scaled by 65536.
 */
package b.c;

import java.io.IOException;
import java.io.RandomAccessFile;

public class IntTripleRecord {
   public static final int size = 12;
   
   public int first;
   public int second;
   public int third;
   public IntTripleRecord(int first, int second, int third) {
      this.first = first;
      this.second = second;
      this.third = third;
   }

   /**
    * Scales by 65536 and rounds half up through floor(x + 0.5), so 1.5 gives 98304; fromFixed
    * divides back, giving 1.5 again.
    */
   public static int toFixed(double what) {
      return (int) Math.floor(what * 65536.0 + 0.5D);
   }

   public static double fromFixed(int what) {
      return what / 65536.0D;
   }

   public void write(RandomAccessFile out) throws IOException {
      out.writeInt(this.first);
      out.writeInt(this.second);
      out.writeInt(this.third);
   }

   public String toString() {
      return "[" + this.first + ", " + this.second + ", " + this.third + "]";
   }
}
