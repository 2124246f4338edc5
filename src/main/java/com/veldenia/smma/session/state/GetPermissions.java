/*
 * A session state that checks that each data provider's permission is held before the session
 * continues. entered builds one permission per provider from its mode and checks them. It then
 * either feeds the results straight into onRequestPermissionsResult or asks for them through
 * PermissionsFragment, with this state as the callback. Both paths end in
 * onRequestPermissionsResult, which exits with the previous exit reason when everything is granted
 * and with Perms otherwise.
 */
package com.veldenia.smma.session.state;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.veldenia.perms.PermissionsFragment;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.ArrayList;
import java.util.List;

public class GetPermissions<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>>
    extends RecognizerSessionState<T, P, C>
    implements PermissionsFragment.PermissionsCallback {

  public GetPermissions(C session, List<RecognizerDataProvider> dataProviders) {
    super(session, dataProviders);
  }

  @Override
  public void entered() {
    System.out.println(">>GetPermissions entered..");
    String[] permissions = getPermissions();
    int[] grantResults = checkSelfPermission(_recognitionSession.getContext(), permissions);
    if (allGranted(grantResults)) {
      System.out.println(">>all permissions granted..");
      // Request code 0 marks results that came from the self-check rather than a request; the
      // handler does not read it.
      onRequestPermissionsResult(0, permissions, grantResults);
    } else {
      System.out.println(">>not all permissions granted..");
      // The session context must be a FragmentActivity here, or the cast throws.
      PermissionsFragment.requestPermissions((FragmentActivity) _recognitionSession.getContext(),
          permissions, this);
    }
  }

  @Override
  public void abortAuthentication(ExitReason reason) {
    System.out.println(">>GetPermissions abortAuthentication..");
    _logger.debug("Aborted {}");
    exit(reason);
  }

  /**
   * Called with the results of the permission check or request.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    System.out.println(">>GetPermissions onRequestPermissionsResult..");
    // grantResults is indexed by position and may be shorter than permissions if the request was cancelled.
    for(int p=0, r=0; p < permissions.length && r < grantResults.length; ++p, ++r) {
      System.out.println(">>permission[" + p + "], result [" + grantResults[r]);
    }
    // Results that arrive after this state has already exited, for example after an abort, are
    // ignored.
    if (!_task.isCancelled() && !_task.isCompleted() && !_task.isFaulted()) {
      // The length must match the provider count, because getPermissions asks for one permission
      // per provider. For example, two providers with results [PERMISSION_GRANTED,
      // PERMISSION_DENIED] exit with Perms, and an empty result array for two providers also exits
      // with Perms.
      if (grantResults.length == _dataProviders.size() && allGranted(grantResults)) {
        System.out.println(">>all permissions granted, exiting..");
        exit(_lastExitReason);
      } else {
        System.out.println(">>not all permissions granted, exiting perms..");
        exit(ExitReason.Perms);
      }
    }
  }

  protected String[] getPermissions() {
    ArrayList<String> requestedPerms = new ArrayList<>();
    for (RecognizerDataProvider provider : _dataProviders) {
      requestedPerms.add(getPermissionFromMode(provider.getMode()));
    }
    return requestedPerms.toArray(new String[requestedPerms.size()]);
  }

  protected String getPermissionFromMode(int mode) {
    switch (mode) {
      case 1:
        return "android.permission.RECORD_AUDIO";
      case 2:
        return "android.permission.CAMERA";
      default:
        // An unknown mode throws out of entered by way of getPermissions.
        throw new IllegalArgumentException("Unknown mode " + mode);
    }
  }

  protected int[] checkSelfPermission(Context context, String[] perms) {
    int[] result = new int[perms.length];
    for (int p = 0; p < perms.length; ++p) {
      result[p] = ContextCompat.checkSelfPermission(context, perms[p]);
    }
    return result;
  }

  protected boolean allGranted(int[] grantResults) {
    int c = 0;
    for(int r : grantResults) {
      if (r == PackageManager.PERMISSION_GRANTED) {
        ++c;
      }
    }
    // An empty array counts as all granted, since 0 equals its length.
    return c == grantResults.length;
  }
}
