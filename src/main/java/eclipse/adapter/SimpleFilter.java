package eclipse.adapter;

import android.widget.Filter;

import eclipse.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Filters by rewriting the shared list the adapter reads, then asking the adapter to redraw.
 */
public class SimpleFilter extends Filter
{
    /**
     * Snapshot taken once at construction; later changes to the live list are not seen here.
     */
    protected ArrayList mDataAll=new ArrayList();
    protected android.widget.SimpleAdapter mAdapter;
    protected List<? extends Map<String,?>> mData;

    SimpleFilter(android.widget.SimpleAdapter adapter, List<? extends Map<String,?>> data)
    {
        mAdapter = adapter;
        mData = data;
        // keep a copy of the full list so the filter can be reset
        mDataAll.addAll(data);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint)
    {
        // A null or empty constraint restores every row.
        String keyword = constraint == null ? null : constraint.toString();
        FilterResults fResults = new FilterResults();
        if (keyword != null && keyword.length() > 0)
        {
            ArrayList filtered = Util.filterArray(mDataAll, "contains[c]", keyword);
            fResults.values = filtered;
        }
        else
        {
            // no filter or show all
            fResults.values = mDataAll;
        }
        fResults.count = ((ArrayList) fResults.values).size(); // length of the array
        return fResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results)
    {
        // mData is the adapter's own list, so it must be mutable; it is rewritten here, on the UI
        // thread where the adapter reads it, not on the filtering thread.
        mData.clear();
        mData.addAll((ArrayList) results.values);
        mAdapter.notifyDataSetChanged();
    }
}
