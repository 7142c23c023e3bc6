/*
 * Feeds a ViewPager one full-size ImageView per list element, loading each image through Glide.
 * instantiateItem creates and attaches a page and returns the view itself as the page key.
 * destroyItem detaches that view, and isViewFromObject therefore compares by identity.
 */
package eclipse.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * One page per item of mData, each an ImageView loaded by Glide from the item (a resource id, a
 * file path or a URL).
 */
public class ImagePagerAdapter extends PagerAdapter
{
    Context mContext;
    /**
     * Raw list; each element goes to Glide's load as an Object, and getCount reads its size live.
     */
    ArrayList mData;

    public ImagePagerAdapter(Context context, ArrayList data)
    {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Glide loads asynchronously into the view, tied to mContext's lifecycle.
        Glide.with(mContext).load(mData.get(position)).into(imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        // object is the ImageView that instantiateItem returned for this page.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return view == object;
    }
}
