/*
 * Displays one image, converted from IMAGE by Util.getBitmap, either inside an AlertDialog or as
 * an embedded view. getShowsDialog picks the path: in dialog mode onCreateDialog builds the view
 * and onCreateView falls back to the base class, and in embedded mode onCreateView builds it. Both
 * paths go through initControl, and in dialog mode the close button is hidden both at creation and
 * again in onStart.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import eclipse.R;
import eclipse.Util;

public class ImageViewFragment extends DialogFragment {

    /**
     * Read once, when initControl builds the layout, so changes made after that are not displayed.
     */
    public Object IMAGE;
    ViewGroup layout;
    ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Util.setOrientationSensor();

        if(getShowsDialog()) {
            return super.onCreateView(inflater,container,savedInstanceState);
        } else {
            // Embedded mode inflates the layout and loads the image through initControl.
            initControl(inflater, container, savedInstanceState);
            return layout;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Util.setOrientationSensor();

        //NOTE:DialogFragmentは    return Dialogを使う
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        initControl(null,null, savedInstanceState);

        builder.setView(layout).
                setNegativeButton(Util.DIALOG_CLOSE, null);

        AlertDialog dialog=builder.create();

        // AlertDialog creates its buttons only while the dialog is being shown, so this is
        // normally null here; onStart repeats the hiding.
        Button button=dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        //ボタンを非表示
        if(button!=null) {
            button.setVisibility(View.GONE);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        // DialogFragment.onStart shows the dialog, so after this call the button exists and can be
        // hidden.
        super.onStart();

        AlertDialog dialog=(AlertDialog)getDialog();

        if(dialog!=null) {
            Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            //ボタンを非表示
            if(button!=null) {
                button.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Always returns true; it falls back to the activity's inflater when none is given.
     */
    private boolean initControl(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //inflaterを取得
        if(inflater==null) {
            inflater = getActivity().getLayoutInflater();
        }

        //レイアウトを取得
        if(container==null) {
            //レイアウト設定
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_imageview_, null);
        } else {
            //レイアウト設定
            layout = (ViewGroup) inflater.inflate(R.layout.fragment_imageview_, container, false);
        }

        Util.log("IMAGE:"+IMAGE);

        imageView = (ImageView) layout.findViewById(R.id.imageView);

        // A null IMAGE leaves the ImageView empty; any other object goes through Util.getBitmap,
        // and the result is set as is.
        if(IMAGE!=null) {
            Bitmap bitmap=Util.getBitmap(IMAGE);

            imageView.setImageBitmap(bitmap);
        }
        return true;
    }
}
