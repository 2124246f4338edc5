package org.lanvitec.impl.record.parse.reader;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.lanmelix.core.base.BaseRecord;
import org.lanmelix.core.base.RawChunk;
import org.lanmelix.model.Chunk;
import org.lanmelix.model.Entry;
import org.lanmelix.model.Extra;
import org.lanmelix.model.Format;
import org.lanmelix.model.Frame;
import org.lanmelix.model.Header;
import org.lanmelix.model.Image;
import org.lanmelix.model.ImageRecord;
import org.lanmelix.model.ImageRecordSubtype;
import org.lanmelix.model.LatentPrintRecord;
import org.lanmelix.model.PalmprintRecord;
import org.lanmelix.model.Palette;
import org.lanmelix.model.Stream;
import org.lanmelix.model.Text;
import org.lanvitec.impl.FormatConstants;

/**
 * Reads the logical record at s.pos, of the type in s.length (0 before the first record, which is
 * the type-1 record), and moves s.pos past it. Reading the type-1 record sets s.remaining to its
 * content field (1.003) and selects the character set its field 1.015 names.
 */
public class ChunkReader {
  private static final byte GS = 0x1D;
  /** Byte widths of the binary header fields 1, 2, ... of types 3 to 6, 7 and 8. */
  private static final int[] FINGERPRINT_HEADER = { 4, 1, 1, 6, 1, 2, 2, 1 };
  private static final int[] USER_IMAGE_HEADER = { 4, 1 };
  private static final int[] SIGNATURE_HEADER = { 4, 1, 1, 1, 1, 2, 2 };

  public org.lanvitec.impl.record.RawChunk readChunk(FormatConstants.InputState s) {
    switch (s.length) {
      case 0:
      case FormatConstants.CODE_1: return readTagged(s, new Header());
      case FormatConstants.CODE_2: return readTagged(s, new ImageRecord());
      case FormatConstants.CODE_3: return readBinary(s, new Frame(), FINGERPRINT_HEADER);
      case FormatConstants.CODE_4: return readBinary(s, new Image(), FINGERPRINT_HEADER);
      case FormatConstants.CODE_5: return readBinary(s, new Palette(), FINGERPRINT_HEADER);
      case FormatConstants.CODE_6: return readBinary(s, new Text(), FINGERPRINT_HEADER);
      case FormatConstants.CODE_7: return readBinary(s, new ImageRecordSubtype(), USER_IMAGE_HEADER);
      case FormatConstants.CODE_8: return readBinary(s, new Entry(), SIGNATURE_HEADER);
      case FormatConstants.CODE_9: return readTagged(s, new Stream());
      case FormatConstants.CODE_10: return readTagged(s, new Format());
      case FormatConstants.CODE_13: return readTagged(s, new LatentPrintRecord());
      case FormatConstants.CODE_14: return readTagged(s, new Chunk());
      case FormatConstants.CODE_15: return readTagged(s, new PalmprintRecord());
      case FormatConstants.CODE_17: return readTagged(s, new Extra());
      default: throw new UnsupportedOperationException("record type " + s.length + " is not supported");
    }
  }

  private RawChunk readBinary(FormatConstants.InputState s, BaseRecord r, int[] widths) {
    int start = s.pos;
    end(s, start, 4);
    int len = (int) number(s.buffer, start, 4);
    int end = end(s, start, len);
    if (len < Arrays.stream(widths).sum()) {
      throw new IllegalArgumentException("record at offset " + start + " is shorter than its header");
    }
    int p = start;
    for (int i = 0; i < widths.length; i++) {
      r.setField(i + 1, widths[i] == 6 ? positions(s.buffer, p) : Long.toString(number(s.buffer, p, widths[i])));
      p += widths[i];
    }
    r.setData(Arrays.copyOfRange(s.buffer, p, end));
    s.pos = end;
    return r;
  }

