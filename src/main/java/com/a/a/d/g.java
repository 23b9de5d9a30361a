/*
 * Emits an f for every completed text edit of a TextView: subscribing hands a TextWatcher to the
 * observer and then registers it, afterTextChanged wraps the view and the edited Editable, and c()
 * removes the watcher. a() returns b(), a snapshot of the current editable text.
 */
package com.a.a.d;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.reactivex.n;

final class g extends com.a.a.a_2 {
    private final TextView a;

    @Override
    protected Object a() {
        return b();
    }

    g(TextView view) {
        this.a = view;
    }

    @Override
    protected void b(n observer) {
        g.a_2 listener = new g.a_2(this.a, observer);
        observer.a(listener);
        this.a.addTextChangedListener(listener);
    }

    protected f b() {
        // getEditableText returns null when the view's text is not editable, which f accepts.
        return f.a(this.a, this.a.getEditableText());
    }

    static final class a_2 extends io.reactivex.a.a_2 implements TextWatcher {
        private final TextView a;
        private final n<? super f> b;

        a_2(TextView view, n<? super f> observer) {
            this.a = view;
            this.b = observer;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            this.b.a_(f.a(this.a, s));
        }

        protected void c() {
            this.a.removeTextChangedListener(this);
        }
    }
}
