/*
 * Turns Wi-Fi scans into map positions on one background thread and keeps a compass heading
 * current from device sensors. The constructor loads every fingerprint group plus per-area north
 * offsets and building scales. It then registers orientation, accelerometer and gyroscope
 * listeners that either write into HeadingState or notify the LocationUtil. Each startCalculation
 * posts the single reused CalculationTask, which scores the scan against every group and picks the
 * best one. The task loads that area's files when the group changes, estimates a point with
 * LocationEstimator and reports it through ResultListener. The stable flag, cleared by markMoved,
 * decides between a fresh estimate and one constrained by the previous point.
 */
package yl.demo.rock.lbs.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import sensor.motion.MotionListener;
import yl.demo.pathHelper.utils.LogUtil;
import yl.demo.rock.lbs.datatype.FingerprintIndex;
import yl.demo.rock.lbs.datatype.IdWhitelist;
import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.radiomap.FingerprintGroup;
import yl.demo.rock.lbs.datatype.radiomap.LocationEntry;
import yl.demo.rock.lbs.datatype.radiomap.SignalSeries;
import yl.demo.rock.lbs.datatype.radiomap.SignalSeriesList;
import yl.demo.rock.lbs.datatype.scan.ScanEntry;
import yl.demo.rock.lbs.datatype.scan.ScanFingerprint;
import yl.demo.rock.lbs.datatype.fingerprint.Fingerprint;
import yl.demo.rock.lbs.estimation.HeadingState;
import yl.demo.rock.lbs.estimation.LocationEstimator;
import yl.demo.rock.lbs.estimation.NearestSelector;

public final class PositionCalculator {
	
	
	/**
	 * Name of the group whose area files are loaded. Null means nothing is loaded yet or the last
	 * load failed, which forces a reload.
	 */
	private String currentArea = null;
	//整个区域的所有指纹组的数据，每个指纹集合里的数据为：指纹组的名称name，某点连续多次扫描结果的均值信号集合signalSeriesList
	private ArrayList<FingerprintGroup> fingerprintGroups = new ArrayList<>();
	//Points of scan results
	private ArrayList<Fingerprint> scanPoints = null;
	//存放bin.txt里的数据，每个LocationEntry为bin.txt里的一行：位置location和信号集合signalSeries
	private ArrayList<LocationEntry> signalSeriesList = null;
	//所有地图节点的列表
	private FingerprintIndex referenceIndex = null;
	//指纹的集合
	private SignalSeriesList referenceEntry = null;
	private IdWhitelist whitelist = null; // reload when area changes
	/**
	 * Refilled with one 3 per raw point on each full calculation.
	 */
	private ArrayList<Integer> resultLevels = new ArrayList<>();



	/**
	 * Posts to the FingerPrintCalculation thread, so calculation runs never overlap.
	 */
	private Handler handler;

	
	/**
	 * Set to rootDirectory/aid. Each subdirectory is one group, and its name is also used to build
	 * that area's file paths.
	 */
	private String rootPath;

	//user info
	private String androidId = null;

	//Listener as a callback when get result
	private ResultListener resultListener = null;

	//Calculation related -- Result display
	private boolean stable = false; // whether user is static
	private boolean pendingRefresh = false;
	private String areaId = "";
	/**
	 * Holds the last reported points. Null forces the full calculation on the next scan.
	 */
	private PointF[] resultPoints;
	/**
	 * Kept apart from resultPoints, so the point that constrains the next estimate is not the
	 * array handed to the listener.
	 */
	private ArrayList<PointF> resultPointList = new ArrayList<>();	//所有点都存到list里
	
	
	//Calculation related -- heading offset
	private SensorManager sensorManager;
	private float heading = 250f;
	private HeadingListener headingListener = null;
	private float headingOffset = 0; // heading + offset = real north
	//No use
	private float scaleFactor = 1;   // scale of pixels to meters
	private int orientationMode = 1; // map, landscape, portrait
	//Restore the heading offset of different areas
	private HashMap<String, Float> northOrientations = new HashMap<>();
	//各区域的building_scale_value
	private HashMap<String, Float> buildingScales = new HashMap<>();


	private ArrayList<Integer> unusedIds = new ArrayList<>();
	

	/**
	 * One instance is reused for every scan. setInput stores the newest inputs, and run reads them
	 * on the handler thread.
	 */
	final class CalculationTask implements Runnable
	{
		private ScanFingerprint scanResult;
		private ArrayList<ScanFingerprint> bins;
		private ArrayList<ScanFingerprint> filteredScan;
		private String tagInput;
		
		public final void setInput(ScanFingerprint scaninput, ArrayList<ScanFingerprint> binsInput, String tag)
		{
			scanResult=scaninput;
			bins = binsInput;
			tagInput=tag;
		}
		
