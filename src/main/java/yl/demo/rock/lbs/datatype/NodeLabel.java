/*
 * A mutable holder for one region's label text.
 */
package yl.demo.rock.lbs.datatype;

/**
 * The label text of a region.
 */
public final class NodeLabel {
	public String text;

	public NodeLabel(String text) {
		this.text = text;
	}
}
