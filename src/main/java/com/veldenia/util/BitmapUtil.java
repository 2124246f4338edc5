package com.veldenia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.FaceDetector;

public class BitmapUtil
{

  /**
   * Returns true only when two or more faces are found. The detector looks for at most two, so a
   * larger crowd still counts as two.
   */
  public static boolean hasMoreThanOneFaceInImage(Context context, byte[] jpgBytes) 
  {
    boolean MoreThanOneFace = false;
    Bitmap rawEnrollmentImage = BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.length);
    Bitmap.Config config = rawEnrollmentImage.getConfig();
    System.out.println(">>> got enrollment bitmap config as "+config+", "+config.toString()+", "+config.ordinal());

    // FaceDetector needs an RGB_565 bitmap, so copy the decoded image into one
    Bitmap enrollmentImage = rawEnrollmentImage.copy(Bitmap.Config.RGB_565, true);

    // If the copy fails and returns null, the method reports false.
    if (enrollmentImage != null) 
    {
      System.out.println(">> got a bitmap in 565 format");

      // take a look how many faces are in the enrollment image, disallow if there is more than one face
      FaceDetector fd = new FaceDetector(enrollmentImage.getWidth(),enrollmentImage.getHeight(),2);
      // The array length must match the max-face count passed to the detector above.
      FaceDetector.Face faces[] = new FaceDetector.Face[2];
      int faceReturned = fd.findFaces(enrollmentImage, faces);
      System.out.println(">> detected ["+faceReturned+"] face(s) in enrollmentImage");
      if(faceReturned>1){
        MoreThanOneFace = true;
      }
    }
    return MoreThanOneFace;
  }

}
