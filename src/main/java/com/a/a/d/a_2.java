/*
 * Immutable value pairing a TextView with an Editable, the type f.a builds; equals accepts any f
 * and compares both fields through its accessors.
 */
package com.a.a.d;

import android.text.Editable;
import android.widget.TextView;

final class a_2 extends f {
    private final TextView a;
    private final Editable b;

    /**
     * The view must be non-null or construction throws; a null editable is kept and equals only
     * another null.
     */
    a_2(TextView view, Editable editable) {
        if (view == null) {
            throw new NullPointerException("Null view");
        } else {
            this.a = view;
            this.b = editable;
        }
    }

    public TextView a() {
        return this.a;
    }

    public Editable b() {
        return this.b;
    }

    public String toString() {
        return "TextViewAfterTextChangeEvent{view=" + this.a + ", editable=" + this.b + "}";
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof f) {
            f that = (f)o;
            return this.a.equals(that.a()) && (this.b == null ? that.b() == null : this.b.equals(that.b()));
        } else {
            return false;
        }
    }

    /**
     * Multiply by 1000003, then XOR in each field hash; a null editable adds 0.
     */
    public int hashCode() {
        int h = 1;
        h *= 1000003;
        h ^= this.a.hashCode();
        h *= 1000003;
        h ^= this.b == null ? 0 : this.b.hashCode();
        return h;
    }
}
