package yl.demo.rock.lbs.datatype.radiomap;

import java.util.ArrayList;

/**
 * The signal series of one location or fingerprint group, in descending MAC order.
 */
public final class SignalSeriesList extends ArrayList<SignalSeries> {
}
