/*
 * Extends the platform SimpleAdapter binding with three extras: an optional alternating row
 * background, a "check" view shown or hidden by SHOW_CHECK, and an image loaded from each row's
 * "image" value into a view tagged "image".
 */
package eclipse.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import eclipse.Util;

import java.util.List;
import java.util.Map;

public class CustomSimpleAdapter extends android.widget.SimpleAdapter {
    public boolean SHOW_CHECK = false;
    public boolean ALTERNATE_COLOR = false;
    public int[] COLORS = new int[]{0x30FFFFFF, 0x30808080};
    private List<? extends Map<String,?>> mData;

    public CustomSimpleAdapter(Context context,
                         List<? extends Map<String, String>> data, int resource,
                         String[] from, int[] to) {
        super(context, data, resource, from, to);

        mData = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);
        if (ALTERNATE_COLOR)
        {
            // Cycles through COLORS by row index; with two colors, row 3 gets COLORS[1] because 3
            // % 2 is 1.
            v.setBackgroundColor(COLORS[position % COLORS.length]);
        }
        // check view && listener
        View check = v.findViewWithTag("check");
        if (check != null) {
            // Both branches set the visibility, so a recycled row never keeps the previous row's
            // state.
            if (SHOW_CHECK) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.GONE);
            }
        }

        // image
        View img = v.findViewWithTag("image");
        if (img instanceof ImageView)
        {
        	String key = "image";
        	Object _dataa = mData.get(position).get(key);
        	// The "image" value must be a String or null, or this cast fails.
        	String data = (String)_dataa;
        	Util.setImageView((ImageView)img, data);
        }

        return v;
    }
}
