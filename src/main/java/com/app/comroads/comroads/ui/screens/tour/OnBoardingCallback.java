/*
 * Lets a slide report its refused advance to the host activity.
 */
package com.app.comroads.comroads.ui.screens.tour;

public interface OnBoardingCallback {
	public void onPolicyViolated(Class policyViolator);
}
