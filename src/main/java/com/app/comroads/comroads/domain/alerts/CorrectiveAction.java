/*
 * Callback an Alert runs, given the hosting activity, to fix its condition.
 */
package com.app.comroads.comroads.domain.alerts;

import android.support.v4.app.FragmentActivity;

public interface CorrectiveAction {
    void correct(FragmentActivity host);
}
