/*
 * Static factories for TextView sources: editor actions filtered by handled (i), text changes (j)
 * and after-change events (g); each first checks its arguments with com.a.a.a.c.a and a message.
 */
package com.a.a.d;

import android.widget.TextView;

import io.reactivex.j_2;

public final class e {
    public static j_2<h> a(TextView view, io.reactivex.d.j<? super h> handled) {
        com.a.a.a.c.a(view, "view == null");
        com.a.a.a.c.a(handled, "handled == null");
        return new i(view, handled);
    }

    public static com.a.a.a_2<CharSequence> a(TextView view) {
        com.a.a.a.c.a(view, "view == null");
        return new j(view);
    }

    public static com.a.a.a_2<f> b(TextView view) {
        com.a.a.a.c.a(view, "view == null");
        return new g(view);
    }
}
