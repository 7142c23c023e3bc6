/*
 * A dialog lists the rows of a configurable table in a vertical drag-to-reorder list and, on OK,
 * writes each row's list position into its sort column. Callers set TABLE, FIELD_NAME, FIELD_SORT,
 * WHERE_COND and TITLE before the dialog is created. refresh builds a SELECT from these fields and
 * loads the rows, ordered by the sort column, into Items as (id, name) pairs for the adapter.
 * After the updates, CloseHandler, if set, gets an empty message 0. With an empty TABLE, the list
 * is empty and OK writes nothing.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import eclipse.DB;
import eclipse.R;
import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;

public class SortEditorDialog extends BaseDialogFragment {	
    /**
     * Pairs of database id and display name, in the order the list shows them.
     */
    ArrayList<Pair<Long, String>> Items;
	DragListView listView = null;
    ViewGroup layout_3;
    String TITLE = "";
    String TABLE = "";
    String FIELD_NAME = "name";
    String FIELD_SORT = "sort";
    String WHERE_COND = "1=1";
    Handler CloseHandler = null;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {    	
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        layout_3 = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_sort_editor, null);
        listView = (DragListView) layout_3.findViewById(R.id.listView);
        AlertDialog dialog = alertDialogBuilder.setTitle(TITLE)				
                .setView(layout_3)
                .setPositiveButton(Util.DIALOG_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	// With an empty TABLE, there is nothing to save and CloseHandler is not
                    	// notified.
                    	if (!TABLE.isEmpty()) {
                    		for (int i=0; i<Items.size(); i++) {
                    			Pair item = Items.get(i);
                    			String item_id = String.valueOf(item.first);
                				// Positions are stored 1-based, so three items receive sort values
                				// 1, 2 and 3 in list order.
                				DB.exec(String.format("UPDATE %s SET %s=%d WHERE id=%s",TABLE,FIELD_SORT,(i+1),item_id));
                    		}                	
                    		if (CloseHandler != null) {
                    			CloseHandler.sendEmptyMessage(0);
                    		}
                    	}
                    }
                })
                .setNegativeButton(Util.DIALOG_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })        
                .create();  
        // refresh needs listView, so it can only run after the layout above has been inflated.
        refresh();
        return dialog;
    }
    public void refresh() {    	
        // The drag listener's callbacks are all empty; the order is only read when OK is pressed.
        listView.setDragListListener(new DragListView.DragListListener() {
            public void onItemDragStarted(int position) {
            }
            public void onItemDragging(int itemPosition, float x, float y) {
            }
            public void onItemDragEnded(int fromPosition, int toPosition) {
            }
        });
        Items = new ArrayList<Pair<Long, String>>();
        if (!TABLE.isEmpty()) {
            // Each row is a Hashtable of strings keyed by column name. The id is parsed with
            // Long.valueOf, so a non-numeric id throws NumberFormatException.
            ArrayList rows = DB.getAll(String.format("SELECT id,%s FROM %s WHERE %s ORDER BY %s ASC",FIELD_NAME,TABLE,WHERE_COND,FIELD_SORT));
    		for (int i =0; i < rows.size(); i++) {
    			Hashtable row = (Hashtable) rows.get(i);
    			String row_id = (String) row.get("id");
    			String row_value = (String) row.get(FIELD_NAME);
    			Items.add(new Pair<Long, String>(Long.valueOf(row_id), row_value));
    		}
        }        
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Rows are dragged by the view with id image, and dragOnLongPress is false.
        ItemAdapter listAdapter = new ItemAdapter(Items, R.layout.listview_item_sort, R.id.image, false);
        listView.setAdapter(listAdapter, true);
        // Horizontal dragging is turned off, so rows only move up and down.
        listView.setCanDragHorizontally(false);
    }	
    public class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {
        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;
        public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mDragOnLongPress = dragOnLongPress;
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            // Stable ids come from getUniqueItemId, which returns each row's database id, so ids
            // are expected to be unique within the list.
            setHasStableIds(true);
            setItemList(list);
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) { 
            super.onBindViewHolder(holder, position);
            String text = mItemList.get(position).second;
            holder.mText.setText(text);
            // The row view is tagged with its display text.
            holder.itemView.setTag(text);
        }
        public long getUniqueItemId(int position) {
            return mItemList.get(position).first;
        }
        public class ViewHolder extends DragItemAdapter.ViewHolder {
            public TextView mText;
            public ViewHolder(final View itemView) {
                super(itemView, mGrabHandleId, mDragOnLongPress);
                mText = (TextView) itemView.findViewById(R.id.text);
            }
            public void onItemClicked(View view) {
            }
            public boolean onItemLongClicked(View view) {
                // Returning true consumes the long click.
                return true;
            }
        }
    }
}
