/*
 * Shows the same three-page guide banner as UserGuideActivity, but inside an AlertDialog that
 * fills the screen with a white background by default. The dialog is dismissed when the banner's
 * jump control is pressed. onCreateDialog inflates the layout before it calls setupBanner, which
 * looks up the banner in that layout.
 */
package net.talraren.homeangel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.viewpager.widget.ViewPager;

import com.flyco.banner.anim.select.ZoomInEnter;
import com.flyco.banner.transform.DepthTransformer;

import eclipse.v4.BaseDialogFragment;
import eclipse.v4.SimpleGuideBanner;

import java.util.ArrayList;

public class UserGuideFragment extends BaseDialogFragment {

    /**
     * An empty TITLE only removes the title bar; no title text is ever set on the dialog.
     */
    public String TITLE = "";
    public boolean FULLSCREEN = true;
    ViewGroup layout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        layout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_user_guide, null);
        builder.setView(layout);

        AlertDialog dlg = builder.create();

        // The title feature is removed before the dialog is shown, since a window's features
        // cannot change after its content is set up.
        if (TITLE.isEmpty()) {
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The white background and match-parent size make the dialog window cover the screen.
        if (FULLSCREEN) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // Banner Settings
        transformerClass = DepthTransformer.class;
        decorView = getActivity().getWindow().getDecorView();

        // Must run after layout is inflated, because setupBanner finds the banner inside it.
        setupBanner();

        return dlg;
    }

    private Class<? extends ViewPager.PageTransformer> transformerClass;
    private View decorView;

    private void setupBanner() {
        ArrayList banners = new ArrayList();
        banners.add(R.mipmap.g1);
        banners.add(R.mipmap.g2);
        banners.add(R.mipmap.g3);

        // The banner is looked up in the dialog's own layout, not in the activity's window, which
        // does not contain it.
        SimpleGuideBanner guideBanner = (SimpleGuideBanner) layout.findViewById(R.id.sgb);
        guideBanner.setIndicatorWidth(6).setIndicatorHeight(6).setIndicatorGap(12).setIndicatorCornerRadius(3.5f)
                .setSelectAnimClass(ZoomInEnter.class).setTransformerClass(transformerClass)
                .barPadding(0f, 10f, 0f, 10f).setSource(banners)
                .startScroll();

        guideBanner.setOnJumpClickL(new SimpleGuideBanner.OnJumpClickL() {
            @Override
            public void onJumpClick() {
                // Closing the guide removes only the dialog; the activity behind it stays open.
                dismiss();
            }
        });
    }
}
