/*
 * Drives Wi-Fi scanning for indoor positioning and feeds the results to a PositionCalculator. A
 * broadcast receiver registered in startLocation turns each scan result into a ScanFingerprint
 * sorted by BSSID and keeps the fingerprints in a history. It hands the averaged history to the
 * calculator. Continuous mode (remainingScans == -1) computes after every accepted scan, while fix
 * mode counts down five scans and then computes once. Each handled scan result requests the next
 * scan, so scanning keeps going until stopLocation unregisters the receiver. Results come back
 * through the listener installed on the calculator, and a null group name clears the valid flag.
 */
package yl.demo.rock.lbs.process;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;

import yl.demo.pathHelper.utils.LogUtil;
import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.scan.ScanEntry;
import yl.demo.rock.lbs.datatype.scan.ScanFingerprint;

public class LocationUtil implements ILocationUtil {

    WifiManager wifiManager;
    /**
     * State counter shared by the receiver and the mode switches: -1 means continuous mode, a
     * value above 1 means more fix-mode scans are still to be collected, 1 means the next scan is
     * the last, and 0 means the fix calculation has started.
     */
    int remainingScans = -1;
    /**
     * Scans since the last clear; averageScans merges all of them, so in continuous mode without
     * movement this keeps growing and every calculation averages over it.
     */
    ArrayList<ScanFingerprint> scanHistory;
    BroadcastReceiver scanReceiver;
    PositionCalculator locator;
    public static final int FIX_MODE = 0;
    public static final int CONTINUE_MODE = 1;
    private Context context;
    private IntentFilter scanFilter;

    // 当Wi-Fi开始扫描但没有开启时，有此设备会回调的接口
    private OnWifiNotEnabledWhenScanningListener wifiDisabledListener = null;

    // 设备完成固定定位便会回调的接口
    private OnFixLocatoinFinishedListener fixFinishedListener = null;

    /**
     * Cleared by either calculator listener when a result has no group name; once false, the
     * receiver still rescans but no longer starts calculations, and no shown code sets it back to
     * true.
     */
    boolean valid = true;
    private OnGetLocationResultListener resultListener = null;
    // true: 设备已被移动
    // false: 没有被移动
    public static boolean isMoved = false;

    /**
     * Receives the raw scan list, but only for results that pass the 900 ms gate in the receiver.
     */
    ILocationUtil.OnGetScanResultListener scanResultListener = null;
    private int mode = LocationUtil.FIX_MODE;

    /**
     * Time of the last result that passed the 900 ms gate; 0 until the first result, so the first
     * result is never treated as a repeat.
     */
    long lastScanTime = 0;
    private String locationKey = "";
    PointF lastEstimate = new PointF();

    PointF smoothedPoint = new PointF();

