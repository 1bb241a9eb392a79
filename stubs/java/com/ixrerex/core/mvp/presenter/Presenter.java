// Stand-in for com.ixrerex.core.mvp.presenter.Presenter of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.core.mvp.presenter;

/**
 * Logic behind one view. attachView calls onCreate and onStart, detachView calls onStop.
 */
public abstract class Presenter<V> {

    private V view;

    public void attachView(V view) {
        this.view = view;
        onCreate();
        onStart();
    }

    public void detachView() {
        onStop();
        view = null;
    }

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
