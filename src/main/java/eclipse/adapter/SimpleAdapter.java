/*
 * Wraps the platform SimpleAdapter so that each row, after the base binding, is bound again
 * through Util.setViewData, and exposes a SimpleFilter that narrows the same row list in place.
 */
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
		// Each row must be a Hashtable, or this cast throws; mTo and mFrom are paired by index, as
		// in the base class.
		Util.setViewData((ViewGroup)v, mTo, mFrom, (Hashtable) mData.get(position));
		return v;
	}

	private SimpleFilter mFilter;

	@Override
	public Filter getFilter()
	{
		// One filter, made on the first call, keeps the full rows so a later keyword can restore them.
		if (mFilter == null) mFilter = new SimpleFilter(this, mData);
		return mFilter;
	}
}
