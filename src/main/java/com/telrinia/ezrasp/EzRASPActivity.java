/*
 * A translucent activity that walks through the location permission steps, reports the outcome to
 * a static delegate and finishes. On API 23 and above, a missing coarse permission leads to a
 * fine-location request (1001). Otherwise requestFineLocation checks fine and requests it (1101)
 * if needed. Each grant moves on to checkLocationProviders, and each denial reports (false, false)
 * and finishes. Below API 23 it goes straight to the provider check.
 */
package com.telrinia.ezrasp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

public class EzRASPActivity extends Activity {

	public interface LocationAccessInterface {
		void onLocationProvidersEnabled(boolean disabled, boolean enabled);
	}
	
	/**
	 * Set by EzRASP.requestLocationAccess before launch and never cleared, so a later launch
	 * without a new setter reuses the old delegate.
	 */
	private static LocationAccessInterface locationAccessDelegate;

	/*
		EzRASPActivity will invoke an asynchronous callback to the delegate, this callback
        informs true/false on whether location services are kept enabled or disabled. Use this
        callback to perform your required operation.
		*/
	public static void setLocationAccessDelegate(LocationAccessInterface delegate) {
		locationAccessDelegate = delegate;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// setTheme must come before super.onCreate so the translucent fullscreen theme applies
		// when the window is created.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
			// Coarse is checked but fine is requested; the 1001 result then goes through
			// requestFineLocation, which checks fine separately.
			boolean isGranted = checkCallingOrSelfPermission(ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if (isGranted == false) {
				String [] permissions = new String[1];
				permissions[0] = ACCESS_FINE_LOCATION;
				requestPermissions(permissions, 1001);

			} else {
				requestFineLocation(this);

			}

		} else {
			checkLocationProviders(this);
		}
		
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == 1001) {
			// Only one permission is requested, so anything other than a single granted result,
			// including empty arrays, counts as a denial.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestFineLocation(this);
			} else {
				if (locationAccessDelegate != null) {
					locationAccessDelegate.onLocationProvidersEnabled(false, false);
                }
				finish();
            }

        } else if (requestCode == 1101) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				checkLocationProviders(this);
			} else {
				if (locationAccessDelegate != null) {
					locationAccessDelegate.onLocationProvidersEnabled(false, false);
                }
				finish();
            }

        }
	}

	/**
	 * Reached only from paths that already checked for API 23 or from permission results, where
	 * requestPermissions exists.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestFineLocation(Activity activity) {

		boolean fine = activity.checkCallingOrSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (fine == true) {
			checkLocationProviders(activity);
		} else {
			String [] permissions = new String[1];
			permissions[0] = ACCESS_FINE_LOCATION;
			activity.requestPermissions(permissions, 1101);
		}
	}

	/**
	 * Reports true for permission, with enabled true only when both network and GPS are on. A
	 * missing LocationManager reports (true, false). It finishes in every case, including when no
	 * delegate is set.
	 */
	private void checkLocationProviders(Activity activity) {

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if(locationManager == null) {
			if (locationAccessDelegate != null) {
				locationAccessDelegate.onLocationProvidersEnabled(true, false);
			}

		} else {
			if (locationAccessDelegate != null) {
				boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean enabled = isNetworkEnabled & isGPSEnabled;
				locationAccessDelegate.onLocationProvidersEnabled(true, enabled);
			}

		}
		finish();

	}

}
