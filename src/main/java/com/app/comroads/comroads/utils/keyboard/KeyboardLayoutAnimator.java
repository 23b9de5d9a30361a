/*
 * Keeps the activity's content frame sized to the space its ancestor offers and, whenever that
 * space changes, animates the frame's height from the old value to the new one. attach wires
 * KeyboardLayoutListener to the decor views so that each height change reaches animateHeights, and
 * it registers a detach callback that cancels the animator field.
 */
package com.app.comroads.comroads.utils.keyboard;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

/**
 * Анимирует фрейм содержимого корневого представления при отображении / скрытии клавиатуры
 */
public final class KeyboardLayoutAnimator {

    private ValueAnimator animator = new ObjectAnimator();
    private Interpolator interpolator = new android.support.v4.view.animation.FastOutSlowInInterpolator();

    /**
     * Подключает контроллер к корневому представлению окна активности.
     * <p>
     * Автоматически отменяет анимацию при отсоединении представления.
     *
     * @param activity целевая активность.
     */
    public void attach(final Activity activity) {

        final DecorViews decorViews = DecorViews.of(activity);
        KeyboardLayoutListener.attach(decorViews, change -> onVisibilityChanged(decorViews, change));
        decorViews.addDetachCallback(this::cancelAnimation);
        // Posted so it runs after the content frame is laid out; before layout getHeight returns
        // 0, so the parent height read here would be 0.
        decorViews.getContent().post(() -> applyParentHeight(decorViews));
    }

    private void onVisibilityChanged(final DecorViews decorViews, final KeyboardVisibilityListener.VisibilityChange change) {
        animateHeights(decorViews, change);
    }

    private void cancelAnimation() {
        animator.cancel();
    }

    private void applyParentHeight(final DecorViews decorViews) {
        setHeight(decorViews.getContent(), decorViews.getParent().getHeight());
    }

    private void animateHeights(final DecorViews decorViews, final KeyboardVisibilityListener.VisibilityChange change) {

        final ViewGroup content = decorViews.getContent();
        // Setting the previous height first pins the frame where it was, so the transition started
        // next captures that as its start; the second setHeight is the end state ChangeBounds
        // animates to, e.g. from 1848 down to 1100 pixels when the keyboard opens.
        setHeight(content, change.getBottom());
        final ChangeBounds transition = new ChangeBounds();

        TransitionManager.beginDelayedTransition((ViewGroup) content.getParent(), transition);
        setHeight(content, change.getHeight());
    }

    private void setHeight(final ViewGroup view, final int height) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }
}
