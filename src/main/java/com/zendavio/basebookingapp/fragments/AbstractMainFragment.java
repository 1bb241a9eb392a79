/*
 * Base for fragments hosted by MainActivity: it gives the toolbar a menu icon tinted with the
 * actionbar_text color whose click calls MainActivity.openDrawer, and routes title changes to that
 * toolbar.
 */
package com.zendavio.basebookingapp.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;

public abstract class AbstractMainFragment extends AbstractWebserviceFragment {

    /**
     * Redeclared abstract so every main fragment must name itself instead of inheriting the empty
     * default.
     */
    @Override
    public abstract String getName();

    private Toolbar toolbar;

    @Override
    public MainActivity getParent() {
        // Throws ClassCastException if the host is not a MainActivity.
        return (MainActivity) super.getParent();
    }

    public void openDrawer() {
        getParent().openDrawer();
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        Drawable drawable = getResources().getDrawable(R.drawable.ic_action_menu);
        int iconColor = getResources().getColor(R.color.actionbar_text);
        if (drawable != null) {
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openDrawer();
            }
        });
    }

    public void setTitle(CharSequence title) {
        // Titles set before setToolbar are dropped, since no toolbar is stored yet.
        if(toolbar != null)
            toolbar.setTitle(title);
    }

    public void setTitle(int titleId) {
        if(toolbar != null)
            toolbar.setTitle(titleId);
    }

}
