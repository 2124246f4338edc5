/*
 * Holds the records of one parsed document, sorted by record kind, and lets callers look each one
 * up by an Integer key. Each kind has two methods: one returns the set of keys in use, and the
 * other returns the record stored under a given key. The parser assigns keys by using, as each new
 * key, the number of keys already present for that kind. The nested ImageFormat enum picks the
 * encoding that the parser applies to image data it re-encodes.
 */
package org.lanvitec;

import java.util.Set;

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

/**
 * ImageFormat.parse matches the constant name, so "JPEG" works and the lowercase code "jpeg" does
 * not. Through Enum.valueOf, an unknown name throws IllegalArgumentException and a null name
 * throws NullPointerException. copyValues clones the array that values() returns, and getCode
 * returns the lowercase code given to each constant.
 */
public abstract class Document {  public abstract Header getHeader(Integer paramInteger);  public abstract ImageRecord getInfo(Integer paramInteger);  public abstract Frame getFrame(Integer paramInteger);  public abstract Image getImage(Integer paramInteger);  public abstract Palette getPalette(Integer paramInteger);  public abstract Text getText(Integer paramInteger);  public abstract Set<Integer> getHeaderIndices();  public abstract Set<Integer> getInfoIndices();  public abstract Set<Integer> getPaletteIndices();  public abstract Set<Integer> getTextIndices();  public abstract Set<Integer> getFrameIndices();  public abstract Set<Integer> getImageIndices();  public abstract Set<Integer> getGroupIndices();  public abstract Set<Integer> getEntryIndices();  public abstract Set<Integer> getStreamIndices();  public abstract Set<Integer> getFormatIndices();  public abstract Set<Integer> getTagIndices();  public abstract Set<Integer> getChunkIndices();  public abstract Set<Integer> getBlockIndices();  public abstract Set<Integer> getExtraIndices();  public abstract ImageRecordSubtype getGroup(Integer paramInteger);  public abstract Entry getEntry(Integer paramInteger);  public abstract Stream getStream(Integer paramInteger);  public abstract Format getFormat(Integer paramInteger);  public abstract LatentPrintRecord getTag(Integer paramInteger);  public abstract Chunk getChunk(Integer paramInteger);  public abstract PalmprintRecord getBlock(Integer paramInteger);  public abstract Extra getExtra(Integer paramInteger);  public enum ImageFormat {    JPEG("jpeg"),     GIF("gif"),     PNG("png");    private final String code;        ImageFormat(String code) {      this.code = code;    }        public static ImageFormat[] copyValues() {      return values().clone();    }        public static ImageFormat parse(String s) {      return Enum.valueOf(ImageFormat.class, s);    }    public String getCode() {      return this.code;    }  }}