		@Override
		public final synchronized void run() {
			// The rest of the run works on these locals, so a setInput arriving after this point
			// does not change the scan being scored.
			ScanFingerprint scannedSet = scanResult;
			String tag = tagInput;
			if (bins != null) {
				// ArrayList.clone is shallow, so the ScanFingerprint objects themselves are
				// shared.
				filteredScan =  (ArrayList<ScanFingerprint>) bins.clone();
			}
			LogUtil.verbose("run","run begin");
			// Every group gets a score: the sum of per-access-point match values divided by the
			// number of scanned entries.
			for (FingerprintGroup group : fingerprintGroups) {
				double score = 0;
				int i = 0, j = 0; // i for scan points, j for entry in radio map
				//遍历扫描多个点里的任一wifi列表，以及bin.txt里的每个指纹组中某一点的多个wifi信号
				while (true) {
					// Walks the scan entries and the group's series in step by index, comparing
					// MAC strings. It stops as soon as either list is exhausted.
					if (i >= scannedSet.size() || j >= group.signalSeriesList.size())
						break;
					ScanEntry es = scannedSet.get(i);
					SignalSeries series = group.signalSeriesList.get(j);
					// On equal MACs both indexes advance. When the series MAC sorts before the
					// BSSID only i advances; otherwise only j advances.
					int result = series.mac.compareTo(es.bssid);
					if (result == 0) {
						int rssi = es.level;
						int index = series.findIndex(rssi);
						if (index < 0) {
							// A negative result is treated as a binary-search insertion point
							// encoded as -(point)-1. So -1 maps to slot 0 and -3 maps to slot 2.
							index = -index - 1;
							if (index == 0) { // less than all
								score += Math.pow(0.5, rssi - series.get(index).rssi);
							} else if (index == series.size()) { // more than all
								score += Math.pow(0.5, series.get(index - 1).rssi - rssi);
							} else {
								// Between two stored values, the smaller gap is the exponent. For
								// example, gaps of 2 and 3 give 0.5^2 = 0.25, while an exact
								// stored value scores 1.
								score += Math.pow(0.5, Math.min(rssi - series.get(index).rssi, //等于按每差值1，得分减半
										series.get(index - 1).rssi - rssi));
							}
						} else {
							score += 1;
						}
						++i; // move i to compare with the next wifi in scanning point
					} else if (result < 0) {
						++i; // move i to compare with the next wifi in scanning point
						continue;
					}
					++j; // move j to compare with the next wifi in .xml（bin.txt）
					continue;//这行代码看似无用，但是i或者j有一个数字增加的时候，程序都会自动重新调用这个循环，即使是无效的循环
				}
				// An empty scan gives 0/0 here, which is NaN for a double rather than an
				// exception.
				group.score = score / scannedSet.size();
			}
			ArrayList<FingerprintGroup> ranked;
			// The first element of NearestSelector's result is taken as the matched group.
			ranked = (new NearestSelector<FingerprintGroup>()).select(1, 0, fingerprintGroups);
			FingerprintGroup nearest = ranked.size() > 0 ? ranked.get(0) : null; // null means not belonging to a specified area
			if (nearest == null) {
				// Null group, points and levels tell the listener that no group matched.
				resultListener.onLocated(null, null, null, tag);
				return;
			}
			
			String name = nearest.name;
			//Result display模块！！！
			//If the group is not located yet, has changed or the user moved, recalculate from the area files
			if (currentArea == null || resultPoints == null
					|| resultPointList.size() == 0
					|| !currentArea.contentEquals(name) || !stable) {
				LogUtil.debug("startcalculation1",""+(currentArea == null));
				LogUtil.debug("startcalculation2",""+(resultPoints == null));
				LogUtil.debug("startcalculation3",""+(resultPointList.size() == 0));
				if (currentArea != null)
					LogUtil.debug("startcalculation4",""+(!currentArea.contentEquals(name)));
				LogUtil.debug("startcalculation5",""+(!stable));
				// Set before the calculation, so a markMoved while it runs is not overwritten and
				// the next scan recalculates. Stays true until markMoved, so the following scans
				// take the constrained branch.
				stable = true;
				// location in a different Group for the first time: load the data of the group
				try {
					// Compares references, so the files are reloaded unless currentArea is the
					// same String instance as name. A null currentArea always reloads.
					if (currentArea != name) {

						currentArea = name;

						if (scanPoints != null)
							scanPoints.clear();

						LogUtil.verbose("firstCal","start read file");
						if (signalSeriesList != null)
							signalSeriesList.clear();
						signalSeriesList = DataFileReader.loadSignalSeries(
								rootPath + "/" + currentArea + "/bin.txt");
						
						LogUtil.verbose("firstCal","finish read bin ile");
						scanPoints = DataFileReader.loadScanRecords(
								rootPath + "/" + currentArea + "/p_all.txt");
						LogUtil.verbose("firstCal","finish read mean file");


						// The first bin.txt line is taken out as the reference signal list,
						// leaving only located entries in signalSeriesList.
						referenceEntry = signalSeriesList.remove(0).signalSeries;
						referenceIndex = DataFileReader.
								loadFingerprintIndex(rootPath + "/" + currentArea + "/region.txt");
						
						LogUtil.verbose("firstCal","finish read map file");

						whitelist = DataFileReader.
								loadWhitelist(rootPath + "/" + currentArea + "/whitelist.txt");
						
						LogUtil.verbose("firstCal","read file finish");
						// The whitelist filters the stored scan points and every location entry
						// once per load. The live scan is filtered below on every run.
						if (whitelist != null) {
							whitelist.apply(scanPoints);
							for (LocationEntry locationEntry :signalSeriesList) {
								// i advances only when an entry is kept, because remove shifts the
								// next entry into slot i.
								for (int i = 0; i < locationEntry.signalSeries.size();) {
									if (!whitelist.containsKey(locationEntry.signalSeries.get(i).mac)) {
										locationEntry.signalSeries.remove(i);
									} else
										++i;
								}
							}
						}
					}
					if (whitelist != null) {
						// Entries are removed from the caller's ScanFingerprint object itself.
						for (int i = 0; i < scannedSet.size();) {
							if (!whitelist.containsKey(scannedSet.get(i).bssid))
								scannedSet.remove(i);
							else
								++i;
						}
					}

					ArrayList<PointF> rawPoints = new ArrayList<>();
                    ArrayList<Integer> rawLevels = new ArrayList<>();
					//开始cosinealgorithm，是和地图对比
					PointF mCosPoint = null;
					LogUtil.verbose("firstCal","start cos");
					// Unconstrained estimate against all scan points of the area. A null result
					// leaves the point list empty, so the listener gets empty arrays.
					mCosPoint = LocationEstimator.estimate(scannedSet, scanPoints);

					
					if (mCosPoint != null) {
                        // avoid position in obstacles
						if (referenceIndex != null && !referenceIndex.contains(mCosPoint)) {
							mCosPoint = referenceIndex.nearestPoint(mCosPoint);
						}
						LogUtil.verbose("algorithm","add cosineAlgo");
                        rawPoints.add(mCosPoint);
                        // The level is 8 times the area's building scale, rounded; for example,
                        // scale 1.5 gives 12. The map is keyed by _id but looked up by group name,
                        // so each group directory's areaInfo.txt must carry an _id equal to the
                        // directory name. Otherwise unboxing the missing value throws.
                        rawLevels.add(Math.round(8 * (buildingScales.get(currentArea))));

                        LogUtil.verbose("knn","add knn");
					}

					LogUtil.verbose("firstCal","get cospoint");
                    LogUtil.verbose("algorithm","finish cosinelalgo");
                    LogUtil.verbose("algorithm", "server finish");
					resultLevels.clear();
					while (resultLevels.size() < rawPoints.size())
						resultLevels.add(3);
					resultPoints = new PointF[rawPoints.size()];
					resultPointList.clear();
					for (int i = 0; i < resultPoints.length; ++i){
						resultPoints[i] =  new PointF(rawPoints.get(i).x, rawPoints.get(i).y);
						resultPointList.add(new PointF(rawPoints.get(i).x, rawPoints.get(i).y));
					}
					// Sets the offset that the orientation listener adds to each compass reading.
					// As with the scale lookup, a missing entry throws NullPointerException on
					// unboxing.
					headingOffset = northOrientations.get(currentArea);
					if (resultListener != null)
						resultListener.onLocated(currentArea, resultPoints,
								rawLevels.toArray(new Integer[0]), tag);
				} catch (IOException e) {
					e.printStackTrace();
					// read the area files again on the next scan
					currentArea = null;
				}
			} else { 	// stable user and already located
				//Use whitelist to filter wifi entrises
				if (whitelist != null) {
					for (int i = 0; i < scannedSet.size();) {
						if (!whitelist.containsKey(scannedSet.get(i).bssid))
							scannedSet.remove(i);
						else
							++i;
					}
				}
				ArrayList<PointF> positions = new ArrayList<>();
                ArrayList<Integer> levels = new ArrayList<>();
                PointF mCosPoint = null;
                //使用cosain算法
				mCosPoint = LocationEstimator.estimateConstrained(scannedSet, scanPoints,resultPointList.get(0), referenceIndex);
				if (mCosPoint != null) {
					positions.add(mCosPoint);
                    levels.add(Math.round(8 * (buildingScales.get(currentArea))));
				}
				// When no point comes back, the list is cleared, so the next scan takes the full
				// branch.
				resultPoints =  new PointF[positions.size()];
				resultPointList.clear();
				for (int i = 0; i < resultPoints.length; ++i){
					resultPoints[i] =  new PointF(positions.get(i).x, positions.get(i).y);
					resultPointList.add(new PointF(positions.get(i).x, positions.get(i).y));
				}
				headingOffset = northOrientations.get(currentArea);
				if (resultListener != null)
					resultListener.onLocated(currentArea, resultPoints, levels.toArray(new Integer[0]), tag);
			}

			LogUtil.verbose("run","run end");
		}
	}
	private CalculationTask calculationTask=new CalculationTask();
	private PointF lastPoint = new PointF();
	private PointF tempPoint = new PointF();

