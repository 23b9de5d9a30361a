/*
 * Makes a bottom navigation bar hide and reveal itself as content scrolls vertically, and keeps
 * Snackbars placed above it. The coordinator calls onStartNestedScroll first, and nested scrolling
 * is accepted only for vertical scrolls. After that, each onNestedPreScroll shifts the bar's
 * translation by the scroll delta. Snackbars are re-anchored whenever the coordinator checks
 * dependencies or reports a change.
 */
package com.app.comroads.comroads.ui.customUi.bottomNavigation

import android.support.design.widget.BottomNavigationView
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.view.ViewCompat
import android.view.Gravity
import android.view.View

class BottomNavigationViewBehavior: CoordinatorLayout.Behavior<BottomNavigationView>() {
    private var viewHeight = 0

    override fun layoutDependsOn(parent: CoordinatorLayout, child: BottomNavigationView, dependency: View): Boolean {
        // Anchoring here, not by depending on the Snackbar: the anchored Snackbar depends on the
        // bar, and a dependency back would be a cycle.
        if (dependency is Snackbar.SnackbarLayout)
            anchorSnackbar(child, dependency)
        return super.layoutDependsOn(parent, child, dependency)
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: BottomNavigationView, dependency: View): Boolean {
        if (dependency is Snackbar.SnackbarLayout)
            anchorSnackbar(child, dependency)
        return super.onDependentViewChanged(parent, child, dependency)
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: BottomNavigationView, layoutDirection: Int): Boolean {
        // Captured on every layout pass, so it tracks the bar's current height.
        viewHeight = child.height
        return super.onLayoutChild(parent, child, layoutDirection)
    }

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, view: BottomNavigationView,
                                   target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        super.onNestedPreScroll(coordinatorLayout, view, target, dx, dy, consumed, type)
        // Slide the bar along with the scroll, clamped between fully shown and fully hidden
         view.translationY = Math.max(0f, Math.min(view.height.toFloat(), view.translationY + dy))
    }


    /**
     * Pins the Snackbar's top edge to the bar's top, so it appears just above the bar. Reassigning
     * layoutParams makes the change take effect.
     */
    private fun anchorSnackbar(view: BottomNavigationView,
                               snackBar: Snackbar.SnackbarLayout) {
        val params = snackBar.layoutParams
        if (params is CoordinatorLayout.LayoutParams) {
            params.anchorId = view.id
            params.anchorGravity = Gravity.TOP
            params.gravity = Gravity.TOP
            snackBar.layoutParams = params
        }
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: BottomNavigationView, directTargetChild: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        // Uses exact equality, so a request reporting both axes is rejected.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
    }

}
