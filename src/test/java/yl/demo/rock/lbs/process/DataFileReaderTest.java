/*
 * Writes one area folder of small data files into a temporary site directory, then checks each
 * DataFileReader loader against it, along with the whitelist filter and the handling of empty and
 * missing files. The folder name 7 becomes the group name. The same areaInfo.txt feeds both the
 * north orientation and the building scale maps.
 */
package yl.demo.rock.lbs.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yl.demo.rock.lbs.datatype.FingerprintIndex;
import yl.demo.rock.lbs.datatype.IdWhitelist;
import yl.demo.rock.lbs.datatype.fingerprint.Fingerprint;
import yl.demo.rock.lbs.datatype.radiomap.FingerprintGroup;
import yl.demo.rock.lbs.datatype.radiomap.LocationEntry;

@RunWith(RobolectricTestRunner.class)
public class DataFileReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void loadsEveryFileOfAnArea() throws IOException {
        File site = tmp.getRoot();
        File group = tmp.newFolder("7");
        write(group, "areaInfo.txt", "_id=7\narea_name=Hall\nbuilding_scale_value=1.5\nnorth_orientation=30\n");
        // Each bin.txt line has optional x y coordinates, then semicolon-ended series of a mac
        // followed by rssi,count pairs, so 'bb,-50,3,-60,1' holds two samples.
        String bin = write(group, "bin.txt", "bb,-50,3,-60,1;aa,-70,2;\n4 6 bb,-55,2;\n");
        // Only the two record lines become fingerprints; the 'bb:0 aa:1' line maps index 0 to bb
        // and index 1 to aa, and the records use both separators.
        String pAll = write(group, "p_all.txt", "header\nbb:0 aa:1\n1,2 0,-50,1.5 1,-70,2\n\n3:4 1:-65:1\n");
        // Each region line is id|label|links, and one link may carry several x:y points:
        // '2:0:0:10:0' adds two points, giving region 1 three points in all.
        String region = write(group, "region.txt", "1|room|2:0:0:10:0 2:10:10\n2|hall|1:20:0\n");
        // The padded ' bb ' still matches bb below, so whitelist lines are trimmed.
        String whitelist = write(group, "whitelist.txt", " bb \n\ncc\n");

        ArrayList<FingerprintGroup> groups = DataFileReader.loadFingerprintGroups(site.getPath());
        assertEquals(1, groups.size());
        FingerprintGroup g = groups.get(0);
        assertEquals("7", g.name);
        // bb comes first, as it does in the file and in descending MAC order.
        assertEquals("bb", g.signalSeriesList.get(0).mac);
        assertEquals(2, g.signalSeriesList.get(0).size());
        assertEquals(-60, g.signalSeriesList.get(0).get(1).rssi);
        assertEquals(1, g.signalSeriesList.get(0).get(1).count);
        assertEquals("aa", g.signalSeriesList.get(1).mac);
        assertEquals(2, g.signalSeriesList.get(1).get(0).count);

        ArrayList<LocationEntry> entries = DataFileReader.loadSignalSeries(bin);
        assertEquals(2, entries.size());
        // The first bin line has no coordinates, so its location stays null.
        assertNull(entries.get(0).location);
        assertEquals(2, entries.get(0).signalSeries.size());
        assertEquals(4f, entries.get(1).location.x, 0);
        assertEquals(6f, entries.get(1).location.y, 0);
        assertEquals(-55, entries.get(1).signalSeries.get(0).get(0).rssi);

        ArrayList<Fingerprint> prints = DataFileReader.loadScanRecords(pAll);
        assertEquals(2, prints.size());
        assertEquals(-50, prints.get(0).entries.get("bb").level, 0);
        assertEquals(2, prints.get(0).entries.get("aa").deviation, 0);
        assertEquals(3f, prints.get(1).point.x, 0);
        assertEquals(-65, prints.get(1).entries.get("aa").level, 0);

        FingerprintIndex index = DataFileReader.loadFingerprintIndex(region);
        assertEquals(2, index.size());
        assertEquals("room", index.get(1).label.text);
        assertEquals(3, index.get(1).neighbors.size());
        // Region 2 is referenced before its own line, yet the link points at the same object that
        // index holds under id 2.
        assertSame(index.get(2), index.get(1).neighbors.get(1).node);
        assertEquals(10f, index.get(1).neighbors.get(2).y, 0);
        assertSame(index.get(1), index.get(2).neighbors.get(0).node);

        IdWhitelist list = DataFileReader.loadWhitelist(whitelist);
        assertTrue(list.containsKey("bb") && list.containsKey("cc") && !list.containsKey("aa"));
        list.apply(prints);
        // aa is not on the whitelist, so only bb survives in the first fingerprint.
        assertEquals(Collections.singleton("bb"), prints.get(0).entries.keySet());
        // A missing whitelist file gives null rather than an exception, unlike loadScanRecords
        // below.
        assertNull(DataFileReader.loadWhitelist(group.getPath() + "/none.txt"));

        assertEquals(30f, DataFileReader.loadNorthOrientations(site.getPath()).get("7"), 0);
        assertEquals(1.5f, DataFileReader.loadBuildingScales(site.getPath()).get("7"), 0);
    }

    @Test
    public void emptyRegionFileGivesNoIndexAndMissingFileThrows() throws IOException {
        // An empty region file yields null, not an empty index.
        assertNull(DataFileReader.loadFingerprintIndex(write(tmp.getRoot(), "region.txt", "")));
        try {
            DataFileReader.loadScanRecords(tmp.getRoot() + "/missing.txt");
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
        }
    }
}
