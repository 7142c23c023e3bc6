// Stand-in for FlycoBanner's BaseAnimator: the animation a banner plays on the dot of the page just selected.
package com.flyco.banner.anim;

import android.view.View;

public abstract class BaseAnimator {

	public abstract void playOn(View view);
}
