/*
 * Checks the menu with the message "view == null", then returns a c that emits its clicked items.
 */
package com.a.a.d;

import android.view.MenuItem;
import android.widget.PopupMenu;

import io.reactivex.j_2;

public final class d {

    public static j_2<MenuItem> a(PopupMenu menu) {
        com.a.a.a.c.a(menu, "view == null");
        return new c(menu);
    }
}
