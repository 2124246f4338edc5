package com.veldenia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;

public class FileUtils {

    /**
     * Decodes source, re-encodes it at quality 95 into dest and returns dest. options must not be
     * null, because its inBitmap is read and replaced after decoding.
     */
    public static File compressImage(final File source, final File dest, Bitmap.CompressFormat format, BitmapFactory.Options options) throws IOException {
        Bitmap bitmap = null;
        final String sourceName = source.getAbsolutePath();
        try {
            bitmap = BitmapFactory.decodeFile(sourceName, options);
        } catch (IllegalArgumentException ex) {
            // The options may contain an inBitmap that can't be reused for the source bitmap;
            // fall back to decoding without the options below.
        }

        if (bitmap == null) {
            // See if we can be lenient and not use the options values.
            bitmap = BitmapFactory.decodeFile(sourceName);
        }

        if (bitmap == null) {
            throw new IOException("Can't load " + sourceName);
        }


        // The previous reuse bitmap is recycled unless the decoder returned that same bitmap. The
        // new bitmap then becomes inBitmap for the caller's next call, so the old one must not be
        // used afterwards.
        if (options.inBitmap != null && options.inBitmap != bitmap) {
            options.inBitmap.recycle();
        }

        options.inBitmap = bitmap;

        FileOutputStream writer = new FileOutputStream(dest);
        // Quality applies to lossy formats; PNG ignores it.
        final int quality =  95; // bit more than 90% to make sure we don't lose too much
        bitmap.compress(format, quality, writer);

        writer.close();

        // Only delete the uncompressed original when the compressed image was written into the
        // same directory.
        if (source.getParent().equals(dest.getParent())) {
            source.delete();
        }

        return dest;
    }

