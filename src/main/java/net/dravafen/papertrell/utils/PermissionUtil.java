package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

/**
 * context must be an Activity, because it is cast for the rationale check, the Snackbar and the
 * request.
 */
public abstract class PermissionUtil {
    private static final String TAG = "PermissionUtil";

    /**
     * Requests the given permission if it is not yet granted.
     */
    public static boolean askForPermissionIfNeeded(final Context context, final String permission, final String description, final int REQUEST_CODE) {

        // On Android M (6.0) and above, check the permission.
        if (checkIfPermissionCheckNeeded() && PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, permission)) {

            // Check if user has previously denied the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)
                    && description != null) {
                Utils.Logi(TAG, "Displaying permission rationale to provide additional context.");

                // User has previously denied the permission. Display a SnackBar with a button to request the missing permission.
                showSnackBar(context, permission, description, REQUEST_CODE);
            } else {
                askPermission(context, permission, REQUEST_CODE);
            }
            // True means a request or rationale was started, so the caller should wait for the
            // result callback.
            return true;
        }
        return false;
    }

    public static void showSnackBar(final Context context, final String permission, String description, final int REQUEST_CODE) {
        Snackbar.make(((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content),
                description,
                Snackbar.LENGTH_INDEFINITE).setAction("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request missing permission.
                askPermission(context, permission, REQUEST_CODE);
            }
        }).show();
    }

    private static void askPermission(Context context, String permission, int REQUEST_CODE) {
        ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, REQUEST_CODE);

    }

    /**
     * Verifies that each permission has been granted, i.e.
     * the user has granted this features.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result array, as delivered when a request is cancelled, counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * To avoid problem with Api < 23
     */
    private static boolean checkIfPermissionCheckNeeded() {
        // Runtime permissions apply from API 23 upward. Below that, permissions granted at install
        // are assumed.
        return android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
