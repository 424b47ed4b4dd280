// Stand-in for Material's UTC date helper (shrunk name datepicker.H_2; not served here).
package com.google.android.material.datepicker;

import java.util.Calendar;
import java.util.TimeZone;

public final class H_2 {
    public static Calendar e() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar now = Calendar.getInstance(utc);
        Calendar today = Calendar.getInstance(utc);
        today.clear();
        today.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
        return today;
    }
}