  private RawChunk readTagged(FormatConstants.InputState s, RawChunk r) {
    int start = s.pos;
    int p = start;
    while (true) {
      int colon = find(s, p, (byte) ':', (byte) ':');
      String tag = new String(s.buffer, p, colon - p, StandardCharsets.US_ASCII);
      int number = Integer.parseInt(tag.substring(tag.indexOf('.') + 1).trim());
      p = colon + 1;
      if (number == 999 && r instanceof BaseRecord) {
        // binary image data fills the record up to its closing file separator (the last byte of LEN)
        int end = end(s, start, Integer.parseInt(r.getField(1).trim()));
        ((BaseRecord) r).setData(Arrays.copyOfRange(s.buffer, p, end(s, p, end - 1 - p)));
        s.pos = end;
        return r;
      }
      int q = find(s, p, GS, (byte) FormatConstants.FILE_SEPARATOR);
      String value = decode(s, p, q);
      r.setField(number, value);
      name(s, r, number, value);
      p = q + 1;
      if (s.buffer[q] == FormatConstants.FILE_SEPARATOR) {
        s.pos = p;
        return r;
      }
    }
  }

  /** Hands a field to the named property of the record or to the reader's state. */
  private void name(FormatConstants.InputState s, RawChunk r, int number, String value) {
    if (r instanceof Header) {
      if (number == 3) {
        s.remaining = value;
      } else if (number == 15) {
        s.selectDecoder(value);
      }
    } else if (r instanceof ImageRecord) {
      if (number == 2) {
        ((ImageRecord) r).setImageDesignationCharacter(value);
      } else {
        try {
          ImageRecord.class.getMethod(String.format("setItem%03d", number), String.class).invoke(r, value);
        } catch (NoSuchMethodException e) {
          // no property for this field number: it stays in the field table only
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      }
    } else if (r instanceof LatentPrintRecord) {
      LatentPrintRecord l = (LatentPrintRecord) r;
      if (number == 13) l.setFingerPalmPosition(value);
      if (number == 14) l.setSearchPositionDescriptors(value);
      if (number == 15) l.setPrintPositionCoordinates(value);
      if (number == 24) l.setLatentQualityMetric(value);
    } else if (r instanceof PalmprintRecord) {
      PalmprintRecord l = (PalmprintRecord) r;
      if (number == 13) l.setPalmprintPosition(value);
      if (number == 24) l.setPalmprintQualityMetric(value);
    }
  }

  private static String decode(FormatConstants.InputState s, int from, int to) {
    try {
      return s.decoder.decode(ByteBuffer.wrap(s.buffer, from, to - from)).toString();
    } catch (CharacterCodingException e) {
      throw new IllegalArgumentException("field at offset " + from + " is not in the record's character set", e);
    }
  }

  /** Index of the first a or b at or after from. */
  private static int find(FormatConstants.InputState s, int from, byte a, byte b) {
    for (int i = from; i < s.buffer.length; i++) {
      if (s.buffer[i] == a || s.buffer[i] == b) {
        return i;
      }
    }
    throw new IllegalArgumentException("record at offset " + from + " is truncated");
  }

  /** from + length, when that many bytes follow from. */
  private static int end(FormatConstants.InputState s, int from, int length) {
    if (length < 0 || from + length > s.buffer.length) {
      throw new IllegalArgumentException("record at offset " + from + " is truncated");
    }
    return from + length;
  }

  private static long number(byte[] b, int from, int width) {
    long n = 0;
    for (int i = from; i < from + width; i++) {
      n = n << 8 | (b[i] & 0xFF);
    }
    return n;
  }

  /** The finger positions of a 6-byte FGP field, unused (255) entries left out, separated by RS. */
  private static String positions(byte[] b, int from) {
    StringBuilder sb = new StringBuilder();
    for (int i = from; i < from + 6; i++) {
      if ((b[i] & 0xFF) != 255) {
        sb.append(sb.length() > 0 ? "\u001e" : "").append(b[i] & 0xFF);
      }
    }
    return sb.toString();
  }
}
