/*
 * Declares the locating contract. A caller starts and stops scan handling, and chooses between
 * averaging five scans into one fix or getting a result for every scan. Results, scan data and
 * failures reach the caller only through the listener callbacks set here, one listener per kind,
 * and the result callback can report a null group when a scan matches none.
 */
package yl.demo.rock.lbs.process;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import yl.demo.rock.lbs.datatype.PointF;

/**
 * What an app calls to locate the device, and the listeners it may set.
 */
public interface ILocationUtil {

    /** Registers for scan results and starts scanning. */
    void startLocation();

    /** Stops handling scan results. */
    void stopLocation();

    /** Collects five scans and reports one result from their average. */
    void switchToFixLocationMode();

    /** Reports a result for every scan. */
    void switchToContinueLocationMode();

    void setOnWifiNotEnabledWhenScanningListener(OnWifiNotEnabledWhenScanningListener listener);

    void setOnFixLocationFinishedListener(OnFixLocatoinFinishedListener listener);

    void setOnGetLocationResultListener(OnGetLocationResultListener listener);

    void setOnGetScanResultListener(OnGetScanResultListener listener);

    /**
     * Receives the WifiManager in use, so a listener can check or change the Wi-Fi state itself.
     */
    interface OnWifiNotEnabledWhenScanningListener {
        /** A scan could not start, because Wi-Fi is off or the scan was refused. */
        void onWifiNotEnabledWhenScanning(WifiManager wifiManager);
    }

    interface OnFixLocatoinFinishedListener {
        void onFixLocationFinished();
    }

    interface OnGetLocationResultListener {
        /**
         * @param groupName the fingerprint group located in, null when the scan matches none
         * @param points    the located points
         * @param levels    a level for each point
         * @param tag       "F" plus the scan's access point count, "M" after a move, "F" in fix mode
         */
        void onGetLocationResult(String groupName, PointF[] points, Integer[] levels, String tag);
    }

    /**
     * Gets the list of scan results for one scan.
     */
    interface OnGetScanResultListener {
        void onGetScanResult(List<ScanResult> results);
    }
}
