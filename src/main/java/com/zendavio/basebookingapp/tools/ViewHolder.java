package com.zendavio.basebookingapp.tools;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches child views of a view in a SparseArray stored as the view's tag.
 */
public class ViewHolder {
    public static <T extends View> T get(View view, int id) {
        // Any other non-null object already set as this view's tag makes this cast throw
        // ClassCastException.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        // A missing child is stored as null, so every later call for that id searches again.
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        // This cast is unchecked, so a wrong T fails where the caller uses the result.
        return (T) childView;
    }
}
