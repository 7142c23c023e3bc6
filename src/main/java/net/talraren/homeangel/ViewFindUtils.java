/*
 * Helpers that find a child view by id: one caches each result in a SparseArray kept as the parent
 * view's tag, and the other is a plain lookup whose return type is inferred.
 */
package net.talraren.homeangel;

import android.util.SparseArray;
import android.view.View;

public class ViewFindUtils {
    @SuppressWarnings("unchecked")
    public static <T extends View> T hold(View view, int resId) {
        // The parent's tag holds the cache, so any view passed to hold must not use its tag for
        // other data.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray();
            view.setTag(viewHolder);
        }

        View childView = viewHolder.get(resId);
        // A null lookup result is stored too, but a stored null is looked up again on the next
        // call.
        if (childView == null) {
            childView = view.findViewById(resId);
            viewHolder.put(resId, childView);
        }

        return (T) childView;
    }

    public static <T extends View> T find(View view, int resId) {
        return view.findViewById(resId);
    }
}
