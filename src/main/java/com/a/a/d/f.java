/*
 * Abstract view-and-Editable value; a() builds it as an a_2, and the package-private constructor
 * limits subclasses to this package.
 */
package com.a.a.d;

import android.text.Editable;
import android.widget.TextView;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class f {

    public static f a(TextView view, Editable editable) {
        return new a_2(view, editable);
    }

    f() {}

    public abstract TextView a();

    public abstract Editable b();
}
