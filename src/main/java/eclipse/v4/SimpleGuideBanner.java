/*
 * Shows a guide banner whose pages are images loaded with Glide from the integer values in mDatas.
 * onCreateItemView builds each page view and puts a skip label on the last page only. A tap on
 * that label goes to whatever listener setOnJumpClickL last stored.
 */
package eclipse.v4;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.flyco.banner.widget.Banner.BaseIndicatorBanner;

import eclipse.R;

public class SimpleGuideBanner extends BaseIndicatorBanner<Integer, SimpleGuideBanner> {

    private OnJumpClickL onJumpClickL;
    // The skip text; null keeps the layout's own text.
    public String JUMP_TEXT = null;

    public SimpleGuideBanner(Context context) {
        this(context, null, 0);
    }

    public SimpleGuideBanner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleGuideBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Keeps the indicator bar hidden on the last page, where the skip label appears instead.
        setBarShowWhenLast(false);
    }

    @Override
    public View onCreateItemView(int position) {
        View inflate = View.inflate(mContext, R.layout.adapter_simple_guide, null);
        ImageView iv = inflate.findViewById(R.id.iv);
        TextView tvJump = inflate.findViewById(R.id.tv_jump);
        if (JUMP_TEXT != null) tvJump.setText(JUMP_TEXT);

        Integer data = mDatas.get(position);

        // Only the last position shows the skip label. For example, with three pages, position 2
        // gets VISIBLE while positions 0 and 1 get GONE.
        tvJump.setVisibility(position == mDatas.size() - 1 ? VISIBLE : GONE);
        Glide.with(mContext).load(data).into(iv);

        tvJump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the tap happens, so a listener set after the pages
                // were built still receives it. With none set, the tap does nothing.
                if (onJumpClickL != null) {
                    onJumpClickL.onJumpClick();
                }
            }
        });

        return inflate;
    }

    public void setOnJumpClickL(OnJumpClickL onJumpClickL) {
        this.onJumpClickL = onJumpClickL;
    }

    public interface OnJumpClickL {
        void onJumpClick();
    }
}
