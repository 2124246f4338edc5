package b.c;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordWritersTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void writesFixedSizeBigEndianRecords() throws Exception {
    File f = tmp.newFile();
    try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
      new IntTripleRecord(IntTripleRecord.toFixed(1.5), -1, 2).write(out);
      new ShortRecord((short) 2024, (short) 1, (short) 2, (short) 3, (short) 4, (short) 5).write(out);
      new VersionRecord((byte) 2, (byte) 1, (byte) 0, (byte) 0).write(out);
    }
    byte[] b = Files.readAllBytes(f.toPath());
    assertArrayEquals(new byte[] {
        0, 1, (byte) 0x80, 0, -1, -1, -1, -1, 0, 0, 0, 2,
        0x07, (byte) 0xE8, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5,
        2, 1, 0, 0 }, b);
    assertArrayEquals(new int[] { 12, 12, 4 },
        new int[] { IntTripleRecord.size, ShortRecord.size, VersionRecord.size });
  }
}
