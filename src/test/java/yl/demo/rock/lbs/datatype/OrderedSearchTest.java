/*
 * Checks both descending-order binary searches, ScanFingerprint by BSSID string and SignalSeries
 * by rssi, including the negative codes returned for misses.
 */
package yl.demo.rock.lbs.datatype;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import yl.demo.rock.lbs.datatype.radiomap.SignalSample;
import yl.demo.rock.lbs.datatype.radiomap.SignalSeries;
import yl.demo.rock.lbs.datatype.scan.ScanFingerprint;

public class OrderedSearchTest {

	@Test
	public void scanKeepsDescendingBssidOrder() {
		ScanFingerprint scan = new ScanFingerprint();
		for (String bssid : new String[] { "b0", "d0", "a0", "c0" })
			scan.insert(bssid);
		assertEquals("d0", scan.get(0).bssid);
		assertEquals("a0", scan.get(3).bssid);
		assertEquals(1, scan.find("c0"));
		// e0 sorts above every entry, so its insertion point is 0 and find returns -1.
		assertEquals(-1, scan.find("e0"));
		// bb falls between c0 and b0, giving insertion point 2 and -3.
		assertEquals(-3, scan.find("bb"));
		assertEquals(-5, scan.find("00"));
	}

	@Test
	public void seriesSearchesStrongestFirst() {
		SignalSeries series = new SignalSeries("aa");
		for (int rssi : new int[] { -40, -50, -60 })
			series.add(new SignalSample(rssi));
		assertEquals(0, series.findIndex(-40));
		assertEquals(2, series.findIndex(-60));
		// -30 is stronger than all three samples, so it would go first: -1.
		assertEquals(-1, series.findIndex(-30));
		assertEquals(-3, series.findIndex(-55));
		// -70 is weaker than all three samples, so it would go at index 3: -4.
		assertEquals(-4, series.findIndex(-70));
	}
}
