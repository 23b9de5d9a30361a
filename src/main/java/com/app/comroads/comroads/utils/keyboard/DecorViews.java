/*
 * Resolves, once per activity, the window's decor view, the android.R.id.content frame and the
 * view two levels above that frame, and hands them to the keyboard classes together with a hook
 * that runs code when the decor view leaves its window.
 */
package com.app.comroads.comroads.utils.keyboard;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

final class DecorViews {

    public static DecorViews of(final Activity activity) {
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewGroup content = (ViewGroup) decorView.findViewById(android.R.id.content);
        // The parent is the content frame's grandparent; each cast throws ClassCastException if
        // the view found at that spot is not a ViewGroup.
        final ViewGroup parent = (ViewGroup) ((ViewGroup) content.getParent()).getParent();
        return new DecorViews(decorView, parent, content);
    }

    private final ViewGroup decorView;
    private final ViewGroup parent;
    private final ViewGroup content;

    public ViewGroup getDecorView() {
        return decorView;
    }

    public ViewGroup getParent() {
        return parent;
    }

    public ViewGroup getContent() {
        return content;
    }

    /**
     * Each call adds its own listener, which stays registered afterwards, so the callback runs on
     * every detach of the decor view.
     */
    public void addDetachCallback(final Runnable callback) {

        this.decorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(final View v) {
                //ignore
            }

            @Override
            public void onViewDetachedFromWindow(final View v) {
                callback.run();
            }
        });
    }

    private DecorViews(final ViewGroup decorView, final ViewGroup parent, final ViewGroup content) {
        this.decorView = decorView;
        this.parent = parent;
        this.content = content;
    }
}
