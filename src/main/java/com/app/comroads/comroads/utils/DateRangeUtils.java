/*
 * Tests whether two time ranges in epoch milliseconds overlap; the Date overload converts its
 * first range first.
 */
package com.app.comroads.comroads.utils;

import java.util.Date;

public class DateRangeUtils {

    public static boolean isOverlapping(Date start1, Date end1, long start2, long end2){
        return isOverlapping(start1.getTime(), end1.getTime(), start2, end2);
    }

    public static boolean isOverlapping(long start1, long end1, long start2, long end2){
        // Ends are inclusive: [10, 20] and [20, 30] overlap because 10 <= 30 and 20 <= 20.
        return start1 <= end2 && start2 <= end1;
    }
}
