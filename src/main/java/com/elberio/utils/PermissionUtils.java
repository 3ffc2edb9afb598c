/*
 * Requests runtime permissions, showing a rationale dialog first when the platform says one is
 * needed, and checks single permissions and request results. The answer to a request goes to the
 * activity's permission-result callback under the given request code, where allGranted can read
 * the result codes.
 */
package com.elberio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.belvera.VideoToMp3.R;

public final class PermissionUtils {

  public static void requestPermissionWithRationale(final Activity activity,
                                                    final String permission,
                                                    final int requestCode,
                                                    final String rationale) {
    // When a rationale is due, the request is made only after the user taps OK in the dialog;
    // otherwise it is made right away.
    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
      new AlertDialog.Builder(activity)
        .setTitle(R.string.permission_title)
        .setMessage(rationale)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
          }
        })
        .show();
    } else {
      ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
  }

  public static boolean hasPermission(Context context, String permission) {
    return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * An empty result array counts as not granted, since the loop only runs when there is at least
   * one result; any denied entry also gives false.
   */
  public static boolean allGranted(int[] grantResults) {
    boolean allGranted = false;
    if (grantResults.length >= 1) {
      for (int result : grantResults) {
        if (result != PackageManager.PERMISSION_GRANTED) {
          return allGranted;
        }
      }
      allGranted = true;
    }
    return allGranted;
  }
}