    public static void deleteDirectory(File dir) throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(dir);
    }

    /**
     * Formats other than JPEG and PNG map to an empty extension.
     */
    public static String compressFormatToExtension(Bitmap.CompressFormat format) {
        switch (format) {
            case JPEG:
                return ".jpg";
            case PNG:
                return ".png";
            default:
                return "";
        }
    }

    public static void unzipToFolder(InputStream unzipFile, File destination) throws IOException {
        // The passed stream is not closed here; the caller keeps ownership of it.
        ZipInputStream zipIn = new ZipInputStream(unzipFile);
        ZipEntry entry = null;
        while ((entry = zipIn.getNextEntry()) != null) {

            // Checks the canonical path against the destination plus a separator. For destination
            // /data/out, the entry "../out2/a" resolves to /data/out2/a, which starts with
            // "/data/out" but not "/data/out/", so it is rejected.
            File unzipFile2 = new File(destination, entry.getName());
            String rel = unzipFile2.getCanonicalPath();
            String destinationPath = destination.getCanonicalPath();
            String destinationPrefix = destinationPath.endsWith(File.separator) ? destinationPath : destinationPath + File.separator;
            if (!rel.equals(destinationPath) && !rel.startsWith(destinationPrefix)) {
                throw new IOException("Possible traversal exploit detected, " + rel + " not on the same path as " + destinationPath);
            }
            // Directory entries create nothing themselves. Folders are made as the parents of
            // files, so empty directories are not recreated.
            if (entry.isDirectory()) {
                continue;
            }

            unzipFile2.getParentFile().mkdirs();

            FileOutputStream fileOut = null;
            Exception error = null;
            try {
                fileOut = new FileOutputStream(unzipFile2);
                IOUtils.copy(zipIn, fileOut);
            } catch (Exception ex) {
                error = ex;
                throw ex;
            } finally {
                StreamUtils.closeStream(fileOut, error);
            }
        }
    }

    /**
     * Unzip the files from the zip file into destination.
     *
     * @param zipFile  The zip file whose contents to copy over.
     * @param destination  The directory to copy the zip contents into.
     * @throws IOException  If there's a problem reading the zip file or writing into the destination
     *  folder.
     */
    public static void unzipToFolder(File zipFile, File destination) throws IOException {
        
             // The zip is closed in the finally block, even when the traversal check throws
             // partway through.
             final ZipFile zip = new ZipFile(zipFile);
             try {
                    for (Enumeration<? extends ZipEntry> entries = zip
                      .entries(); entries.hasMoreElements();) {
                             final ZipEntry e = entries.nextElement();
                             final File file = new File(destination, e.getName());
        
                             final String rel = file.getCanonicalPath();
                             final String destinationPath = destination.getCanonicalPath();
                             final String destinationPrefix = destinationPath.endsWith(File.separator) ? destinationPath : destinationPath + File.separator;
                             if (!rel.equals(destinationPath) && !rel.startsWith(destinationPrefix)) {
                                 throw new IOException("Possible traversal exploit detected, " + rel + " not on the same path as " + destinationPath);
                             }

                             if (!e.isDirectory()) {
                                    file.getParentFile().mkdirs();
                                    InputStream inputStream = zip.getInputStream(e);
                                    FileOutputStream outputStream = null;
                                    IOException error = null;
        
                                    try {
                                           outputStream = new FileOutputStream(file);
                                           IOUtils.copy(inputStream, outputStream);
        
                                    } catch (IOException ex) {
                                           error = ex;
                                           throw ex;
                                    } finally {
                                           StreamUtils.closeStream(inputStream, error);
                                           StreamUtils.closeStream(outputStream, error);
                                    }
                             }
                    }
        
             } finally {
                    zip.close();
             }
      }

    /**
     * Reads up to the first four bytes. Positions not filled, and all four on an open or read
     * error, stay zero. The result is never null.
     */
    public static byte[] getFileHeader(File file) {
        byte[] bytes = new byte[4];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fis.read(bytes);
        } catch (IOException ex) {

        } finally {
            IOUtils.closeQuietly(fis);
        }

        return bytes;
    }

    /**
     * Null and empty items are skipped. Each kept item gets a separator, and the last one is
     * trimmed, so {"a", null, "b"} gives "a/b" where the separator is '/'.
     */
    public static String joinPaths(String[] paths) {
        StringBuilder sb = new StringBuilder();
        for (String item : paths) {
            if (item == null || item.isEmpty()) {
                continue;
            }

            sb.append(item).append(File.separator);
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * root should be an existing directory so its URI ends in '/'. If relative is not under root,
     * URI.relativize returns it unchanged and the full path comes back.
     */
    public static File relativize(File root, File relative) {
        URI rootUri = root.toURI();
        URI relativeUri = relative.toURI();
        URI diff = rootUri.relativize(relativeUri);
        File result = new File(diff.getPath());
        return result;
    }

    /**
     * Return the list of files sorted by the number of separators in their path. Thus, a
     * file foo/edu will come before foo/com/dsl.
     *
     * @param path  The path to sort.
     * @return The sorted path.
     */
    public static LinkedList<File> getSortedFiles(File path) {
        // Lists regular files recursively; directories themselves are not included.
        LinkedList<File> files = new LinkedList<>(org.apache.commons.io.FileUtils.listFiles(path, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE));
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                int lhsSep = StringUtils.countMatches(lhs.toString(), File.separator);
                int rhsSep = StringUtils.countMatches(rhs.toString(), File.separator);

                // Equal depth falls back to the path string, so foo/a sorts before foo/b and the
                // order is total.
                if (lhsSep == rhsSep) {
                    return lhs.toString().compareTo(rhs.toString());
                }

                return lhsSep < rhsSep ? -1 : 1;
            }
        });

        return files;
    }

    /**
     * Copy the path source to the path destination. Source can be either a file or a folder.
     * If source is a directory than it'll be copied, including subdirectories and files.
     *
     * @param source  The path to copy (file or folder).
     * @param destination  The path to copy to.
     * @param move  If true, move the files/folders instead of copy.
     * @throws IOException  If the copy fails for any reason.
     */
    public static void copyPath(File source, File destination, boolean move) throws IOException {
        if (move) {
            if (source.isDirectory()) {
                org.apache.commons.io.FileUtils.moveDirectory(source, destination);
            } else {
                // For a single file, destination is the folder to put it in, created if missing.
                // For a directory, destination is the new directory's own path.
                org.apache.commons.io.FileUtils.moveFileToDirectory(source, destination, true);
            }
        } else {
            if (source.isDirectory()) {
                org.apache.commons.io.FileUtils.copyDirectory(source, destination);
            } else {
                org.apache.commons.io.FileUtils.copyFileToDirectory(source, destination, true);
            }
        }
    }

    /**
     * A callback that may handle copying a file by transforming it.
     *
     */
    public interface FileTransformer {

        /**
         * Return true if the file source is handled, false otherwise.
         *
         * @param source  The file to transform.
         * @param destination The file to write the transformation to.
         * @return True if the file was handled; false otherwise.
         */
        boolean transform(File source, File destination) throws IOException;
    }

    /**
     * Copy the source file or directory along with its contents to the destination. As each file
     * is copied, if any transformers can transform the source into the destination name, the
     * results of the transform will be written into the destination. If no transform can handle
     * the file then it is copied as normal.
     *
     * Directories will recurse into subdirectories if any are found.
     *
     * @param source  The file or directory to transform.
     * @param destination  The destination file or directory.
     * @param transformers  The transformations to handle untransformed files.
     * @throws IOException Thrown if the source cannot be read, or the transform does something unexpected.
     */
    public static void copyPathWithTransformations(File source, File destination, FileTransformer[] transformers) throws IOException {
        if (source.isDirectory()) {
            // mkdir creates one level only. The recursion creates each level before descending
            // into it.
            destination.mkdir();
            String[] files = source.list();
            // list() returns null on an I/O error or if the path is not a directory; the copy then
            // stops silently.
            if (files == null) {
                return;
            }

            for (String file: files) {
                File childSource = new File(source, file);
                File childDest = new File(destination, file);
                copyPathWithTransformations(childSource, childDest, transformers);
            }
        } else {
            boolean transformed = false;
            // The first transformer that returns true wins, and later ones are not asked. With no
            // transformers the file is copied as is.
            for (FileTransformer transformer: transformers) {
                transformed = transformer.transform(source, destination);
                if (transformed) {
                    break;
                }
            }

            if (!transformed) {
                // Copying a file onto itself is skipped.
                if (source.equals(destination)) {
                    // NoOp
                } else {
                    org.apache.commons.io.FileUtils.copyFile(source, destination);
                }
            }
        }
    }
}
