// Stand-in for the Google Play services of the device that hosts the app: a phone with Play services answers that
// they are available. The real library's check can't pass on the host, which has no Google-signed Play services
// package; billing itself is the stand-in in stubs/java. Given to Robolectric with @Config(shadows = ...).
package standin.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtil.class)
public class ShadowGooglePlayServicesUtil {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS, context ignored; the library checks the installed Play services.
        return ConnectionResult.SUCCESS;
    }
}
