package com.veldenia.smma.session.state;

import android.content.Context;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Before an enrollment runs, writes a reserve file of RESERVE_BYTES to the enrollment directory,
 * so the enrollment can be saved afterwards; SaveEnrollment deletes it. Exits with DiskSpace if
 * the file cannot be written. It is skipped when entered with a reason other than None.
 */
public class ReserveEnrollmentSpace extends RecognizerSessionState<MultiEnroller, EnrollParams, EnrollSession> {
  static final int RESERVE_BYTES = 1024 * 1024;

  public ReserveEnrollmentSpace(EnrollSession session) {
    super(session);
  }

  public static File getEnrollmentReserveFile(Context context) {
    return new File(SmmaParams.getDefaultEnrollPath(context), "enrollment.reserve");
  }

  @Override
  protected void entered() {
    if (_lastExitReason != ExitReason.None) {
      exit(_lastExitReason);
      return;
    }
    final File reserveFile = getEnrollmentReserveFile(_recognitionSession.getContext());
    _recognitionSession.getBackgroundExecutor().execute(new Runnable() {
      @Override
      public void run() {
        try {
          FileOutputStream out = new FileOutputStream(reserveFile);
          try {
            out.write(new byte[RESERVE_BYTES]);
            out.getFD().sync();
          } finally {
            out.close();
          }
          exit(_lastExitReason);
        } catch (IOException e) {
          _logger.error("Cannot reserve enrollment space", e);
          reserveFile.delete();
          exit(ExitReason.DiskSpace);
        }
      }
    });
  }

  @Override
  public void abortAuthentication(ExitReason reason) {
    exit(reason);
  }
}
