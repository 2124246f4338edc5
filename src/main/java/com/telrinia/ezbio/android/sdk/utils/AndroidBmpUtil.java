/*
 * Writes an Android Bitmap to a file as an uncompressed 24-bit BMP. save() reads every pixel into
 * an int array and sizes one ByteBuffer for the 14-byte file header, the 40-byte info header and
 * the padded pixel rows. It fills the buffer in file order using the little-endian helpers, then
 * writes the whole backing array in a single call. Alpha is dropped; each pixel becomes blue,
 * green and red bytes.
 */
package com.telrinia.ezbio.android.sdk.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class AndroidBmpUtil {

	/**
	 * BMP rows must take a multiple of four bytes, so with three bytes per pixel a row may need
	 * padding up to that boundary.
	 */
	private final int rowAlignment = 4;
	private final int bytesPerPixel = 3;
	
	public boolean save(Bitmap bmp, String fileName) {

		// Null inputs return false without touching the file system.
		if (bmp == null) {
			return false;
		}
		if (fileName == null) {
			return false;
		}
		
		
        int w=bmp.getWidth();
        int h=bmp.getHeight();
        
        Log.d("VERIFYENROLLMENTIMAGE", "bmpUtil, width:" + w + ", height" + h);

        // Example: w=5 gives a rowLength of 15 bytes; 15 % 4 = 3, so pad = 1 and each stored row
        // takes 16 bytes.
        int pad=0, rowLength = 3*w;
        boolean needAlignment = (rowLength % rowAlignment > 0);
        byte[] rowPadding = null;
        if (needAlignment) {
            pad=(4-rowLength%4);
            rowPadding = new byte[pad];
            for (int i = 0; i < rowPadding.length; i++) {
            	rowPadding[i] = (byte) 0xFF;
            }
        }
        
        int pixels[] = new int[w*h];
        
        Log.d("VERIFYENROLLMENTIMAGE", "bmpUtil, pixels :" + pixels.length);
        
        // For w=5 and h=2 this is 16*2 = 32, which makes fileSize 86.
        int imageSize = (rowLength + (needAlignment ? rowPadding.length : 0))*h;
        
        Log.d("VERIFYENROLLMENTIMAGE", "bmpUtil, imageSize :" + imageSize);
        
        // 54 is the combined length of both headers written below, so the buffer ends up exactly
        // full and array() holds nothing extra.
        int fileSize = 54 + imageSize;
        
        Log.d("VERIFYENROLLMENTIMAGE", "bmpUtil, fileSize :" + fileSize);
        
        // A stride of w places the pixel at column x of row y at pixels[y*w + x], with the top row
        // first.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        
        ByteBuffer bmpFile = ByteBuffer.allocate(fileSize);
        
        Log.d("VERIFYENROLLMENTIMAGE", "bmpUtil, buffer :" + bmpFile.capacity());
        
		try {

			// header
			bmpFile.put((byte)0x42);
			bmpFile.put((byte)0x4D);
			bmpFile.put(int32ToBytes(fileSize));
			Log.d("VERIFYENROLLMENTIMAGE", "bmpUtil, fileSize " + fileSize + " written to buffer");
			bmpFile.put(int16ToBytes((short) 0));
			bmpFile.put(int16ToBytes((short) 0));
			// Offset from the start of the file to the pixel data, directly after both headers.
			bmpFile.put(int32ToBytes(54));
			
			// bitmap info block
			bmpFile.put(int32ToBytes(40));
			bmpFile.put(int32ToBytes(w + ((needAlignment && rowPadding.length == 3) ? 1 : 0)));
			Log.d("VERIFYENROLLMENTIMAGE", "bmpUtil, width " + (w + ((needAlignment && rowPadding.length == 3) ? 1 : 0)) + " written to buffer");
			// A positive height means the rows are stored bottom-up, which is the order the loop
			// below writes them in.
			bmpFile.put(int32ToBytes(h));
			Log.d("VERIFYENROLLMENTIMAGE", "bmpUtil, height " + h + " written to buffer");
			bmpFile.put(int16ToBytes((short) 1));
			bmpFile.put(int16ToBytes((short) (8 * bytesPerPixel)));
			bmpFile.put(int32ToBytes(0)); // BI_RGB no comp
			bmpFile.put(int32ToBytes(imageSize));
			bmpFile.put(int32ToBytes(0)); // Pixels Per Meter X
			bmpFile.put(int32ToBytes(0)); // Pixels Per Meter Y
			bmpFile.put(int32ToBytes(0)); // color map
			bmpFile.put(int32ToBytes(0));

			// rows are written bottom-up, each as BGR bytes followed by padding
			for(int i=h-1, rowEnd=w*h; i>=0; i--) {
	            int offset=w;
	            int srcPos = i*offset;
	            for (int x = srcPos; x < rowEnd; x++) {
		            // Android packs pixels as ARGB, so the low byte is blue, followed by green and
		            // red.
		            bmpFile.put((byte) (pixels[x]&0x000000FF));
		            bmpFile.put((byte) ((pixels[x]&0x0000FF00) >> 8));
		            bmpFile.put((byte) ((pixels[x]&0x00FF0000) >> 16));
				}
	            if (needAlignment) {
	            	bmpFile.put(rowPadding);
	            }
	            rowEnd = srcPos;
			}
			
			// FileNotFoundException is an IOException, so an unwritable path also reaches the
			// catch and returns false.
			FileOutputStream out = new FileOutputStream(fileName);
			try {
				out.write(bmpFile.array());
			} finally {
				out.close();
			}

			return true;
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	private boolean isMultipleOf(int num, int of) {
		
		int multiple = num - 1;
		return ( (of > 0) && (of % multiple == 0) );
		
	}
	
	private boolean needsPadding(int rowBytes) {
		return ( (rowBytes % rowAlignment) > 0);
	}

	/**
	 * Little-endian order, as BMP requires: 54 (0x36) becomes the bytes 36 00 00 00.
	 */
	private byte[] int32ToBytes(int value) throws IOException {
		
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value & 0x000000FF);
		bytes[1] = (byte) ((0x0000FF00 & value) >> 8);
		bytes[2] = (byte) ((0x00FF0000 & value) >> 16);
		bytes[3] = (byte) ((0xFF000000 & value) >> 24);
		return bytes;
		
	}
	
	private byte[] int24ToBytes(int value) throws IOException {
		
		byte[] bytes = new byte[3];
		bytes[0] = (byte) (value & 0x000000FF);
		bytes[1] = (byte) ((0x0000FF00 & value) >> 8);
		bytes[2] = (byte) ((0x00FF0000 & value) >> 16);
		return bytes;
		
	}
	
	private byte[] int16ToBytes(short value) throws IOException {
		
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (value & 0x000000FF);
		bytes[1] = (byte) ((0x0000FF00 & value) >> 8);
		return bytes;
		
	}
	
}
