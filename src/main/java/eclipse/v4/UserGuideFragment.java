/*
 * Shows a full-screen dialog holding a guide banner that pages through the images in LIST, with
 * indicator dots and a skip button. onCreateDialog inflates the layout, builds the window, then
 * calls setupBanner, which configures and starts the banner. The skip button dismisses the dialog,
 * and onDismiss then notifies OnDismissHandler.
 */
package eclipse.v4;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;

import com.flyco.banner.anim.select.ZoomInEnter;
import com.flyco.banner.transform.DepthTransformer;

import eclipse.R;

import java.util.ArrayList;

public class UserGuideFragment extends BaseDialogFragment {
    public String               TITLE = "";
    public boolean              FULLSCREEN = true;
    ViewGroup                   layout;
    /**
     * Passed unchanged to the banner as its page source, so it must be filled before the dialog is
     * created.
     */
    public ArrayList<Integer>   LIST = new ArrayList();   // 圖片清單
    /**
     * Replaces the banner's own skip text only when non-empty.
     */
    public String               JUMP_TEXT = "";
    public Handler              OnDismissHandler = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_user_guide, null);
        builder.setView(layout);

        // Create the AlertDialog object and return it
        Dialog dialog = builder.create();
        // With an empty TITLE, the window is created without a title area.
        if (TITLE.isEmpty()) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (FULLSCREEN) {   // 全螢幕 Dialog
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // transformerClass must be set before setupBanner runs, since the banner takes it as its
        // page transition.
        transformerClass = DepthTransformer.class;
        decorView = getActivity().getWindow().getDecorView();

        setupBanner();

        return dialog;
    }

    private Class<? extends ViewPager.PageTransformer> transformerClass;
    private View decorView;
    private void setupBanner() {
        SimpleGuideBanner banner = layout.findViewById(R.id.sgb);
        if (!JUMP_TEXT.isEmpty())
            banner.JUMP_TEXT = JUMP_TEXT;

        // Indicator dots are 6 by 6 with a gap of 12 and corner radius 3.5; scrolling starts once
        // the source is set.
        banner.setIndicatorWidth(6).setIndicatorHeight(6).setIndicatorGap(12).setIndicatorCornerRadius(3.5f)
                .setSelectAnimClass(ZoomInEnter.class)
                .setTransformerClass(transformerClass)
                .barPadding(0, 10, 0, 10).setSource(LIST).startScroll();  //指示點

        banner.setOnJumpClickL(new SimpleGuideBanner.OnJumpClickL() {
            @Override
            public void onJumpClick() {
                // dismiss() leads to onDismiss, which sends the message to OnDismissHandler.
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Fires on every dismissal, whether by the skip button or by back/outside touch.
        super.onDismiss(dialog);
        // The message has what 0 and carries no data.
        if (OnDismissHandler != null) OnDismissHandler.sendEmptyMessage(0);
    }
}
