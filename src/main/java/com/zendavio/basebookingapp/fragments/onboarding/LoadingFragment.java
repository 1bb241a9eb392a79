/*
 * Onboarding step that only shows a loading layout; it hides the bottom toolbar and ignores the
 * next button.
 */
package com.zendavio.basebookingapp.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.zendavio.basebookingapp.R;

public class LoadingFragment extends AbstractOnBoardingFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container, R.layout.fragment_onboarding_loading);
    }

    @Override
    public boolean isBottomToolbarVisible() {
        return false;
    }

    @Override
    public void onNextClicked() {
    }
}
