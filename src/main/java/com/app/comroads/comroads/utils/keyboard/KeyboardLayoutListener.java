/*
 * Checks the height of the decor views' parent before every draw and reports each change to a
 * KeyboardVisibilityListener, removing its pre-draw hook when the decor view detaches. The first
 * measured height is only stored, so notifications start with the second distinct value.
 */
package com.app.comroads.comroads.utils.keyboard;

import android.view.ViewTreeObserver;

final class KeyboardLayoutListener {

    static void attach(final DecorViews decorViews,
                       final KeyboardVisibilityListener listener) {
        final PreDrawListener preDrawListener = new PreDrawListener(decorViews, listener);
        decorViews.getDecorView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        decorViews.addDetachCallback(() -> detach(decorViews, preDrawListener));
    }

    private static void detach(final DecorViews decorViews,
                               final ViewTreeObserver.OnPreDrawListener preDrawListener) {
        decorViews.getDecorView().getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    }

    private static final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {


        private int lastHeight = -1;

        private final DecorViews host;
        private final KeyboardVisibilityListener listener;

        PreDrawListener(DecorViews host, KeyboardVisibilityListener listener) {
            this.host = host;
            this.listener = listener;
        }

        @Override
        public boolean onPreDraw() {
            // Returning false when the height changed cancels that draw pass, so views can be
            // resized before a frame with stale sizes is drawn.
            return !checkHeightChanged();
        }

        private boolean checkHeightChanged() {
            final int height = host.getParent().getHeight();

            if (height == lastHeight) return false;

            if (lastHeight != -1) {
                // Open means the parent is shorter than the decor height below the parent's top:
                // with a decor of 1920, a top of 72 and a height of 1100, 1100 < 1848, so it
                // counts as open.
                boolean isKeyboardOpen = height < (host.getDecorView().getHeight() - host.getParent().getTop());
                listener.onKeyboardVisibilityChanged(new KeyboardVisibilityListener.VisibilityChange(isKeyboardOpen, height, lastHeight));
            }
            lastHeight = height;
            return true;
        }
    }
}
