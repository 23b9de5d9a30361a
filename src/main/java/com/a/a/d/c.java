/*
 * Emits clicked PopupMenu items: each subscription installs a listener as the menu's click
 * listener and passes it to the observer, and the listener's c() clears the menu's listener.
 */
package com.a.a.d;

import android.view.MenuItem;
import android.widget.PopupMenu;

import io.reactivex.j_2;
import io.reactivex.n;

final class c extends j_2<MenuItem> {
    private final PopupMenu a;

    c(PopupMenu menu) {
        this.a = menu;
    }

    @Override
    protected void a(n<? super MenuItem> observer) {
      if (!com.a.a.a.c.a(observer)) {
          return;
      }
      c.a_2 listener = new c.a_2(this.a, observer);
      // PopupMenu keeps one click listener, so a later subscription replaces this one.
      this.a.setOnMenuItemClickListener(listener);
      observer.a(listener);
    }

    static final class a_2 extends io.reactivex.a.a_2 implements PopupMenu.OnMenuItemClickListener {

        private final PopupMenu a;
        private final n<? super MenuItem> b;

        a_2(PopupMenu menu, n<? super MenuItem> observer) {
            this.a = menu;
            this.b = observer;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The item is sent and the click consumed only while b() returns false; otherwise
            // false is returned.
            if (!this.b()) {
                b.a_(item);
                return true;
            }
            return false;
        }

        @Override
        protected void c() {
            this.a.setOnMenuItemClickListener(null);
        }

    }
}
