/*
 * Runs the location library on the sample site under Robolectric, feeds it two simulated Wi-Fi
 * scans and prints whatever result each scan produces. Each scan is set on the shadow WifiManager,
 * announced by a broadcast and delivered by idling the main looper. A semaphore released by the
 * result listener paces the loop, but tryAcquire's outcome is ignored, so a missing result only
 * costs a ten-second wait. Nothing is asserted, so the run passes whenever no exception is thrown.
 */
package yl.demo.rock.lbs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemClock;

import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.process.LocationUtil;

/**
 * The app's part, under Robolectric: locate on the sample site in src/test/resources/sample from
 * two Wi-Fi scans and print each result. Run: mvn -B test -Dtest=LocationExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {

    @Test
    public void locate() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Semaphore located = new Semaphore(0);

        LocationUtil location = new LocationUtil(app,
                new File("src/test/resources/sample").getAbsolutePath(), "site1");
        location.setOnGetLocationResultListener((group, points, levels, tag) -> {
            // Null or empty points print as none; only the first point is shown.
            PointF p = points == null || points.length == 0 ? null : points[0];
            System.out.println("group " + group + ", point "
                    + (p == null ? "none" : "(" + p.x + ", " + p.y + ")") + ", tag " + tag);
            located.release();
        });
        location.startLocation();
        // Robolectric's Wi-Fi service would hand the same results to the library's own rescans
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clears the shadow's results after each broadcast, so a rescan started by the
                // library finds an empty list instead of the same scan again.
                shadowOf(wifi).setScanResults(new ArrayList<>());
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // The first scan has three access points and the second has two, with different levels, so
        // the two results can differ.
        List<List<ScanResult>> scans = Arrays.asList(
                Arrays.asList(ShadowScanResult.newInstance("lab", "00:11:22:0a:00:01", "", -40, 2412),
                        ShadowScanResult.newInstance("lab", "00:11:22:0a:00:02", "", -80, 2437),
                        ShadowScanResult.newInstance("lab", "00:11:22:0a:00:03", "", -90, 2462)),
                Arrays.asList(ShadowScanResult.newInstance("lab", "00:11:22:0a:00:01", "", -60, 2412),
                        ShadowScanResult.newInstance("lab", "00:11:22:0a:00:02", "", -45, 2437)));
        for (List<ScanResult> results : scans) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(wifi).setScanResults(results);
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Broadcasts are delivered on the main looper, so idling it runs every registered
            // receiver, the library's included, before the wait below.
            shadowOf(getMainLooper()).idle();
            located.tryAcquire(10, TimeUnit.SECONDS);
        }
        location.stopLocation();
    }
}