	/**
	 * Loads the group data once, starts the calculation thread and registers three sensor
	 * listeners that stay registered. The sensor callbacks write shared static HeadingState
	 * fields.
	 */
	@SuppressLint("ShowToast")
	public PositionCalculator(final String rootDirectory, final String aid,
							  final Context context, final LocationUtil locationUtil) {
		this.areaId = aid;

		rootPath = rootDirectory + "/"+ aid;
		LogUtil.verbose("rootDirectory",rootPath);

		// A dedicated looper thread keeps file reads and scoring off the caller's thread.
		HandlerThread thread = new HandlerThread("FingerPrintCalculation");
		thread.start();
		handler = new Handler(thread.getLooper());


		// An IOException here leaves fingerprintGroups empty, so every scan reports no group.
		try {
			fingerprintGroups = DataFileReader.loadFingerprintGroups(rootPath);
			northOrientations = DataFileReader.loadNorthOrientations(rootPath);
			buildingScales = DataFileReader.loadBuildingScales(rootPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.registerListener(new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// Adds the area's north offset to the compass azimuth. In landscape mode (2), a
				// further 90 degrees is subtracted.
				heading = event.values[0] + headingOffset; 	// compensation
				if (orientationMode == 2)					//landscape
					heading = heading - 90;
				HeadingState.heading=heading;

				if (HeadingState.smoothed == 361){
					HeadingState.smoothed = heading;
				}

			}
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		}, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);

		//通过加速度传感器检测是否移动
		sensorManager.registerListener(new MotionListener(){
			@Override
			public void onMoved() {
				// Movement is reported to LocationUtil rather than directly to markMoved.
				locationUtil.moved();
			}
		}, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		// integrate the gyroscope rotation into the smoothed heading
		sensorManager.registerListener(new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
			public void onSensorChanged(SensorEvent event) {
				// radian / seconds

				if(HeadingState.gyroReady){
					// Subtracts the z rotation rate, converted to degrees per second, times the
					// elapsed seconds. For example, 0.5 rad/s over 100 ms removes about 2.86
					// degrees.
					HeadingState.smoothed -= (event.values[2] / Math.PI* 180)
							*(System.currentTimeMillis()-HeadingState.lastTime)/
							1000;
					
					// A single wrap step brings the value back within 0 to 360 when one event
					// moves it by less than a full turn.
					if (HeadingState.smoothed < 0)    // smoothedHeading from 0-360
						HeadingState.smoothed += 360;
					else if (HeadingState.smoothed > 360)
						HeadingState.smoothed -= 360;
					
					HeadingState.lastTime = System.currentTimeMillis();
				}else{
					HeadingState.lastTime = System.currentTimeMillis();
					HeadingState.gyroReady=true;
				}
			}
		}, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * Clearing stable makes the next run take the full calculation instead of the constrained one.
	 */
	public final void markMoved() {
		stable = false;
	}

	/**
	 * Dropping queued callbacks first means that while one run is busy, only the newest scan
	 * waits. Because the task object is shared, setInput also replaces the inputs of any run that
	 * has not started.
	 */
	protected final void startCalculation(ScanFingerprint scan, ArrayList<ScanFingerprint> bins, String tag) {
		handler.removeCallbacksAndMessages(null);
		calculationTask.setInput(scan, bins, tag);
		handler.post(calculationTask);
	}

	protected final void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Called on the handler thread. points and levels have equal length, and groupName, points and
     * levels are all null when no group matched.
     */
    protected interface ResultListener {
		void onLocated(String groupName, PointF[] points, Integer[] levels, String tag);
	}
	
	public static interface HeadingListener {
		
	}

	/**
	 * Mode 2 makes the orientation listener subtract 90 degrees from each heading.
	 */
	protected final void setOrientationMode(int mode) {
		this.orientationMode = mode;
	}
}
