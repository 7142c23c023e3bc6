package eclipse.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import eclipse.Util;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Binds rows through Util.setViewData after the platform binding and supplies a SimpleFilter that
 * edits mData in place.
 */
public class SimpleAdapter extends android.widget.SimpleAdapter implements Filterable
{
	protected List<? extends Map<String,?>> mData;
	protected String[] mFrom;
	protected int[] mTo;

	public SimpleAdapter(Context context, List<? extends Map<String,?>> data,
						 int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mData = data;
		mFrom = from;
		mTo = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		// Each element of mData must be a Hashtable for this cast.
		Util.setViewData((ViewGroup)v, mTo, mFrom, (Hashtable) mData.get(position));
		return v;
	}

	@Override
	public Filter getFilter()
	{
		// A new filter is built per call and snapshots mData at that moment, so a filter taken
		// while filtered starts from the filtered rows.
		return new SimpleFilter(this, mData);
	}
}
