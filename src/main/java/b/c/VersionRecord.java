/*
 * Holds four bytes that write as four raw bytes, matching size; toString shows only major and
 * minor.
 */
package b.c;

import java.io.IOException;
import java.io.RandomAccessFile;

public class VersionRecord {
   public static final int size = 4;
   
   public byte major;
   public byte minor;
   private byte revision;
   private byte build;

   public VersionRecord(byte major, byte minor, byte revision, byte build) {
      this.major = major;
      this.minor = minor;
      this.revision = revision;
      this.build = build;
   }

   public void write(RandomAccessFile out) throws IOException {
      // RandomAccessFile.write(int) emits just the low eight bits, so each byte field takes
      // exactly one byte in the output.
      out.write(this.major);
      out.write(this.minor);
      out.write(this.revision);
      out.write(this.build);
   }

   public String toString() {
      return "Version " + this.major + "." + this.minor;
   }
}
