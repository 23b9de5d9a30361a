/*
 * Immutable value of a TextView, an action id and an optional KeyEvent; equals accepts any h and
 * compares all three through a(), b() and c().
 */
package com.a.a.d;

import android.view.KeyEvent;
import android.widget.TextView;

final class b_2 extends h {
    private final TextView a;
    private final int b;
    private final KeyEvent c;

    /**
     * Only the view is null-checked; a null keyEvent is stored and matches only another null in
     * equals.
     */
    b_2(TextView view, int actionId, KeyEvent keyEvent) {
        if (view == null) {
            throw new NullPointerException("Null view");
        } else {
            this.a = view;
            this.b = actionId;
            this.c = keyEvent;
        }
    }

    public TextView a() {
        return this.a;
    }

    public int b() {
        return this.b;
    }

    public KeyEvent c() {
        return this.c;
    }

    public String toString() {
        return "TextViewEditorActionEvent{view=" + this.a + ", actionId=" + this.b + ", keyEvent=" + this.c + "}";
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof h) {
            h that = (h)o;
            return this.a.equals(that.a()) && this.b == that.b() && (this.c == null ? that.c() == null : this.c.equals(that.c()));
        } else {
            return false;
        }
    }

    /**
     * Same multiply-by-1000003-then-XOR chain per field, with the int actionId XORed in directly
     * and 0 for a null keyEvent.
     */
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.a.hashCode();
        h *= 1000003;
        h ^= this.b;
        h *= 1000003;
        h ^= this.c == null ? 0 : this.c.hashCode();
        return h;
    }
}
