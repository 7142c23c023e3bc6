// Stand-in for WaveLineView's WaveLineView: a plain View that draws moving sine waves while started.
package jaygoo.widget.wlv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class WaveLineView extends View {

	private static final long FRAME_DELAY = 16;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private boolean running = false;
	private float phase = 0f;

	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (!running) {
				return;
			}
			phase += 0.15f;
			invalidate();
			postDelayed(this, FRAME_DELAY);
		}
	};

	public WaveLineView(Context context) {
		this(context, null);
	}

	public WaveLineView(Context context, AttributeSet attrs) {
		// The attrs only reach View here; the library reads its own XML attributes, such as line
		// and background colour, while this stub always draws the fixed colours in onDraw.
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	public void startAnim() {
		if (running) {
			return;
		}
		running = true;
		post(frame);
	}

	public void stopAnim() {
		running = false;
		removeCallbacks(frame);
		invalidate();
	}

	public void release() {
		stopAnim();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopAnim();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		float mid = getHeight() / 2f;
		float amplitude = running ? getHeight() * 0.4f : 0f;
		int[] colors = {Color.rgb(0x2E, 0xD1, 0x84), Color.rgb(0x2E, 0xA9, 0xD1), Color.rgb(0x9B, 0x59, 0xD0)};
		for (int line = 0; line < colors.length; line++) {
			path.reset();
			float scale = 1f - line * 0.3f;
			for (int x = 0; x <= w; x += 4) {
				float t = w == 0 ? 0 : (float) x / w;
				float envelope = (float) Math.sin(Math.PI * t);
				float y = mid + amplitude * scale * envelope * (float) Math.sin(t * 4 * Math.PI + phase + line);
				if (x == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setColor(colors[line]);
			canvas.drawPath(path, paint);
		}
	}
}
