/*
 * Full-screen activity that shows a three-page user guide in a banner that scrolls on its own and
 * closes the activity when the banner's jump control is pressed.
 */
package net.talraren.homeangel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.flyco.banner.anim.select.ZoomInEnter;
import com.flyco.banner.transform.DepthTransformer;

import eclipse.v4.SimpleGuideBanner;

import java.util.ArrayList;

public class UserGuideActivity extends Activity {

    private Context context = UserGuideActivity.this;

    private Class<? extends ViewPager.PageTransformer> transformerClass;
    private View decorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);

        // Depth transition between guide pages; setupBanner passes it to the banner.
        transformerClass = DepthTransformer.class;

        // The decor view holds the content set just above, so setupBanner can find the banner
        // through it.
        decorView = getWindow().getDecorView();

        setupBanner();
    }

    private void setupBanner() {
        ArrayList banners = new ArrayList();
        banners.add(R.mipmap.g1);
        banners.add(R.mipmap.g2);
        banners.add(R.mipmap.g3);

        SimpleGuideBanner guideBanner = ViewFindUtils.find(decorView, R.id.sgb);
        // Indicators are 6 by 6 with a gap of 12 and radius 3.5; ZoomInEnter animates the selected
        // one, and startScroll begins paging through the three images.
        guideBanner.setIndicatorWidth(6).setIndicatorHeight(6).setIndicatorGap(12).setIndicatorCornerRadius(3.5f)
                .setSelectAnimClass(ZoomInEnter.class).setTransformerClass(transformerClass)
                .barPadding(0f, 10f, 0f, 10f).setSource(banners)
                .startScroll();
        guideBanner.setOnJumpClickL(new SimpleGuideBanner.OnJumpClickL() {
            @Override
            public void onJumpClick() {
                finish();
            }
        });
    }
}
