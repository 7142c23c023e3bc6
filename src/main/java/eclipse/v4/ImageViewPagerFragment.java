/*
 * Pages through the images in IMAGES with a ViewPager and a CirclePageIndicator, shown either as
 * an AlertDialog or embedded. initControl builds the layout at most once per instance. In dialog
 * mode, onCreateDialog builds it before onCreateView runs, and onCreateView then gets false and
 * uses the base class. In embedded mode, onCreateView builds it.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import eclipse.R;
import eclipse.Util;
import eclipse.adapter.ImagePagerAdapter;

import java.util.ArrayList;

public class ImageViewPagerFragment extends DialogFragment {
    /**
     * Must be set before the view is built, because it is handed to ImagePagerAdapter only at that
     * moment.
     */
    public ArrayList IMAGES;
    /**
     * Assigned by initControl; it stays null until the layout exists.
     */
    public ViewPager PAGER;

    ViewGroup layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!initControl(inflater,container,savedInstanceState)) {
            return super.onCreateView(inflater,container,savedInstanceState);
        };
        return layout;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //NOTE:DialogFragmentは    return Dialogを使う
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        initControl(null,null, savedInstanceState);

        builder.setView(layout).
                setNegativeButton(Util.DIALOG_CLOSE, null);

        return builder.create();
    }

    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // An existing layout is never rebuilt; false sends onCreateView to the base
        // implementation.
        if(layout!=null) {
            return false;
        }
        //inflaterを取得
        if(inflater==null) {
            inflater = getActivity().getLayoutInflater();
        } else {
            // A supplied inflater means the call came from onCreateView; in dialog mode the dialog
            // owns the content, so nothing is built here.
            if(getShowsDialog()) {
                return false;
            }
        }

        //レイアウトを取得
        if(container==null) {
            //レイアウト設定
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_imageviewpager2, null);
        } else {
            //レイアウト設定
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_imageviewpager2, container, false);
        }

        // Find the ViewPager
        PAGER = (ViewPager)layout.findViewById(R.id.pager);

        ImagePagerAdapter adapter = new ImagePagerAdapter(getActivity(), IMAGES);
        // Attach the adapter.
        PAGER.setAdapter(adapter);
        CirclePageIndicator mIndicator = (CirclePageIndicator) layout.findViewById(R.id.indicator);
        // Bound after the adapter is set, since the indicator reads the page count and position
        // from the pager's adapter.
        mIndicator.setViewPager(PAGER);

        return true;
    }

    Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

}
