/*
 * Splits a byte buffer into records and files each one into a DocumentImpl according to its
 * runtime type. The first record is always stored as the header. InputState carries the unread
 * text and the current record number between calls: nextRecord advances over the text, and
 * ChunkReader.readChunk builds the record object. Image records whose data carries start and end
 * markers are decoded and re-encoded in the requested ImageFormat before they are stored.
 */
package org.lanvitec.impl;

import org.lanmelix.model.Entry;
import org.lanmelix.model.Extra;
import org.lanmelix.model.Format;
import org.lanmelix.model.Frame;
import org.lanmelix.model.Header;
import org.lanmelix.model.Image;
import org.lanmelix.model.ImageRecord;
import org.lanmelix.model.ImageRecordSubtype;
import org.lanmelix.model.Chunk;
import org.lanmelix.model.LatentPrintRecord;
import org.lanmelix.model.PalmprintRecord;
import org.lanmelix.model.Palette;
import org.lanmelix.model.Stream;
import org.lanmelix.model.Text;
import org.lanvitec.DecodedImage;
import org.lanvitec.Document;
import org.lanvitec.ImageEncoder;
import org.lanvitec.impl.record.RawChunk;
import org.lanvitec.impl.record.parse.reader.ChunkReader;

public class DocumentParser {
  /**
   * These helpers are shared by every parse call on this instance, although DocumentReader creates
   * a new parser for each read.
   */
  private ImageDataDecoder dataDecoder = new ImageDataDecoder();
  private ImageEncoder imageEncoder = new ImageEncoder();
  private ChunkReader chunkReader = new ChunkReader();

  public Document parse(byte[] buf, Document.ImageFormat imageFormat) {
    if (buf == null || buf.length == 0) {
      throw new IllegalArgumentException("data is null or zero length");
    }
    // InputState wraps the buffer, and nextRecord updates its remaining and length fields.
    FormatConstants.InputState s = new FormatConstants.InputState(buf);
    DocumentImpl d = new DocumentImpl();
    // The first chunk is read before any nextRecord call and cast straight to Header, so a first
    // record of any other type throws ClassCastException.
    RawChunk c = this.chunkReader.readChunk(s);
    // Each kind is keyed by how many records of that kind were already stored, so the header gets
    // key 0.
    d.putHeader(Integer.valueOf(d.getHeaderIndices().size()), (Header)c);
    while (nextRecord(s)) {
      // the first record was read as the header above; later records numbered below 2 are skipped
      if (s.length < 2) {
        continue;
      }
      RawChunk r = this.chunkReader.readChunk(s);
      // Types are tested in a fixed order and the first match wins, so a record that is an
      // instance of several of these types goes only into the earliest matching branch.
      if (r instanceof ImageRecord) {
        d.putInfo(Integer.valueOf(d.getInfoIndices().size()), (ImageRecord)r);
        continue;
      }
      if (r instanceof Frame) {
        Frame frame = (Frame)r;
        d.putFrame(Integer.valueOf(d.getFrameIndices().size()), frame);
        continue;
      }
      if (r instanceof Image) {
        Image image = (Image)r;
        // marker-framed raw image data is decoded and re-encoded in the requested format
        if (WsqUtil.hasStartEndMarkers(image.getData())) {
          DecodedImage dec = this.dataDecoder.decode(image.getData());
          // A null imageFormat causes a NullPointerException here, but only when an image carries
          // the markers.
          switch (imageFormat) {
            case JPEG:
              image.setData(this.imageEncoder.encodeJpeg(dec));
              break;
            case GIF:
              image.setData(this.imageEncoder.encodeGif(dec));
              break;
            case PNG:
              image.setData(this.imageEncoder.encodePng(dec));
              break;
            // This branch is reached only if ImageFormat gains a constant that has no case here.
            default:
              throw new RuntimeException("unsupported image format.");
          }
        }
        // Images without the markers are stored with their data unchanged.
        d.putImage(Integer.valueOf(d.getImageIndices().size()), image);
        continue;
      }
      if (r instanceof Palette) {
        Palette palette = (Palette)r;
        d.putPalette(Integer.valueOf(d.getPaletteIndices().size()), palette);
        continue;
      }
      if (r instanceof Text) {
        Text text = (Text)r;
        d.putText(Integer.valueOf(d.getTextIndices().size()), text);
        continue;
      }
      if (r instanceof ImageRecordSubtype) {
        d.putGroup(Integer.valueOf(d.getGroupIndices().size()), (ImageRecordSubtype)r);
        continue;
      }
      if (r instanceof Entry) {
        d.putEntry(Integer.valueOf(d.getEntryIndices().size()), (Entry)r);
        continue;
      }
      if (r instanceof Stream) {
        d.putStream(Integer.valueOf(d.getStreamIndices().size()), (Stream)r);
        continue;
      }
      if (r instanceof Format) {
        d.putFormat(Integer.valueOf(d.getFormatIndices().size()), (Format)r);
        continue;
      }
      if (r instanceof LatentPrintRecord) {
        d.putTag(Integer.valueOf(d.getTagIndices().size()), (LatentPrintRecord)r);
        continue;
      }
      if (r instanceof Chunk) {
        d.putChunk(Integer.valueOf(d.getChunkIndices().size()), (Chunk)r);
        continue;
      }
      if (r instanceof PalmprintRecord) {
        d.putBlock(Integer.valueOf(d.getBlockIndices().size()), (PalmprintRecord)r);
        continue;
      }
      // Records that match none of these types are dropped without notice.
      if (r instanceof Extra) {
        d.putExtra(Integer.valueOf(d.getExtraIndices().size()), (Extra)r);
      }
    }
    return d;
  }

  /**
   * The record number is parsed from the text before the first '\037' (ASCII unit separator), and
   * remaining is then cut just past the first '\036' (ASCII record separator). For example,
   * "14\037ab\0364\037c" sets length to 14 and leaves "4\037c".
   */
  private boolean nextRecord(FormatConstants.InputState s) {
    if (s.remaining.length() == 0)
      return false;
    int idx1 = s.remaining.indexOf('\036');
    if (idx1 == -1) {
      // With no '\036' left, the cut starts at the string's length, so remaining becomes empty and
      // the next call returns false.
      idx1 = s.remaining.length() - 1;
    }
    int idx2 = s.remaining.indexOf('\037');
    // If there is no '\037', idx2 is -1 and substring throws; text before it that is not digits
    // throws NumberFormatException.
    s.length = Integer.parseInt(s.remaining.substring(0, idx2));
    s.remaining = s.remaining.substring(idx1 + 1);
    return true;
  }
}
