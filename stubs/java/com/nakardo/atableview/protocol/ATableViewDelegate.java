// Stand-in for ATableView's ATableViewDelegate: receives row taps and accessory button taps of an ATableView.
package com.nakardo.atableview.protocol;

import com.nakardo.atableview.foundation.NSIndexPath;
import com.nakardo.atableview.view.ATableView;

public abstract class ATableViewDelegate {

	public void didSelectRowAtIndexPath(ATableView tableView, NSIndexPath indexPath) {
	}

	public void accessoryButtonTappedForRowWithIndexPath(ATableView tableView, NSIndexPath indexPath) {
	}
}
