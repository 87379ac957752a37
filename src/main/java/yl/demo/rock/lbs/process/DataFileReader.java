/*
 * Parses the text files of an area's data directory into the in-memory structures used for
 * positioning. Most readers pull the whole file through DecryptUtil.readFile and split it by line
 * or separator. The two areaInfo.txt readers use a plain BufferedReader instead. Fingerprint-group
 * files and location files share one signal format: semicolon-separated series, each a MAC
 * followed by alternating value and count fields. Nothing is cached, so each call reads its files
 * again.
 */
package yl.demo.rock.lbs.process;

import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import yl.demo.pathHelper.model.AreaInfo;
import yl.demo.pathHelper.utils.DecryptUtil;
import yl.demo.pathHelper.utils.LogUtil;
import yl.demo.rock.lbs.datatype.FingerprintIndex;
import yl.demo.rock.lbs.datatype.FingerprintNode;
import yl.demo.rock.lbs.datatype.IdWhitelist;
import yl.demo.rock.lbs.datatype.NeighborLink;
import yl.demo.rock.lbs.datatype.NodeLabel;
import yl.demo.rock.lbs.datatype.PointF;
import yl.demo.rock.lbs.datatype.radiomap.FingerprintGroup;
import yl.demo.rock.lbs.datatype.radiomap.LocationEntry;
import yl.demo.rock.lbs.datatype.radiomap.SignalSample;
import yl.demo.rock.lbs.datatype.radiomap.SignalSeries;
import yl.demo.rock.lbs.datatype.radiomap.SignalSeriesList;
import yl.demo.rock.lbs.datatype.fingerprint.Fingerprint;

/**
 * This class provide static methods to read different rule data
 * from files, and return a specific data structure
 */
public final class DataFileReader {


    /**
     * Reads lines of the form id|label|neighbors into a node index and returns null when the file
     * text is empty. A blank line makes Integer.parseInt fail on an empty first field.
     */
    public static FingerprintIndex loadFingerprintIndex(String fileName) throws IOException {
        String readText;
        FingerprintIndex map = new FingerprintIndex();
        ArrayList<String> neighbors = new ArrayList<String>();

        readText = DecryptUtil.readFile(fileName);
        if (readText.length() == 0){
            return null;
        }
        //This includes linux and android
        String[] lines = readText.split("\\r?\\n");
        // This first pass registers every node before any link is built, so a neighbor list may
        // name a node that appears later in the file.
        for (String line : lines) {
            String[] fields = line.split("\\|");
            int id = Integer.parseInt(fields[0]);
            FingerprintNode node = new FingerprintNode(id);
            NodeLabel label = new NodeLabel(fields[1]);
            node.label = label;
            map.append(id, node);
            // Raw lines are kept so the second pass can parse the neighbor fields once all ids
            // exist.
            neighbors.add(line);

        }

        for (String neighbor : neighbors) {
            // Turning colons into commas lets "id:x,y" and "id,x,y" parse alike. For example,
            // "3|A|5:1.5,2.0 7:0,4" gives node 3 a link to node 5 at (1.5, 2.0) and a link to node
            // 7 at (0, 4).
            String line = neighbor.replaceAll(":", ",");
            String[] fields = line.split("\\|");
            int id1, id2;
            float x, y;
            id1 = Integer.parseInt(fields[0]);
            // A line with no neighbor field adds no links.
            if (fields.length < 3)
                continue;
            String[] neighborsText = fields[2].split(" ");
            for (String neighborText : neighborsText) {
                String[] parts = neighborText.split(",");
                id2 = Integer.parseInt(parts[0]);
                // After the neighbor id, the values are read as x,y pairs, one link per pair. An
                // odd number of values reads past the end of the array.
                for (int k = 1; k < parts.length; k += 2) {
                    x = Float.parseFloat(parts[k]);
                    y = Float.parseFloat(parts[k + 1]);
                    map.get(id1).neighbors.add(new NeighborLink(map.get(id2), x, y));
                }
            }
        }

        System.gc();
        return map;
    }

