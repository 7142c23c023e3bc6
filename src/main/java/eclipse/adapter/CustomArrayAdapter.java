/*
 * Binds a list of Hashtable rows into inflated item views, filling each view with the value stored
 * under its matching key. Views are found by id when an id array was given, otherwise by tag; the
 * key array and the id or tag array are walked in step, so index i of one pairs with index i of
 * the other. After binding, getView shows or hides a view tagged "check" according to SHOW_CHECK
 * and attaches the listener passed to setOnCheckListener.
 */
package eclipse.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import eclipse.Util;

import java.util.ArrayList;
import java.util.Hashtable;

public class CustomArrayAdapter extends ArrayAdapter<Object>
{
    Context mContext;
    ArrayList mData;
    String[] mKeys = {};
    String[] mTags = {};
    int[] mIds = {};

    int mResId;
    View.OnClickListener handler = null;
    public boolean SHOW_CHECK = false;

    /**
     * Ids take over the lookup in getView whenever this array is non-empty; mTags stays empty
     * here.
     */
    public CustomArrayAdapter(Context context, ArrayList data, int resId, String[] keys, int[] ids)
    {
        super(context, resId);
        mContext = context;
        mResId = resId;
        mData = data;

        mKeys = keys;
        mIds = ids;
    }

    /**
     * mIds stays empty, so getView finds views by tag; tags must have at least as many entries as
     * keys.
     */
    public CustomArrayAdapter(Context context, ArrayList data, int resId, String[] keys, String[] tags)
    {
        super(context, resId);
        mContext = context;
        mResId = resId;
        mData = data;

        mKeys = keys;
        mTags = tags;
    }

    /**
     * Each key is reused as its view tag, so the key "name" fills the view tagged "name".
     */
    public CustomArrayAdapter(Context context, ArrayList data, int resId, String[] keys)
    {
        this(context, data, resId, keys, keys);
    }

    public void setOnCheckListener(View.OnClickListener handler)
    {
        this.handler = handler;
    }

    /**
     * The base class was given no items, so the count and the items come from mData instead.
     */
    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (convertView == null)
        {
            convertView = inflater.inflate(mResId, parent, false);
        }

        // views are located by id when ids were given, otherwise by tag
        for (int i = 0; i < mKeys.length; i ++)
        {
            String key = mKeys[i];

            String tag = "";
            int id = -1;
            if (mIds.length != 0)
                id = mIds[i];
            else
                tag = mTags[i];

            View view = null;
            if (mIds.length != 0)
                view = convertView.findViewById(id);
            else
                view = convertView.findViewWithTag(tag);
            // A key with no matching view in the layout is skipped, so a layout may show only some
            // of the keys.
            if (view == null)
            {
                continue;
            }
            Object data = ((Hashtable) mData.get(position)).get(key);
            Util.setViewData(view, data);
        }


        // check view && listener
        View v = convertView.findViewWithTag("check");

        if (v != null)
        {
            if (SHOW_CHECK)
            {
                v.setVisibility(View.VISIBLE);
                if (handler != null)
                {
                    v.setOnClickListener(handler);
                }
            }
            else
            {
                v.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
