/*
 * Supplies a title, subtitle, icon drawable and color for each item.
 */
package eclipse.adapter;

import android.graphics.drawable.Drawable;

public interface ItemSpinnable {
    String getTitle();
    String getSubtitle();
    Drawable getIconDrawable();
    int getColor();
}
