// Stand-in for ATableView's NSIndexPath: the section and row of a table cell.
package com.nakardo.atableview.foundation;

public class NSIndexPath {

	private final int section;
	private final int row;

	private NSIndexPath(int row, int section) {
		this.row = row;
		this.section = section;
	}

	public static NSIndexPath indexPathForRowInSection(int row, int section) {
		return new NSIndexPath(row, section);
	}

	public int getSection() {
		return section;
	}

	public int getRow() {
		return row;
	}

	@Override
	public String toString() {
		return "[" + section + ", " + row + "]";
	}
}