    /**
     * Load fingerprint database
     * @param rootPath, directory path of root
     * @return A list, each item is a fingerprint group
     * @throws IOException
     */
    public static ArrayList<FingerprintGroup> loadFingerprintGroups(String rootPath) throws IOException {
        // Each subdirectory of rootPath becomes one group, named after the directory.
        ArrayList<FingerprintGroup> groups = new ArrayList<>();
        File root = new File(rootPath);
        //每个子目录是一个指纹组
        File[] sub = root.listFiles();
        String readText = null;
        // listFiles returns null when rootPath is not an existing directory, so the loop needs
        // one. Plain files beside the group folders are skipped.
        for (File aSub : sub) {
            if (aSub.isDirectory()) {
                FingerprintGroup group = new FingerprintGroup();
                group.name = aSub.getName();
                group.signalSeriesList = new SignalSeriesList();
                readText = DecryptUtil.readFile(aSub.getAbsolutePath()+ "/bin.txt");	//指纹组下有个bin.txt，应为指纹文件
                // For example, the text "mac1,-60,3,-65,1;mac2,-70,2" yields two series; the first
                // holds sample -60 with count 3 and sample -65 with count 1.
                String[] seriesTexts = readText.split(";");
                for (String line : seriesTexts) {
                    if (line.length() <= 0)
                        continue;
                    String[] fields = line.split(",");
                    SignalSeries signalSeries = new SignalSeries(fields[0]);
                    for (int j = 1; j < fields.length; ++j) {
                        //Signalfeature 是 rssi值
                        SignalSample signalFeature = new SignalSample(Integer.parseInt(fields[j]));
                        // The pre-increment consumes the count field, so j steps two fields per
                        // sample. A value with no count after it throws.
                        signalFeature.count = Integer.parseInt(fields[++j]);
                        signalSeries.add(signalFeature);
                    }
                    group.signalSeriesList.add(signalSeries);
                }
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * The first line of the file is not read. The second line maps BSSIDs to integer indexes, and
     * every later non-empty line becomes one Fingerprint decoded with that map. The file needs at
     * least two lines.
     */
    public static ArrayList<Fingerprint> loadScanRecords(String fileName) throws IOException {
        ArrayList<Fingerprint> scans = new ArrayList<>();
        String readText;
        readText = DecryptUtil.readFile(fileName);
        String[] lines = readText.split("\\r?\\n");
        // Build mapping from index to string
        SparseArray<String> indexToBssid = new SparseArray<>();
        {	//bracket for quick collapsing
            Scanner sc = new Scanner(lines[1]);
            // Spaces and colons both split tokens, so the line must alternate a BSSID token and an
            // integer. For example, "A:0 B:1" maps index 0 to A and index 1 to B. A non-integer
            // where an index belongs throws InputMismatchException.
            sc.useDelimiter("[ :]");
            while (sc.hasNext()) {
                String bssid = sc.next();
                int index = sc.nextInt();
                indexToBssid.append(index, bssid);
            }
            sc.close();
        }
        //p_all.txt从第3行起每个非空行是一个指纹
        for (int i = 2; i < lines.length; ++i) {
            String line = lines[i];
            if (line.length() <= 0)
                continue;
            scans.add(new Fingerprint(line, indexToBssid));
        }

        System.gc();
        return scans;
    }

    /**
     * Handle ID whitelist files
     */
    public static IdWhitelist loadWhitelist(String fileName) throws IOException {
        // Returns null both when the file is absent and when its text is empty, so callers see
        // both cases as no whitelist.
        String readText;
        if(!(new File(fileName)).exists())
            return null;
        IdWhitelist whitelist = new IdWhitelist();

        readText = DecryptUtil.readFile(fileName);
        if (readText.length() == 0){
            return null;
        }
        String[] lines = readText.split("\\r?\\n");
        for (String line : lines) {
            if (line.length() <= 0)
                continue;
            whitelist.add(line.trim());
        }

        System.gc();
        return whitelist;
    }

    //用bin文件来初始化地图，每个Location的标定，都是多次扫描结果的明细
    public static ArrayList<LocationEntry> loadSignalSeries(String fileName) throws IOException {
        // Reads lines of the form "x y series;series" into location entries. For example, "12 34
        // mac1,-60,2" gives location (12, 34) and one series with sample -60 counted twice.
        ArrayList<LocationEntry> allSignalSeries = new ArrayList<>();
        String readText = DecryptUtil.readFile(fileName);
        LogUtil.verbose("decrypt",readText);
        String[] lines = readText.split("\\r?\\n");
        for (String line : lines) {
            if (line.length() <= 0)
                continue;
            String[] fields = line.split(" ");
            LocationEntry entry = new LocationEntry();
            // A line with a single field keeps the default location and carries only signal data,
            // because the last field is always taken as the signal text.
            if (fields.length > 1)
                entry.location =
                        new PointF(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
            entry.signalSeries = new SignalSeriesList();
            //行中最后一段是信号数据
            String bins = fields[fields.length - 1];
            String[] seriesTexts = bins.split(";");
            for (String binList: seriesTexts) {
                if (binList.length() <= 0)
                    continue;
                String[] seriesFields = binList.split(",");
                SignalSeries template = new SignalSeries(seriesFields[0]);
                for (int j = 1; j < seriesFields.length; ++j) {
                    SignalSample f = new SignalSample(Integer.parseInt(seriesFields[j]));
                    f.count = Integer.parseInt(seriesFields[++j]);
                    template.add(f);
                }
                entry.signalSeries.add(template);
            }
            allSignalSeries.add(entry);
        }

        System.gc();
        return allSignalSeries;
    }

    /**
     * Heading offset for each area
     */
    public static HashMap<String, Float> loadNorthOrientations(String rootPath) {
        // Maps each area's _id, as a string, to the north_orientation in that subdirectory's
        // areaInfo.txt. Directory names are not the keys.
        File root = new File(rootPath);
        File[] areas = root.listFiles();
        HashMap<String, Float> records = new HashMap<>();
        for (File path : areas) {
            if (path.isDirectory()){
                AreaInfo areaInfo = readAreaInfo(path.getAbsolutePath() + "/areaInfo.txt");
                records.put(areaInfo.id + "", areaInfo.northOrientation);
            }
        }
        return records;
    }

    /**
     * Walks the same directories as loadNorthOrientations and uses the same _id keys, storing
     * building_scale_value narrowed to float.
     */
    public static HashMap<String, Float> loadBuildingScales(String rootPath) {
        File root = new File(rootPath);
        File[] areas = root.listFiles();
        HashMap<String, Float> records = new HashMap<>();
        for (File path : areas) {
            if (path.isDirectory()){
                AreaInfo areaInfo = readAreaInfo(path.getAbsolutePath() + "/areaInfo.txt");
                records.put(areaInfo.id + "", (float) areaInfo.buildingScale);
            }
        }
        return records;
    }


    /**
     * Parses key=value lines. Unknown keys are ignored, and missing keys keep their defaults: id
     * -1, heading 0, scale 1 and an empty name. A missing file only prints a stack trace, so the
     * result carries all defaults and ends up under key "-1" in the maps above.
     */
    private static AreaInfo readAreaInfo(String infoFile) {
        int id = -1;
        float heading = 0;
        double buildingScale = 1;
        String area_name = "";
        File file = new File(infoFile);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String texts;
            while ((texts = reader.readLine()) != null) {
                String[] parts = texts.split("=");
                if (parts[0].equals("_id")) {
                    id = Integer.parseInt(parts[1]);
                } else if (parts[0].equals("area_name")) {
                    area_name = parts[1];
                } else if (parts[0].equals("building_scale_value")) {
                    buildingScale = Double.parseDouble(parts[1]);
                } else if (parts[0].equals("north_orientation")) {
                    heading = Float.parseFloat(parts[1]);
                }
            }
            reader.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new AreaInfo("", area_name, id, buildingScale, heading);
    }


}
