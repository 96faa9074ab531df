/*
 * Packs device traits into BitField flags for analytics. getFingerprint builds one nine-bit field
 * per process. Its emulator, root, GPS, BLE and fingerprint-hardware bits are set once under a
 * lock. Its network, usage-stats and debug bits are rewritten on every call, on that same shared
 * object. getBasicFingerprint builds a fresh four-bit field on each call. The Bluetooth, GPS and
 * fingerprint probes return false on a null context or a missing permission, so lack of access
 * reads as absence.
 */
package com.zennora.analytics;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class DeviceFingerprint {

    /**
     * Volatile so that a thread skipping the lock sees the fully built field, which is published
     * only at the end of the locked block.
     */
    private static volatile BitField cachedFingerprint;

    public static BitField getFingerprint(
            Context context,
            boolean hasUsageStatsPermission
    ) {

        if (cachedFingerprint == null) {

            synchronized (DeviceFingerprint.class) {

                if (cachedFingerprint == null) {

                    // Bit layout: 0 emulator, 1 rooted, 2 GPS provider, 3 BLE, 4 fingerprint
                    // hardware, 5 network unavailable, 6 connecting, 7 usage-stats permission, 8
                    // debug build. Bits 0-4 are computed once per process, before it is published.
                    BitField fingerprint = new BitField(9);

                    fingerprint.set(0, isEmulator(context));

                    fingerprint.set(1, isRooted());

                    fingerprint.set(2, hasGpsProvider(context));

                    fingerprint.set(3, hasBluetoothLe(context));

                    fingerprint.set(4, hasFingerprintHardware(context));

                    cachedFingerprint = fingerprint;
                }
            }
        }

        // These bits are written into the shared cached field on every call, so any caller holding
        // the returned object sees the latest values.
        cachedFingerprint.set(5, NetworkUtils.isNetworkUnavailable(context));

        cachedFingerprint.set(6, NetworkUtils.isNetworkConnecting(context));

        // Supplied by the caller rather than probed here.
        cachedFingerprint.set(7, hasUsageStatsPermission);

        cachedFingerprint.set(8, isDebugBuild(context));

        return cachedFingerprint;
    }


    /**
     * Bits: 0 main process, 1 network unavailable, 2 Bluetooth enabled, 3 airplane mode. A new
     * field is built each call, so nothing is cached.
     */
    public static BitField getBasicFingerprint(Context context) {
        BitField basicFingerprint = new BitField(4);

        basicFingerprint.set(0, AgentHelper.isMainProcess(context));

        basicFingerprint.set(1, NetworkUtils.isNetworkUnavailable(context));

        basicFingerprint.set(2, isBluetoothEnabled(context));

        basicFingerprint.set(3, isAirplaneModeOn(context));

        return basicFingerprint;
    }

    /**
     * True if the build tags contain test-keys or any of the listed su or superuser files exists.
     */
    public static boolean isRooted() {
        return hasTestKeys() || hasSuBinary();
    }

    private static boolean hasTestKeys() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        File file;
        final String[] paths = {
                "/system/app/Superuser.apk",
                "/system/app/Kinguser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/su/bin/su"
        };

        // Stops at the first path that exists.
        for (String path : paths) {
            file = new File(path);
            if (file.exists()) {
                return true;
            }
        }

        return false;
    }

    public static boolean isEmulator(Context context) {
        try {
            // Matches build fields against emulator markers; any exception reads as not an
            // emulator.
            return Build.HARDWARE.contains("goldfish")
                    || Build.PRODUCT.contains("sdk")
                    || Build.FINGERPRINT.contains("generic");
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    public static boolean isBluetoothEnabled(Context context) {
        if (context == null) {
            return false;
        }

        if (!PermissionHelper.hasBluetoothPermission(context)) {
            return false;
        }
        boolean isBluetoothEnabled = false;
        // Before API 18 the BluetoothManager service is not used, so the result stays false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                isBluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            } catch (Throwable e) {
                isBluetoothEnabled = false;
            }
        }

        return isBluetoothEnabled;
    }

    public static boolean hasGpsProvider(Context context) {
        if (context == null) {
            return false;
        }

        if (!PermissionHelper.hasFineLocationPermission(context)) {
            return false;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // Checks that a GPS provider exists on the device, not that it is enabled.
        List<String> providers = locationManager.getAllProviders();
        return providers != null && providers.contains(LocationManager.GPS_PROVIDER);
    }

    @SuppressLint("MissingPermission")
    public static boolean hasFingerprintHardware(Context context) {
        if (context == null) {
            return false;
        }

        if (!PermissionHelper.hasFingerprintPermission(context)) {
            return false;
        }

        boolean hasFingerPrints;
        // FingerprintManager is queried only from API 23; earlier releases report no hardware.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try{
                FingerprintManager fingerprintManager = (FingerprintManager) context
                        .getSystemService(Context.FINGERPRINT_SERVICE);
                 hasFingerPrints = (fingerprintManager != null) && fingerprintManager.isHardwareDetected();
            } catch (Throwable e) {
                return false;
            }
        } else {
            hasFingerPrints = false;
        }

        return hasFingerPrints;
    }

    public static boolean hasBluetoothLe(Context context) {
        try {
            // A null context throws inside the try and yields false.
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAirplaneModeOn(Context context) {
        // Only 1 counts as on; if the setting is absent it defaults to 0, which reads as off.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * -1 means not yet checked; afterwards 1 or 0 caches the result for the process.
     */
    private static int debugFlag = -1;
    public static boolean isDebugBuild(Context context) {
        if (debugFlag != -1) {
            return debugFlag == 1 ? true : false;
        }

        boolean isDebug = false;
        // Looks up DEBUG on BuildConfig under the app's package name by reflection. If the class
        // or field is not found there, the result stays false and is still cached.
        String className = context.getPackageName() + ".BuildConfig";
        try {
            Class cls = Class.forName(className);
            Field field = cls.getField("DEBUG");
            isDebug = (Boolean) field.get(null);
        } catch (Throwable e) {
        }

        debugFlag = isDebug ? 1 : 0;

        return isDebug;
    }
}
