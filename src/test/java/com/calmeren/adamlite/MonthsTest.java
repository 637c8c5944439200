/*
 * Checks the month/day/year strings of MonthMenu and the month list built by App.GenMonths, run
 * under Robolectric so that App's statics load. A MonthMenu takes a zero-based month index, a year
 * and a day count, and prints two-digit months.
 */
package com.calmeren.adamlite;

import static org.junit.Assert.assertEquals;

import com.calmeren.adamlite.Apps.App;
import com.calmeren.models.MonthMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MonthsTest {

    @Test
    public void aMonthSpansItsDaysWithATwoDigitMonth() {
        // The month index is zero-based, so 8 prints as "09". The end day is the day count passed
        // in, so 30 gives "09/30/2026".
        MonthMenu september = new MonthMenu("September", 8, 2026, 30);
        assertEquals("09/01/2026", september.getStartDate());
        assertEquals("09/30/2026", september.getEndDate());
        assertEquals("10/31/2026", new MonthMenu("October", 9, 2026, 31).getEndDate());
    }

    @Test
    public void theMenuIsAllThenTheLastTwelveMonthsEachToItsLastDay() {
        // Entry 0 is the "All" choice, followed by twelve months counting back from the current
        // one, 13 entries in all.
        ArrayList<MonthMenu> months = App.GenMonths();
        assertEquals(13, months.size());
        assertEquals("All", months.get(0).Month);
        Calendar month = Calendar.getInstance();
        // Fixing the day at 1 keeps it steady while the loop steps back one month at a time.
        month.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 1; i < 13; i++) {
            String mm = String.format("%02d", month.get(Calendar.MONTH) + 1);
            String yyyy = String.valueOf(month.get(Calendar.YEAR));
            assertEquals(App.getMonth(month.get(Calendar.MONTH)), months.get(i).Month);
            assertEquals(mm + "/01/" + yyyy, months.get(i).getStartDate());
            // The expected end day comes from the calendar's own month length, so February 2026
            // must end "02/28/2026".
            assertEquals(mm + "/" + month.getActualMaximum(Calendar.DAY_OF_MONTH) + "/" + yyyy, months.get(i).getEndDate());
            month.add(Calendar.MONTH, -1);
        }
    }
}