    /**
     * 构造器
     *
     * @param context
     * @param storagePath 应用存储路径
     * @param site 场景编号
     */
    public LocationUtil(Context context, String storagePath, String site) {
        this.context = context;
        this.locationKey = site;
        // The calculator gets this object as well, and results reach this class only through the
        // ResultListener set on it.
        this.locator = new PositionCalculator(storagePath, this.locationKey, this.context, this);
        // Default listener that only tracks validity; setOnGetLocationResultListener replaces it
        // with one that also forwards results.
        this.locator.setResultListener(new PositionCalculator.ResultListener() {

            @Override
            public void onLocated(String groupName, PointF[] points, Integer[] levels,
                                  String tag) {
                if (groupName == null)
                    valid = false;
            }
        });

        WindowManager wm = (WindowManager) this.context
                .getSystemService(Context.WINDOW_SERVICE);

        Configuration mConfiguration = this.context.getResources().getConfiguration(); // 获取设置的配置信息
        int rotation = wm.getDefaultDisplay().getRotation();
        // Works out the display's natural orientation: a landscape configuration at rotation 0 or
        // 180, or a portrait one at 90 or 270, means the device is landscape when unrotated.
        boolean shouldLandscape = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE
                || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT;

        // 1: portrait, 2: landscape
        int orientationMode = 0;
        if (shouldLandscape) {
            orientationMode = 2;
            LogUtil.verbose("defOrien", "landscape");
        } else {
            orientationMode = 1;
            LogUtil.verbose("defOrien", "portait");
        }
        this.locator.setOrientationMode(orientationMode);

        this.wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // One receiver handles scan results, Wi-Fi state changes and network state changes, and it
        // rescans on each of them.
        this.scanFilter = new IntentFilter(
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        this.scanFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        this.scanFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        this.scanHistory = new ArrayList<ScanFingerprint>();
    }


    @Override
    public void startLocation() {
        // The receiver is kept in scanReceiver so stopLocation can unregister it; startLocation
        // must run before stopLocation.
        this.context.registerReceiver(this.scanReceiver = new BroadcastReceiver() {

                                          @Override
                                          public void onReceive(Context context, Intent intent) {
                                              if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent
                                                      .getAction())) {
                                                  // results arriving shortly after the previous ones are only collected
                                                  if (lastScanTime != 0
                                                          && System.currentTimeMillis() - lastScanTime < 900) {
                                                      // A result that comes within 900 ms of the last
                                                      // accepted one is added to the history and a new
                                                      // scan is requested. It does not update
                                                      // lastScanTime, start a calculation or change
                                                      // remainingScans.
                                                      ScanFingerprint entries = new ScanFingerprint();
                                                      for (ScanResult wifi : wifiManager
                                                              .getScanResults()) {
                                                          ScanEntry e = new ScanEntry(
                                                                  wifi.BSSID.replace(":", ""));
                                                          // A negative find result is used as -(insertion
                                                          // index) - 1. This keeps the entries sorted by
                                                          // BSSID, and a BSSID that repeats in one scan keeps
                                                          // only its first level.
                                                          int ep = entries.find(e.bssid);
                                                          if (ep < 0) {
                                                              entries.add(-ep - 1, e);
                                                              e.level = wifi.level;
                                                              continue;
                                                          }
                                                      }
                                                      scanHistory.add(entries);

                                                      scanWifi();
                                                      return;
                                                  }
                                                  // Only results that pass the gate move the
                                                  // timestamp, so the 900 ms window is measured from
                                                  // the last accepted result.
                                                  lastScanTime = System.currentTimeMillis();
                                                  if (scanResultListener != null) {
                                                      scanResultListener
                                                              .onGetScanResult(wifiManager
                                                                      .getScanResults());
                                                  }

                                                  // Continuous mode: each accepted result yields a
                                                  // calculation if valid, and then the next scan is
                                                  // requested at once.
                                                  if (remainingScans == -1) {
                                                      LogUtil.verbose("remain", "remain = -1");
                                                      ScanFingerprint entries = new ScanFingerprint();
                                                      for (ScanResult wifi : wifiManager
                                                              .getScanResults()) {
                                                          ScanEntry e = new ScanEntry(
                                                                  wifi.BSSID.replace(":", ""));
                                                          int ep = entries.find(e.bssid);
                                                          if (ep < 0) {
                                                              entries.add(-ep - 1, e);
                                                              e.level = wifi.level;
                                                              continue;
                                                          }
                                                      }
                                                      if (valid) {
                                                          // After a move, older scans describe another place,
                                                          // so the history is reset to this single scan and
                                                          // tagged "M". Otherwise the scan is appended and the
                                                          // tag carries its entry count, for example "F12".
                                                          if (isMoved) {
                                                              scanHistory.clear();
                                                              scanHistory.add(entries);
                                                              LogUtil.debug("move", "yes");
                                                              locator.startCalculation(averageScans(),null, "M");
                                                          } else {
                                                              LogUtil.debug("move", "no");
                                                              scanHistory.add(entries);
                                                              locator.startCalculation(averageScans(),null, "F" + entries.size());
                                                          }
                                                      }
                                                      // Cleared even when valid is false, so a move
                                                      // reported while invalid is dropped.
                                                      isMoved = false;
                                                      scanWifi();
                                                      return;
                                                  } else if (remainingScans > 1) {
                                                      // Fix mode collecting: switchToFixLocationMode sets
                                                      // 5, so four accepted results pass here and count
                                                      // down to 1.
                                                      LogUtil.verbose("cpy", "remain > 1");
                                                      ScanFingerprint entries = new ScanFingerprint();
                                                      for (ScanResult wifi : wifiManager
                                                              .getScanResults()) {
                                                          ScanEntry e = new ScanEntry(
                                                                  wifi.BSSID.replace(":", ""));
                                                          int ep = entries.find(e.bssid);
                                                          if (ep < 0) {
                                                              entries.add(-ep - 1, e);
                                                              e.level = wifi.level;
                                                              continue;
                                                          }
                                                      }
                                                      scanHistory.add(entries);

                                                      remainingScans--;
                                                      scanWifi();
                                                      LogUtil.verbose("cpy", "rescan");
                                                      return;
                                                  } else if (remainingScans == 1) {
                                                      // Fifth accepted fix-mode result: the calculation
                                                      // also receives the full history instead of null,
                                                      // and remainingScans becomes 0. No rescan is
                                                      // requested, so fix mode stops here until a
                                                      // broadcast or a mode switch rescans.
                                                      LogUtil.verbose("cpy", "remain = 1");
                                                      ScanFingerprint entries = new ScanFingerprint();
                                                      for (ScanResult wifi : wifiManager
                                                              .getScanResults()) {
                                                          ScanEntry e = new ScanEntry(
                                                                  wifi.BSSID.replace(":", ""));
                                                          int ep = entries.find(e.bssid);
                                                          if (ep < 0) {
                                                              entries.add(-ep - 1, e);
                                                              e.level = wifi.level;
                                                              continue;
                                                          }
                                                      }
                                                      scanHistory.add(entries);
                                                      if (valid)
                                                          locator.startCalculation(averageScans(), scanHistory, "F");

                                                      remainingScans = 0;
                                                      return;
                                                  }
                                              } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent
                                                      .getAction())) {
                                                  // When Wi-Fi is turned on, scanning restarts so a
                                                  // location flow that was waiting on Wi-Fi resumes
                                                  // without another call.
                                                  int wifiState = intent.getIntExtra(
                                                          WifiManager.EXTRA_WIFI_STATE, 0);

                                                  if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                                                      LogUtil.verbose("cpy", "wifi enable");
                                                      scanWifi();
                                                  }
                                              } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
                                                      .getAction())) {
                                                  NetworkInfo networkInfo = intent
                                                          .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                                                  // Connecting to a network also triggers a scan; only
                                                  // the CONNECTED state counts here.
                                                  if (NetworkInfo.State.CONNECTED.equals(networkInfo
                                                          .getState())) {
                                                      LogUtil.verbose("cpy", "wifi connected");
                                                      scanWifi();
                                                  }

                                              }
                                          }
                                      },
                this.scanFilter);

        // Starts the first scan; later scans are chained from the receiver.
        this.scanWifi();
    }

    /**
     * Merges the scan history into one fingerprint, averaging each level in the linear domain.
     */
    private ScanFingerprint averageScans() {
        // The first pass builds the union of all BSSIDs across the history, sorted through find
        // and insert.
        ScanFingerprint entries = new ScanFingerprint();
        for (Iterator<ScanFingerprint> it = scanHistory
                .iterator(); it.hasNext(); ) {
            ScanFingerprint h = it.next();
            for (ScanEntry se : h) {
                int ep = entries.find(se.bssid);
                if (ep < 0) {
                    entries.insert(se.bssid);
                }
            }
        }
        // The second pass averages each BSSID's level over only the scans that contain it, so n is
        // at least 1 for every entry; an empty history yields an empty fingerprint.
        for (ScanEntry e : entries) {
            double s = 0;
            int n = 0;
            for (ScanFingerprint h : scanHistory) {
                int ep = h.find(e.bssid);
                if (ep < 0) continue;
                ScanEntry ce = h.get(ep);
                // Levels in dBm are turned into linear power as 2^(level/10), averaged, and turned
                // back with 10·log2. For example, -60 and -40 give (0.015625 + 0.0625) / 2 =
                // 0.0390625, and log2 of that is -4.678, which rounds to -47 and not the
                // arithmetic -50.
                s += Math.pow(2, (double) ce.level / 10);
                n++;
            }
            double total = s / n;
            e.level = (int) Math.round(10 * Math.log(total) / Math.log(2));
        }
        return entries;
    }

    @Override
    public void stopLocation() {
        // Needs the receiver from startLocation; the platform throws if the receiver is not
        // registered, including on a second stop.
        this.context.unregisterReceiver(this.scanReceiver);
    }


    @Override
    public void switchToFixLocationMode() {
        mode = LocationUtil.FIX_MODE;

        // Fix mode collects five accepted results from a fresh history; markMoved tells the
        // calculator that earlier state no longer applies.
        this.remainingScans = 5;
        this.scanHistory.clear();
        this.locator.markMoved();
        this.scanWifi();
    }


    @Override
    public void switchToContinueLocationMode() {
        mode = LocationUtil.CONTINUE_MODE;
        // Setting -1 switches the receiver to compute after every scan; the history is kept and is
        // not cleared.
        this.remainingScans = -1;
        this.scanWifi();
    }


    /**
     * isMoved is static, so it is shared by every instance. The next continuous-mode result resets
     * the history and clears the flag.
     */
    public void moved() {
        isMoved = true;
    }

    /**
     * 启动Wi-Fi扫描
     * @return 是否启动成功
     */
    final boolean scanWifi() {
        boolean ok;
        // startScan is tried only when Wi-Fi is enabled. The listener fires when Wi-Fi is disabled
        // or when startScan returns false.
        if (!(ok = this.wifiManager.isWifiEnabled() && this.wifiManager.startScan())
                && this.wifiDisabledListener != null) {
            this.wifiDisabledListener
                    .onWifiNotEnabledWhenScanning(this.wifiManager);
        }
        return ok;
    }

    @Override
    public void setOnWifiNotEnabledWhenScanningListener(
            ILocationUtil.OnWifiNotEnabledWhenScanningListener listener) {
        this.wifiDisabledListener = listener;
    }


    @Override
    public void setOnFixLocationFinishedListener(
            ILocationUtil.OnFixLocatoinFinishedListener listener) {
        this.fixFinishedListener = listener;
    }


    @Override
    public void setOnGetLocationResultListener(
            ILocationUtil.OnGetLocationResultListener listener) {
        this.resultListener = listener;
        // Replaces the constructor's listener; it keeps the validity tracking and adds forwarding
        // to the caller's listener, which must not be null.
        this.locator.setResultListener(new PositionCalculator.ResultListener() {
            public void onLocated(String groupName, PointF[] points, Integer[] levels,
                                  String tag) {
                if (groupName == null) {
                    valid = false;
                }
                // The fix-finished callback fires only for a result that arrives in fix mode after
                // the fifth scan set remainingScans to 0, and it fires before the result is
                // forwarded.
                if (mode == LocationUtil.FIX_MODE
                        && remainingScans == 0
                        && fixFinishedListener != null) {
                    fixFinishedListener.onFixLocationFinished();
                }
                resultListener.onGetLocationResult(groupName, points, levels, tag);
            }
        });
    }


    @Override
    public void setOnGetScanResultListener(
            ILocationUtil.OnGetScanResultListener listener) {
        this.scanResultListener = listener;
    }

    public int getMode() {
        return mode;
    }
}
