/*
 * Emits editor actions of a TextView as h values: each subscription sets a listener that builds an
 * h per action and sends it on only if the handled test accepts it; c() clears the listener.
 */
package com.a.a.d;

import android.view.KeyEvent;
import android.widget.TextView;

import io.reactivex.j_2;
import io.reactivex.n;

final class i extends j_2<h> {
    private final TextView a;
    private final io.reactivex.d.j<? super h> b;

    i(TextView view, io.reactivex.d.j<? super h> handled) {
        this.a = view;
        this.b = handled;
    }

    @Override
    protected void a(n<? super h> observer) {
        if (!com.a.a.a.c.a(observer)) {
            return;
        }
        i.a_2 listener = new i.a_2(this.a, observer, this.b);
        observer.a(listener);
        this.a.setOnEditorActionListener(listener);
    }

    static final class a_2 extends io.reactivex.a.a_2 implements TextView.OnEditorActionListener {
        private final TextView a;
        private final n<? super h> b;
        private final io.reactivex.d.j<? super h> c;

        a_2(TextView view, n<? super h> observer, io.reactivex.d.j<? super h> handled) {
            this.a = view;
            this.b = observer;
            this.c = handled;
        }

        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
            h event = h.a(this.a, actionId, keyEvent);

            try {
                // Returning true consumes the action; when b() is true or the test rejects, false
                // leaves the action unconsumed for the view's default handling.
                if (!this.b() && this.c.test(event)) {
                    this.b.a_(event);
                    return true;
                }
            } catch (Exception e) {
                // A throwing test becomes an error for the observer, l_() is called, and the
                // action is left unconsumed.
                this.b.a(e);
                this.l_();
            }

            return false;
        }

        protected void c() {
            this.a.setOnEditorActionListener(null);
        }
    }
}
