/*
 * Shows the items of Data in a swipeable ViewPager, with a caption giving the current image's
 * position. The view is built once and kept in mLayout, so later onCreateView calls return it
 * without rebuilding the pager or repeating the swipe-hint toast. Data must be set before the view
 * is created.
 */
package eclipse.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import eclipse.R;
import eclipse.Util;
import eclipse.adapter.ImagePagerAdapter;

import java.io.File;
import java.util.ArrayList;

public class ImageViewFragment extends Fragment {
		ViewPager mPager;
    TextView mInfo;
    ViewGroup mLayout;
    public ArrayList Data;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_imageviewpager, container, false);

        if (mLayout != null) {
            return mLayout;
        } else {
            mPager = (ViewPager)v.findViewById(R.id.pager);
            mInfo = (TextView)v.findViewById(R.id.info);
            ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(getActivity(), getPhotoList());

            mPager.setAdapter(pagerAdapter);
            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    setInfo(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            // The page listener fires only on page changes, so the caption for the first page is
            // set here.
            setInfo(0);
            Util.showToast("可以左右滑動圖片進行切換");
            mLayout = v;
            return v;
        }
    }



    public ArrayList getPhotoList()
    {
        // Copies Data into a new list, so the pager adapter holds its own list rather than Data
        // itself.
        ArrayList out = new ArrayList();
        for (int i = 0; i < Data.size(); i ++)
        {
            out.add(Data.get(i));
        }
        return out;
    }

    public String getFileName(String path)
    {
        // Drops the folder and every ".jpg" from the name, so "/photos/cat.jpg" gives "cat".
        return new File(path).getName().replace(".jpg", "");
    }

    public void setInfo(int page)
    {
        // Ignores a page past the end of Data; the caption counts from 1, so page 0 reads as image
        // 1.
        if (page >= Data.size())
            return;
        String info = String.format("第%d張圖片", page + 1);
        mInfo.setText(info);
    }
}
