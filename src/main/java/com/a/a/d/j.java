/*
 * Emits a TextView's text on every change: each subscription hands a TextWatcher to the observer,
 * then registers it; onTextChanged forwards the new text while b() is false, and c() unregisters
 * the watcher. a() returns b(), the current getText().
 */
package com.a.a.d;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.reactivex.n;

final class j extends com.a.a.a_2 {
    private final TextView a;

    protected Object a() {
        return b();
    }

    j(TextView view) {
        this.a = view;
    }

    protected void b(n observer) {
        j.a_2 listener = new j.a_2(this.a, observer);
        observer.a(listener);
        this.a.addTextChangedListener(listener);
    }

    protected CharSequence b() {
        return this.a.getText();
    }

    static final class a_2 extends io.reactivex.a.a_2 implements TextWatcher {
        private final TextView a;
        private final n<? super CharSequence> b;

        a_2(TextView view, n<? super CharSequence> observer) {
            this.a = view;
            this.b = observer;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only onTextChanged emits, during the edit and before afterTextChanged runs; the
            // other two callbacks are empty.
            if (!this.b()) {
                this.b.a_(s);
            }
        }

        public void afterTextChanged(Editable s) {
        }

        protected void c() {
            this.a.removeTextChangedListener(this);
        }
    }
}
