/*
 * Public static entry points for device checks. isDebuggerAttached, isEmulator and isDeviceRooted
 * each combine several probes into one boolean. getDeviceAgent gathers device attributes into a
 * JSON string and delivers it asynchronously. That flow goes through requestLocationAccess, which
 * stores a delegate in EzRASPActivity's static field and then launches the activity. The activity
 * reports permission and provider state, the anonymous callback builds most of the JSON, and
 * fetchLocation's callback adds location fields and hands the text to DeviceAgentCallback. Because
 * the delegate is a single static slot, a second call before the first finishes replaces the first
 * caller's delegate.
 */
package com.telrinia.ezrasp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.telrinia.detect.DetectionManager;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class EzRASP {

    /**
     * Every delivery shown passes status 0; deviceAgent is the finished JSON object text.
     */
    public interface DeviceAgentCallback {

        void onDeviceAgentObtained(int status, String deviceAgent);
    }

    /**
     * permissionGranted is false when the activity saw a permission denial. locationEnabled is
     * true only when location was requested and both the network and GPS providers are on.
     */
    private interface LocationAccessCallback {

        void onLocationAccessAvailable(boolean permissionGranted, boolean locationEnabled);
    }

    /**
     * status is 0 with a fix, -1 when location was not requested, no LocationManager exists or
     * registration threw, and -4 when both providers are off.
     */
    private interface LocationCallback {

        void onLocationResult(int status, Location location);
    }

    public static final String SDK_VERSION = "1.0.0.1";

    /**
     * Read only by decodeString; its single shown use builds the environment variable name for the
     * su search.
     */
    private static final byte[] encodedStrings = {119, -25, 105, 84, 17, -17, 14};
    private static int stringSeed = 254;


    /**
     * Returns true at the first positive probe, in this order: memory map scan, DebuggerCheck,
     * Debug.waitingForDebugger, then the app's FLAG_DEBUGGABLE bit. Later probes don't run after a
     * hit. A null context is rejected even when an earlier probe would have answered.
     */
    public static boolean isDebuggerAttached(Context context) throws IllegalArgumentException {

        if (context == null) {
            throw new IllegalArgumentException("Context argument is null");
        }
        if (MemoryMapScanner.checkMemoryMaps()!=0) return true;
        int check =DebuggerCheck.checkDebugger();
        if(check!=0) return true;
        if(Debug.waitingForDebugger()) return true;
        int debug=context.getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE;
        if(debug!=0) return true;
        return false;

    }

    /**
     * Returns true as soon as any of the sixteen probes returns nonzero. Because &&
     * short-circuits, probes after the first nonzero one are never run, so their order decides the
     * cost and which side effects, such as console prints, happen.
     */
    public static boolean isEmulator(Context context) throws IllegalArgumentException {

        if (context == null) {
            throw new IllegalArgumentException("Context argument is null");
        }
        if (BuildProductCheck.probeProduct()==0&&
                BuildManufacturerCheck.probeManufacturer()==0&&
                BrandCheck.brandScore()==0&&
                DeviceCheck.deviceScore()==0&&
                ModelCheck.modelScore()==0&&
                HardwareCheck.hardwareScore()==0&&
                FingerprintCheck.fingerprintScore()==0&&
                RendererCheck.rendererScore()==0&&
                FeatureCheck.featureScore(context)==0&&
                SystemFeatureCheck.systemFeatureScore(context)==0&&
                StickyBroadcastChecker.checkStickyBroadcast(context)==0&&
                ExternalFileCheck.storageScore()==0&&
                RootFileCheck.fileScore()==0&&
                FileContentCheck.fileContentScore()==0&&
                PackageScanner.checkInstalledPackages(context)==0&&
                EmulatorDetector.checkEmulator(context)==0
        ) {
            return false;
        }
        return true;

    }

    public static boolean isDeviceRooted(Context context) throws IllegalArgumentException {
        if (context == null) {
            throw new IllegalArgumentException("Context argument is null");
        }
        return checkRootedDevice(context);
    }

    /**
     * Asks the DetectionManager engine first. Only when that reports not rooted does it split an
     * environment variable on ':' and look for a file named su in each listed directory.
     */
    private static boolean checkRootedDevice(Context context) {
        boolean isRooted = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm;
        pm = context.getPackageManager();
        // initialize must run before getEngine so the engine has the ActivityManager and
        // PackageManager it works with.
        DetectionManager.getInstance().initialize(am, pm);
        isRooted = DetectionManager.getInstance().getEngine().detect().isRooted();
        if (!isRooted) {
            Map<String, String> envVars = System.getenv();
            if (null != envVars) {
                // decodeString(-1, 0, 0) yields a 4-char name, with first byte 80 and table reads
                // from index 4 to 6. A missing variable leaves isRooted false.
                String path = envVars.get(decodeString(-1, 0, 0).intern());
                if (null != path) {
                    String[] paths = path.split(":");
                    for (String path2 : paths) {
                        // Builds "<dir>/su"; the loop keeps going after a hit, and isRooted stays
                        // true.
                        String suPath = path2 + "/" + "s".toLowerCase() + "u";
                        File su = new File(suPath);
                        if (su.exists()) {
                            isRooted = true;
                        }
                    }
                }
            }
        }
        return isRooted;
    }

    /**
     * Returns immediately; the JSON arrives later through deviceAgentCallback, after
     * EzRASPActivity finishes and the location step settles.
     */
    public static void getDeviceAgent(Context context, boolean requestLocation, EzRASP.DeviceAgentCallback deviceAgentCallback) throws IllegalArgumentException {

        if (context == null) {
            throw new IllegalArgumentException("Context argument is null");
        }
        if (deviceAgentCallback == null) {
            throw new IllegalArgumentException("DeviceAgentCallback argument is null");

        }
        EzRASP.collectDeviceAgent(context, requestLocation, deviceAgentCallback);
    }

    private static void collectDeviceAgent(Context context, boolean requestLocation, EzRASP.DeviceAgentCallback deviceAgentCallback) {

        if (context == null) {
            throw new IllegalArgumentException("Context argument cannot be null");
        }
        if (deviceAgentCallback == null) {
            throw new IllegalArgumentException("DeviceAgentCallback argument cannot be null");
        }
        // Runs when EzRASPActivity reports, from onCreate or onRequestPermissionsResult. Both run
        // on the main thread, which is where the WebView below is created.
        requestLocationAccess(context, requestLocation, new LocationAccessCallback() {
            private static final byte[] agentStrings = {69, -78, 82, 109, 23, 14, 50, 1, 1, 25, -50, 1, 5, -8, 17, 15,
                    13, 25, 2, 26, 9, 6, 7, 7, 22, 7};
            private static int agentSeed = 12;

            @Override
            public void onLocationAccessAvailable(boolean locationPermission, final boolean locationEnabled) {

                System.out.println(">> onLocationAccessAvailable "+locationPermission+", "+locationEnabled);
                ContentResolver resolver = context.getContentResolver();
                // agentStrings[7] is 1, so keyIndex is 0 and the seed is 0 | 0x1e = 30.
                int keyIndex = agentStrings[7] - 1;
                // A null result from Settings.Secure is concatenated as the text null inside
                // quotes.
                String deviceId = Settings.Secure.getString(resolver, decodeAgentString(keyIndex, keyIndex | 0x1e, agentStrings[7] - 1).intern());

                WebView webView = new WebView(context);
                String userAgent = webView.getSettings().getUserAgentString();

                String uniqueId = "";
                try {
                    // For each interface whose name matches the decoded name, ignoring case, its
                    // hardware address is formatted, hashed and hex-encoded. A later matching
                    // interface overwrites uniqueId. Any exception ends the loop and leaves
                    // uniqueId at its last value, which is empty if none was set.
                    List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface intf : interfaces) {
                        if (!intf.getName().equalsIgnoreCase(decodeAgentString(agentSeed - 2, 41, agentStrings[12]).intern())) continue;

                        byte[] macBytes = intf.getHardwareAddress();
                        if (macBytes == null) {
                            continue;
                        }

                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            // Formats bytes {0x0A, 0x1B} as "0A:1B:"; the trailing colon is
                            // removed just below.
                            res1.append(String.format("%02X:",b));
                        }

                        if (res1.length() > 0) {
                            res1.deleteCharAt(res1.length() - 1);
                        }

                        String macAddress = res1.toString();
                        byte digestSeed = agentStrings[21];
                        byte digestKey = agentStrings[4];
                        // The digest algorithm name is rebuilt by decodeAgentString; an unknown
                        // name throws and is swallowed by the catch.
                        MessageDigest digest = MessageDigest.getInstance(decodeAgentString(digestSeed, digestKey, digestKey & 0xb).intern());
                        byte[] digestBytes = digest.digest(macAddress.getBytes());
                        StringBuffer hexString = new StringBuffer();
                        for (byte digestByte : digestBytes) {
                            // The per-byte format string is also rebuilt by decodeAgentString, and
                            // each digest byte is appended in order.
                            hexString.append(String.format(decodeAgentString(agentStrings[16], agentStrings[7] - 1, agentStrings[21]).intern(), digestByte));
                        }
                        uniqueId = hexString.toString();

                    }
                }
                catch (Exception ex) {
                }

                // The JSON is built by hand. Only userAgent and networkCarrier pass through
                // escapeJson, and every value, including booleans, is written as a quoted string.
                // The object is left open with a trailing comma until the location callback
                // appends the closing brace.
                final StringBuffer json = new StringBuffer("{");
                json.append("\"" + "userAgent" + "\":");
                json.append("\"" + escapeJson(userAgent) + "\",");

                json.append("\"" + "deviceId" + "\":");
                json.append("\"" + deviceId + "\",");

                json.append("\"" + "uniqueId" + "\":");
                json.append("\"" + uniqueId + "\",");

                json.append("\"" + "deviceVendor" + "\":");
                json.append("\"" + Build.MANUFACTURER + "\",");

                json.append("\"" + "model" + "\":");
                json.append("\"" + Build.MODEL + "\",");

                json.append("\"" + "osVersion" + "\":");
                json.append("\"" + Build.VERSION.RELEASE + "\",");

                boolean isDeviceSecure = false;
                KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                // isDeviceSecure needs API 23; older devices fall back to isKeyguardSecure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    isDeviceSecure = km.isDeviceSecure();
                } else {
                    isDeviceSecure = km.isKeyguardSecure();
                }
                json.append("\"" + "isDeviceSecure" + "\":");
                json.append("\"" + isDeviceSecure + "\",");

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String carrierName = "";
                if (telephonyManager != null)
                    carrierName = telephonyManager.getNetworkOperatorName();
                json.append("\"" + "networkCarrier" + "\":");
                json.append("\"" + escapeJson(carrierName) + "\",");

                TimeZone tz = TimeZone.getDefault();
                String timezone =  String.format(Locale.US, "%s", tz.getID());
                json.append("\"" + "browserTimezone" + "\":");
                json.append("\"" + timezone + "\",");

                // A missing IPv4 address is written as an empty string so the key is always
                // present.
                String ipAddress = getLocalIpAddress();
                if (ipAddress != null) {
                    json.append("\"" + "ipAddress" + "\":");
                    json.append("\"" + ipAddress + "\",");
                } else {
                    json.append("\"" + "ipAddress" + "\":");
                    json.append("\"" + "\",");
                }

                Locale locale = Locale.getDefault();
                json.append("\"" + "browserLanguage" + "\":");
                json.append("\"" + locale.toString() + "\",");

                json.append("\"" + "locationPermissionGranted" + "\":");
                json.append("\"" + locationPermission + "\",");

                // Both location listeners can fire, so this callback may run more than once. The
                // contains check lets only the first run append the location fields and deliver
                // the JSON.
                fetchLocation(context, requestLocation, new LocationCallback() {
                    @Override
                    public void onLocationResult(int status, Location location) {

                        if(json.toString().contains("deviceLocationEnabled")) return;
                        json.append("\"" + "deviceLocationEnabled" + "\":");
                        json.append("\"" + locationEnabled + "\",");
                        if (locationEnabled && location != null) {
                            json.append("\"" + "latitude" + "\":\"");
                            json.append(location.getLatitude() + "\",");
                            json.append("\"" + "longitude" + "\":\"");
                            json.append(location.getLongitude() + "\"}");
                        } else {
                            json.append("\"" + "latitude" + "\":");
                            json.append("\"" + "\",");
                            json.append("\"" + "longitude" + "\":");
                            json.append("\"" + "\"}");
                        }
                        // Status is 0 here even when latitude and longitude are empty.
                        deviceAgentCallback.onDeviceAgentObtained(0, json.toString());

                    }
                });
            }

            // Rebuilds an obfuscated string from the byte table of this callback.
            private static String decodeAgentString(int start, int seed, int size) {
                int index = 16 - start;
                int length = 10 - size;
                byte[] table = agentStrings;
                int value = seed * 2 + 37;
                byte[] out = new byte[length];
                int pos = -1;
                int last = length - 1;
                if (table == null) {
                    value = last + value - 12;
                }
                while (true) {
                    pos++;
                    out[pos] = (byte) value;
                    index++;
                    if (pos == last) {
                        return new String(out, 0);
                    }
                    value = value + table[index] - 12;
                }
            }
        });


    }

    /**
     * The delegate is stored before startActivity so it is in place when the activity reports. The
     * first flag is forwarded as the permission result. When requestLocation is false, enabled is
     * forced to false regardless of provider state.
     */
    private static void requestLocationAccess(Context context, final boolean requestLocation, final LocationAccessCallback callback) {
        EzRASPActivity.setLocationAccessDelegate(new EzRASPActivity.LocationAccessInterface() {

            @Override
            public void onLocationProvidersEnabled(boolean disabled, boolean enabled) {
                if (callback != null) {
                    callback.onLocationAccessAvailable(disabled, requestLocation == false ? false : enabled);
                }
            }
        });

        Intent intent = new Intent(context, EzRASPActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again: a"b\c becomes a\"b\\c. A null input returns null.
     */
    private static String escapeJson(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * there is none or a SocketException occurs.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

    @SuppressLint("MissingPermission")
    private static void fetchLocation(Context context, boolean requestLocation, final LocationCallback callback)  {
        System.out.println(">> getLocation enters...");
        if (requestLocation == false) {
            callback.onLocationResult(-1, null);
            return;
        }
        final Object lock = new Object();
        try {
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                System.out.println(">> locationManager null");
                if (callback != null) {
                    callback.onLocationResult(-1, null);
                }
                return;
            }

            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isNetworkEnabled && !isGPSEnabled) {
                if(callback != null) {
                    callback.onLocationResult(-4, null);
                }
                return;
            }

            // Both providers are registered with zero minimum time and distance. On its first
            // non-null fix the network listener removes itself and the GPS listener, while the GPS
            // listener removes only itself, so the network listener can still report later.
            final LocationListener[] gpsListener = new LocationListener[1];
            // The one-element array lets this listener reach the GPS listener created below. The
            // null check covers a callback arriving before that assignment.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        locationManager.removeUpdates(this);
                        if (gpsListener[0] != null) {
                            locationManager.removeUpdates(gpsListener[0]);
                        }

                        if(callback != null) {
                            callback.onLocationResult(0, location);
                        }
                    }
                }

                @Override
                public void onProviderDisabled(String s) {}

                @Override
                public void onProviderEnabled(String s) {}

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {}
            });

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener[0] = new LocationListener() {

                @Override
                public void onLocationChanged(Location location) {

                    if (location != null) {
                        locationManager.removeUpdates(this);
                        if(callback != null) {
                            callback.onLocationResult(0, location);
                        }

                    }

                }

                @Override
                public void onProviderDisabled(String s) {}

                @Override
                public void onProviderEnabled(String s) {}

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {}
            });

        } catch (SecurityException ex) {
            if (callback != null) {
                callback.onLocationResult(-1, null);
            }

        } catch (Exception ex) {
            if (callback != null) {
                callback.onLocationResult(-1, null);
            }

        }
    }

    // Rebuilds an obfuscated string from the class byte table.
    private static String decodeString(int start, int seed, int size) {
        int value = 80 - seed * 3;
        int length = 4 - size * 3;
        byte[] table = encodedStrings;
        int index = start + 4;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos;
        if (table == null) {
            pos = 0;
            value = index + -value + 2;
        } else {
            pos = 0;
        }
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0);
            }
            pos++;
            value = value + -table[index] + 2;
        }
    }

}
