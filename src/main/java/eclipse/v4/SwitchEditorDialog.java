/*
 * A dialog lists the rows of a configurable table, each with a text label and a switch. Toggling a
 * switch only changes that row's in-memory map to "1" or "0". On OK, the FIELD_SWITCH value of
 * every row is written back with an UPDATE by id, and CloseHandler, if set, then gets message 0.
 * FIELD_SWITCH defaults to "name", the same column as FIELD_NAME, so callers set it to the column
 * that holds the flag.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import eclipse.DB;
import eclipse.R;
import eclipse.Util;
import eclipse.adapter.SimpleAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class SwitchEditorDialog extends BaseDialogFragment {	
	ListView listView = null;
	/**
	 * The rows returned by DB.getAll, as Hashtables keyed by column name. Both the switch listener
	 * and the OK handler work on this same list by position.
	 */
	ArrayList Items;
    ViewGroup layout_3;
    String TITLE = "";
    String TABLE = "";
    String FIELD_NAME = "name";
    String FIELD_SWITCH = "name";
    String FIELD_SORT = "id";
    String WHERE_COND = "1=1";
    Handler CloseHandler = null;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        layout_3 = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_switch_editor, null);
        listView = (ListView) layout_3.findViewById(R.id.listView);
        AlertDialog dialog = alertDialogBuilder.setTitle(TITLE)				
                .setView(layout_3)
                .setPositiveButton(Util.DIALOG_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	if (!TABLE.isEmpty()) {
                    		// Writes every row, changed or not.
                    		for (int i=0; i<Items.size(); i++) {
                    			Hashtable item = (Hashtable) Items.get(i);
                    			String item_id = (String) item.get("id");
                    			String item_switch = (String) item.get(FIELD_SWITCH);
                    			// The value is formatted without quotes, so a stored "1" becomes
                    			// SET column=1.
                    			DB.exec(String.format("UPDATE %s SET %s=%s WHERE id=%s",TABLE,FIELD_SWITCH,item_switch,item_id));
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
        refresh();
        return dialog;
    }	
    public void refresh() {    	
    	// With an empty TABLE, no adapter is set and Items stays null. The OK handler checks TABLE
    	// before it reads Items.
    	if (!TABLE.isEmpty()) {
            Items = DB.getAll(String.format("SELECT * FROM %s WHERE %s ORDER BY %s ASC",TABLE,WHERE_COND,FIELD_SORT));
            // The name column binds to the text view and the switch column binds to the switch.
            String[] from = { FIELD_NAME, FIELD_SWITCH };
            int[] to = { R.id.text, R.id.sw }; 
            MySimpleAdapter adapter = new MySimpleAdapter(getActivity(), Items, R.layout.listview_item_switch, from, to);
            listView.setAdapter(adapter);
		}
        // Row taps do nothing; changes only happen through the switches.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
					
				}
        });
    }
    public class MySimpleAdapter extends eclipse.adapter.SimpleAdapter {
    	public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
   			super(context, data, resource, from, to);
        }
		@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		// Views are recycled. The old row's listener is dropped before super.getView binds the
    		// switch, so binding does not write to the previous row; the new listener is set after.
    		if (convertView != null) ((Switch) convertView.findViewById(R.id.sw)).setOnCheckedChangeListener(null);
    		final View view = super.getView(position, convertView, parent);
    		Switch sw = (Switch) view.findViewById(R.id.sw);
    		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The captured position picks the row, so the toggle is stored in the Items
					// entry this view was bound to.
					Hashtable item = (Hashtable) Items.get(position);
    				if (isChecked) {
    					item.put(FIELD_SWITCH, "1");
    				} else {
    					item.put(FIELD_SWITCH, "0");
    				}
    			}
            });
            return view;
        }
    }
}
