/*
 * Drives a repeating Bluetooth LE scan cycle on the main thread's handler. start begins a scan,
 * posts its stop after the scan duration, then posts the next start after the interval. The chain
 * ends once the scanner setting is off, and the foreground flag set from outside picks which
 * stored durations a cycle uses.
 */
package beacon;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import util.Logger;

/**
 * Runs the platform's Bluetooth LE scan while the beacon scanner is on: a scan of the configured
 * duration, then a pause of the configured interval, with the foreground or background values.
 */
public class BeaconScanLauncher {

    private static final String TAG = "@Beacon.@Launcher";
    /**
     * Main-looper handler that holds the pending stop and restart of the one running cycle.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static volatile boolean appInForeground;

    /**
     * Shared so that stopScan can name the same callback given to startScan. Each result is only
     * logged.
     */
    private static final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Logger.verbose(TAG, "Scan result: " + result, "Bcn");
        }
    };

    /**
     * Starts scanning when the scanner is on.
     *
     * @param context the context
     */
    public static void initScanner(Context context) {
        if (BeaconScanner.isEnabled(context)) {
            start(context);
        }
    }

    /**
     * Tells whether the app is in the foreground; the next scan uses its durations.
     *
     * @param foreground whether it is
     */
    public static void setAppInForeground(boolean foreground) {
        appInForeground = foreground;
    }

    /**
     * Starts a scan, stops it after the scan duration and starts the next one after the interval,
     * while the scanner is on.
     *
     * @param context the context
     */
    @SuppressWarnings("MissingPermission")
    public static synchronized void start(Context context) {
        final Context app = context.getApplicationContext();
        // Dropping every pending post first keeps a second call from starting a parallel chain.
        handler.removeCallbacksAndMessages(null);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothLeScanner scanner = manager == null || manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            Logger.info(TAG, "Bluetooth LE is not available", "Bcn");
            return;
        }
        // Read once per cycle, so a change of foreground state takes effect at the next cycle. For
        // example, in the foreground with the defaults there is a 5 s scan, then a 30 s pause.
        final boolean foreground = appInForeground;
        // Null filters with default settings report every advertising device.
        scanner.startScan(null, new ScanSettings.Builder().build(), callback);
        handler.postDelayed(() -> {
            scanner.stopScan(callback);
            handler.postDelayed(() -> {
                // Checked at the end of the pause, so switching the scanner off lets the current
                // cycle finish and then ends the loop.
                if (BeaconScanner.isEnabled(app)) {
                    start(app);
                }
            }, BeaconScanner.getScanInterval(app, foreground));
        }, BeaconScanner.getScanDuration(app, foreground));
    }
}
