// Stand-in for ATableView's ATableViewDataSource: supplies the sections, header titles and cells of an ATableView.
package com.nakardo.atableview.protocol;

import com.nakardo.atableview.foundation.NSIndexPath;
import com.nakardo.atableview.view.ATableView;
import com.nakardo.atableview.view.ATableViewCell;

public abstract class ATableViewDataSource {

	private ATableViewCell reusableCell;

	public abstract ATableViewCell cellForRowAtIndexPath(ATableView tableView, NSIndexPath indexPath);

	public abstract int numberOfRowsInSection(ATableView tableView, int section);

	public int numberOfSectionsInTableView(ATableView tableView) {
		return 1;
	}

	public String titleForHeaderInSection(ATableView tableView, int section) {
		return null;
	}

	/**
	 * The recycled cell the table offers for the next cellForRowAtIndexPath, if its identifier matches.
	 */
	public ATableViewCell dequeueReusableCellWithIdentifier(String identifier) {
		ATableViewCell cell = reusableCell;
		reusableCell = null;
		if (cell != null && identifier != null && identifier.equals(cell.getReuseIdentifier())) {
			return cell;
		}
		return null;
	}

	/**
	 * Called by ATableView before each cellForRowAtIndexPath with the list's recycled cell, or null.
	 */
	public void setReusableCell(ATableViewCell cell) {
		reusableCell = cell;
	}
}
