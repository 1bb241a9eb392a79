// Stand-in for com.ixrerex.core.mvp.presenter.Presenter of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.core.mvp.presenter;

/**
 * Logic behind one view.
 */
public abstract class Presenter<V> {

    private V view;

    protected V getView() {
        return view;
    }

    protected void onCreate() {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }
}
