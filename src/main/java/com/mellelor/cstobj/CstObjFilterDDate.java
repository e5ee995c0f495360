/*
 * Date-range filter with start and end bounds. Its setters keep start no later than end by
 * snapping the other bound to a day edge. By default the range covers the current day, under the
 * DIAP_DATE filter type, disabled. getStart, getEnd, getDateFrom and getDateTo are aliases for the
 * same two fields.
 */
package com.mellelor.cstobj;

import com.mellelor.types.Enums;
import com.mellelor.types.TypeFilter;
import com.mellelor.utils.UtilsTimeProvider;

public class CstObjFilterDDate extends CstObjFilterParent {

    protected long startDate, endDate;

    public CstObjFilterDDate() {
        this(UtilsTimeProvider.now());
    }

    public long getEndDate() {
        return endDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setEndDate(long endDate) {
        // If the new end is before start, start moves to the start of the end's day. For example,
        // start at day 10 09:00 and a new end at day 9 15:00 make start day 9 00:00.
        this.endDate = endDate;

        if (this.endDate < startDate) {
            startDate = UtilsTimeProvider.getDayStartOf(this.endDate);
        }
    }

    public void setStartDate(long startDate) {
        // If the new start is after end, end moves to the end of the start's day, mirroring
        // setEndDate.
        this.startDate = startDate;

        if (this.startDate > endDate) {
            endDate = UtilsTimeProvider.getDayEndOf(this.startDate);
        }
    }

    public long getStart() {
        return getStartDate();
    }

    public void setStart(long start) {
        // Goes through setStartDate, so the same ordering repair applies; setEnd does likewise.
        setStartDate(start);
    }

    public long getEnd() {
        return getEndDate();
    }

    public void setEnd(long end) {
        setEndDate(end);
    }

    public long getDateFrom() {
        return getStartDate();
    }

    public long getDateTo() {
        return getEndDate();
    }

    public CstObjFilterDDate(long day) {
        // Spans from the start to the end of the day that contains the given time.
        this(UtilsTimeProvider.getDayStartOf(day), UtilsTimeProvider.getDayEndOf(day));
    }

    public CstObjFilterDDate(long startDate, long endDate) {
        this(new TypeFilter(Enums.Filter.DIAP_DATE), Boolean.FALSE, startDate, endDate);
    }

    public CstObjFilterDDate(TypeFilter filter, Boolean enabled, long startDate, long endDate) {
        // Stores both bounds as given, with no ordering check.
        super(filter, enabled);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public CstObjFilterDDate(CstObjFilterDDate date) {
        this(date.filter, date.enabled, date.startDate, date.endDate);
    }
}
