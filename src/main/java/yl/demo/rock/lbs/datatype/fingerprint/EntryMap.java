package yl.demo.rock.lbs.datatype.fingerprint;

import java.util.HashMap;

/**
 * Fingerprint entries by address.
 */
public final class EntryMap extends HashMap<String, FingerprintEntry> {
}
