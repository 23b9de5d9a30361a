/*
 * Message carrying a set of dates; getDates returns the very set passed to the constructor, not a
 * copy.
 */
package com.app.comroads.comroads.utils.messages;

import java.util.Date;
import java.util.HashSet;

public class DateSetHolder {

    private final HashSet<Date> dates;

    public DateSetHolder(final HashSet<Date> dates) {
        this.dates = dates;
    }

    public HashSet<Date> getDates() {
        return dates;
    }
}
