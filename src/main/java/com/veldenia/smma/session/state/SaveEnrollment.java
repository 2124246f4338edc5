/*
 * The final enrollment state. It first removes the reserved enrollment file. Then, if the previous
 * state completed, it saves the enrollment from the session's enroller on the background executor
 * and exits with Completed or the save error; any other previous reason is passed straight on.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class SaveEnrollment extends RecognizerSessionState<MultiEnroller, EnrollParams, EnrollSession> {
  public SaveEnrollment(EnrollSession session) {
    super(session);
  }

  @Override
  public void entered() {
    File reserveFile = ReserveEnrollmentSpace.getEnrollmentReserveFile(_recognitionSession.getContext());
    // The file is deleted before the outcome is checked, so the reserve is dropped for aborted and
    // failed runs too.
    FileUtils.deleteQuietly(reserveFile);

    if (_lastExitReason == ExitReason.Completed) {
      final MultiEnroller enroller = _recognitionSession.getRecognizer();
      _recognitionSession.savingEnrollment();
      _recognitionSession.getBackgroundExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            _recognitionSession.getParams().saveEnrollment(_recognitionSession.getContext(), enroller);
            exit(_lastExitReason);
          } catch (Exception e) {
            exit(e);
          }
        }
      });
    } else {
      exit(_lastExitReason);
    }
  }
}
