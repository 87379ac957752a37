/*
 * Robolectric tests that feed scripted Wi-Fi scan broadcasts and sensor events into LocationUtil
 * and check what it reports through its listeners. setUp installs fake sensors, resets the static
 * heading and motion state, and opens the sample site. open routes every result callback into a
 * queue that next and assertNoResult poll. Each scan call installs fake results, broadcasts them
 * and drains the main looper, so the library has handled them before the test reads the queue.
 * start must come before any scan.
 */
package yl.demo.rock.lbs.process;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.estimation.HeadingState;

/**
 * Drives LocationUtil as an app does, on the sample site in src/test/resources/sample. Group 101's
 * fingerprints: (10,10) strongest at ...0a0001, (50,10) at ...0a0002, (30,25) all equal.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {
    /**
     * Each array alternates BSSID and level in dBm, the layout scan expects; the two differ only
     * in which of the first two access points is strongest at -40.
     */
    static final Object[] AT_10_10 = { "00:11:22:0a:00:01", -40, "00:11:22:0a:00:02", -80, "00:11:22:0a:00:03", -90 };
    static final Object[] AT_50_10 = { "00:11:22:0a:00:01", -80, "00:11:22:0a:00:02", -40, "00:11:22:0a:00:03", -90 };

    /**
     * Holds one callback's arguments so the test thread can assert on them after taking them from
     * the queue.
     */
    static final class Result {
        String group;
        PointF[] points;
        Integer[] levels;
        String tag;
    }

    Application app;
    WifiManager wifi;
    SensorManager sensors;
    LocationUtil location;
    /**
     * Unbounded, so results wait in arrival order; a test that skips a next call reads a stale
     * result afterwards.
     */
    BlockingQueue<Result> results = new LinkedBlockingQueue<>();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without these three sensors, getDefaultSensor in sensorEvent would return null and no
        // event could be sent.
        for (int type : new int[] { Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE })
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        // HeadingState and isMoved are static and outlive a single test, so they are reset before
        // each one to keep earlier tests from leaking in.
        HeadingState.smoothed = 361;
        HeadingState.gyroReady = false;
        LocationUtil.isMoved = false;
        location = open(new File("src/test/resources/sample"));
    }

    LocationUtil open(File storage) {
        // Tests that break a copy of the site move or add folders under storage/site1 to match
        // this site name.
        LocationUtil util = new LocationUtil(app, storage.getAbsolutePath(), "site1");
        util.setOnGetLocationResultListener((group, points, levels, tag) -> {
            Result r = new Result();
            r.group = group;
            r.points = points;
            r.levels = levels;
            r.tag = tag;
            results.add(r);
        });
        return util;
    }

    /** A copy of the sample site, to break. */
    File copyOfSample() throws IOException {
        Path from = Paths.get("src/test/resources/sample");
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so folders exist before their
            // files are copied; the walk root maps onto the temporary root, which REPLACE_EXISTING
            // lets the copy overwrite.
            for (Path p : (Iterable<Path>) paths::iterator)
                Files.copy(p, temp.getRoot().toPath().resolve(from.relativize(p).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
        }
        return temp.getRoot();
    }

    /** Starts locating; the library's own rescans then find no results. */
    void start() {
        location.startLocation();
        // Registered after startLocation; once any scan broadcast has been delivered, it clears
        // the fake results, so only handlers that ran during that broadcast see the list scan
        // installed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shadowOf(wifi).setScanResults(new ArrayList<>());
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    /** One scan result, a second after the last: BSSID, level pairs. */
    List<ScanResult> scan(Object... levels) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        List<ScanResult> list = new ArrayList<>();
        for (int i = 0; i < levels.length; i += 2)
            list.add(ShadowScanResult.newInstance("lab", (String) levels[i], "", (Integer) levels[i + 1], 2412));
        shadowOf(wifi).setScanResults(list);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Broadcasts are delivered on the main looper, so without idle no receiver would run
        // before scan returns.
        shadowOf(getMainLooper()).idle();
        return list;
    }

    Result next() throws InterruptedException {
        // poll returns null after ten seconds; the assertion turns that into a clear failure
        // instead of a later NullPointerException.
        Result r = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no result", r != null);
        return r;
    }

    void assertNoResult() throws InterruptedException {
        // Passing only shows that nothing arrived within half a second.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }

    static void assertPoint(float x, float y, PointF p) {
        // A tolerance of 1e-3 absorbs float rounding in the estimate.
        assertEquals(x, p.x, 1e-3);
        assertEquals(y, p.y, 1e-3);
    }

    void sensorEvent(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    @Test
    public void continuousModeReportsEachScanAveragedWithTheHistory() throws InterruptedException {
        start();
        scan(AT_10_10);
        Result r = next();
        assertEquals("101", r.group);
        assertEquals(1, r.points.length);
        assertPoint(10, 10, r.points[0]);
        assertArrayEquals(new Integer[] { 8 }, r.levels);
        assertEquals("F3", r.tag);

        // averaged with the first scan, the estimate lies between the two spots, not at (50,10)
        scan(AT_50_10);
        r = next();
        assertEquals("F3", r.tag);
        assertEquals(30, r.points[0].x, 1e-3);
        assertTrue(r.points[0].y > 12);
    }

    @Test
    public void groupWithWhitelistIsChosenAndFiltered() throws InterruptedException {
        // The 0b BSSIDs select group 102; 0b0009 is strongest at -30 but must not shift the result
        // from (20,20).
        start();
        // ...0b0009 is not whitelisted; counted it would pull the point to the middle
        scan("00:11:22:0b:00:01", -45, "00:11:22:0b:00:02", -70, "00:11:22:0b:00:03", -70, "00:11:22:0b:00:09", -30);
        Result r = next();
        assertEquals("102", r.group);
        assertPoint(20, 20, r.points[0]);
        assertArrayEquals(new Integer[] { 12 }, r.levels);
        assertEquals("F4", r.tag);
    }

    @Test
    public void scanMatchingNoGroupIsReportedOnceThenIgnored() throws InterruptedException {
        // An unknown BSSID gives one result with null group and points; the identical second scan
        // yields nothing within the wait.
        start();
        scan("00:aa:bb:cc:dd:ee", -50);
        Result r = next();
        assertNull(r.group);
        assertNull(r.points);
        scan("00:aa:bb:cc:dd:ee", -50);
        assertNoResult();
    }

    @Test
    public void fixModeGivesOneResultFromFiveScansThenContinueModeEachScan() throws InterruptedException {
        AtomicInteger finished = new AtomicInteger();
        location.setOnFixLocationFinishedListener(finished::incrementAndGet);
        start();
        // Four scans produce nothing; the fifth gives a single tagged F result at (10,10) and one
        // finished call, then scans stay silent until continue mode, where each scan reports F3
        // while finished remains 1.
        location.switchToFixLocationMode();
        for (int i = 0; i < 4; i++)
            scan(AT_10_10);
        assertNoResult();
        scan(AT_10_10);
        Result r = next();
        assertEquals("F", r.tag);
        assertPoint(10, 10, r.points[0]);
        assertEquals(1, finished.get());
        scan(AT_10_10);
        assertNoResult();

        location.switchToContinueLocationMode();
        scan(AT_10_10);
        assertEquals("F3", next().tag);
        scan(AT_10_10);
        assertEquals("F3", next().tag);
        assertEquals(1, finished.get());
    }

    @Test
    public void areaFilesThatFailToLoadAreReadAgainOnTheNextScan() throws Exception {
        File storage = copyOfSample();
        // Moving group 101's p_all.txt to the storage root makes the first scan give no result;
        // moving it back before the second scan shows that the failed load is not kept.
        File points = new File(storage, "site1/101/p_all.txt"), aside = new File(storage, "p_all.txt");
        assertTrue(points.renameTo(aside));
        location = open(storage);
        start();
        scan(AT_10_10);
        assertNoResult();
        assertTrue(aside.renameTo(points));
        scan(AT_10_10);
        Result r = next();
        assertEquals("101", r.group);
        assertPoint(10, 10, r.points[0]);
    }

    @Test
    public void groupsThatFailToLoadGiveNoGroup() throws Exception {
        File storage = copyOfSample();
        // a group folder without bin.txt
        assertTrue(new File(storage, "site1/103").mkdir());
        location = open(storage);
        start();
        scan(AT_10_10);
        assertNull(next().group);
    }

    @Test
    public void wifiOffIsReportedWhenAScanCannotStart() {
        List<WifiManager> told = new ArrayList<>();
        location.setOnWifiNotEnabledWhenScanningListener(told::add);
        // Wi-Fi is turned off before start, so the scan requested on start cannot begin; the
        // listener is called once with the same WifiManager instance.
        wifi.setWifiEnabled(false);
        start();
        assertEquals(1, told.size());
        assertSame(wifi, told.get(0));
    }

    @Test
    public void scanListenerGetsTheRawResults() {
        List<List<ScanResult>> got = new ArrayList<>();
        location.setOnGetScanResultListener(got::add);
        start();
        List<ScanResult> given = scan(AT_10_10);
        assertEquals(1, got.size());
        // List equality compares elements, so the listener must receive exactly the results that
        // were installed.
        assertEquals(given, got.get(0));
    }

    @Test
    public void shakeMakesTheNextResultUseOnlyTheNewestScan() throws InterruptedException {
        start();
        scan(AT_10_10);
        next();
        // Pure gravity (magnitude about 9.81) keeps the F3 tag; (3,4,15) has magnitude sqrt(250),
        // about 15.81, after which the next result is tagged M and sits at (50,10), from the
        // newest scan alone.
        sensorEvent(Sensor.TYPE_ACCELEROMETER, 0, 0, SensorManager.GRAVITY_EARTH);
        scan(AT_10_10);
        assertEquals("F3", next().tag);
        sensorEvent(Sensor.TYPE_ACCELEROMETER, 3, 4, 15);
        scan(AT_50_10);
        Result r = next();
        assertEquals("M", r.tag);
        assertPoint(50, 10, r.points[0]);
    }

    @Test
    public void headingAddsTheAreaNorthAndGyroscopeTurnsIt() throws InterruptedException {
        start();
        scan(AT_10_10);
        next();
        // Azimuth 100 gives both heading and smoothed 130, that is 30 degrees more. The gyroscope
        // then turns at 0.1 rad/s about z for 500 ms, which is 0.05 rad or about 2.865 degrees, so
        // smoothed drops to about 127.135.
        sensorEvent(Sensor.TYPE_ORIENTATION, 100, 0, 0);
        assertEquals(130, HeadingState.heading, 1e-3);
        assertEquals(130, HeadingState.smoothed, 1e-3);
        sensorEvent(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        sensorEvent(Sensor.TYPE_GYROSCOPE, 0, 0, 0.1f);
        assertEquals(130 - 0.1 / Math.PI * 180 / 2, HeadingState.smoothed, 1e-3);
    }

    @Test
    public void nothingIsHandledAfterStop() throws InterruptedException {
        List<List<ScanResult>> got = new ArrayList<>();
        location.setOnGetScanResultListener(got::add);
        start();
        // Stopping before any scan means neither the scan listener nor the result listener may be
        // called.
        location.stopLocation();
        scan(AT_10_10);
        assertNoResult();
        assertEquals(0, got.size());
    }
}
