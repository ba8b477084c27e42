/*
 * Stand-in for the host program's API (com.fendanex.sfi): date-time conversion to the host's
 * internal form, counted from 01jan1960.
 */
package com.fendanex.sfi;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class DateTime
{
    private static final LocalDateTime BASE = LocalDateTime.of(1960, 1, 1, 0, 0);

    /** "%td": days since 01jan1960; "%tc": milliseconds since 01jan1960 00:00:00. */
    public static double getSIF(LocalDateTime ldt, String fmt)
    {
        if (ldt == null) return Missing.getValue();
        if (fmt.startsWith("%td")) return ChronoUnit.DAYS.between(BASE.toLocalDate(), ldt.toLocalDate());
        if (fmt.startsWith("%tc")) return ChronoUnit.MILLIS.between(BASE, ldt);
        return Missing.getValue();
    }
}
