/*
 * Shows the fragment_blank layout, either embedded through a container or inside an AlertDialog
 * with a close button. initControl inflates the layout into the layout field at most once;
 * onCreateView returns it only on the embedded path, and onCreateDialog builds it with the
 * activity's inflater. The options, attach and hidden-state overrides add nothing beyond their
 * super calls.
 */
package net.talraren.homeangel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import eclipse.Util;
import eclipse.v4.BaseFragment;

public class BlankFragment extends BaseFragment {
  public String TITLE = null;
  public View layout;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A false result covers both an already inflated layout and dialog mode, and in either case
    // the view comes from super.
    if (!initControl(inflater, container, savedInstanceState))
      return super.onCreateView(inflater, container, savedInstanceState);
    else
      return layout;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The result is ignored: either it inflates layout now or an earlier inflated layout is reused
    // as the dialog's view.
    initControl(null, null, savedInstanceState);
    builder.setView(layout)
        .setNegativeButton(Util.DIALOG_CLOSE, null);

    return builder.create();
  }

  /**
   * Returns true only when it has just inflated layout; a null inflater marks the dialog path and
   * is replaced by the activity's inflater.
   */
  private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (layout != null) return false;
    if (inflater == null)
      inflater = getActivity().getLayoutInflater();
    else if (getShowsDialog() == true)
      return false;
    // Without a container, the view is inflated with no parent; with one, attachToRoot is false
    // and the framework adds the returned view itself.
    if (container == null)
      layout = (ViewGroup) inflater.inflate(R.layout.fragment_blank, null);
    else
      layout = (ViewGroup) inflater.inflate(R.layout.fragment_blank, container, false);
    return true;
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handle item selection
    item.getItemId();
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
    }
  };

}
