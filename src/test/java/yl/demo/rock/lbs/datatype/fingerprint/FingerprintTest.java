/*
 * Checks that a Fingerprint line parses the same with commas or with colons: a point, then
 * index-level-deviation triples whose index is turned into an address through the SparseArray.
 */
package yl.demo.rock.lbs.datatype.fingerprint;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    @Test
    public void parsesCommaAndColonForms() {
        SparseArray<String> addresses = new SparseArray<>();
        addresses.append(3, "aa");
        addresses.append(4, "bb");
        // Both lines put two spaces between entries and still give exactly two entries.
        for (String line : new String[] { "1.5,2 3,-60,2.1  4,-70,1", "1.5:2 3:-60:2.1  4:-70:1" }) {
            Fingerprint f = new Fingerprint(line, addresses);
            assertEquals(1.5f, f.point.x, 0);
            assertEquals(2f, f.point.y, 0);
            assertEquals(2, f.entries.size());
            assertEquals("aa", f.entries.get("aa").address);
            assertEquals(-60, f.entries.get("aa").level, 0);
            assertEquals(2.1, f.entries.get("aa").deviation, 0);
            assertEquals(-70, f.entries.get("bb").level, 0);
        }
    }
}
