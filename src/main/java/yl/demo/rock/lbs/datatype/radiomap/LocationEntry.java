/*
 * A mutable pair of a location and its signal series; both start null, and the location can stay
 * null when a line has no coordinates.
 */
package yl.demo.rock.lbs.datatype.radiomap;

import yl.demo.rock.lbs.datatype.PointF;

/**
 * One line of bin.txt: a location and the signal series recorded there.
 */
public final class LocationEntry {
	public PointF location = null;
	public SignalSeriesList signalSeries = null;
}
