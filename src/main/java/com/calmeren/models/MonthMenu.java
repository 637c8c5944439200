/*
 * Describes one month as a date range in month/day/year form, both as separate start and end
 * strings and as a startdate/enddate query string.
 */
package com.calmeren.models;

/**
 * Month menu definition
 */
public class MonthMenu {
	public String Month;
    public String Year;
	public int EndDay;
	public int StartDay;

    public String month;

    // define the menu
    public MonthMenu(String stringMonth,int intMonth, int year, int endDay)
    {
        Month = stringMonth;
        Year = year+"";
        EndDay = endDay;
        StartDay = 1;
        // intMonth is zero-based and is padded to two digits: 8 becomes "09", and 11 becomes "12".
        if(intMonth < 9)
            month = "0"+(intMonth+1);
        else
            month = (intMonth+1)+"";
    }

    /**
     * month stays null and EndDay 0 here, so the date methods produce text such as "null/01/".
     */
    public MonthMenu(String all)
    {
        Month = all;
        Year = "";
    }

    public String toString()
    {
        return ("startdate=" + month +"/01/"+ Year+ "&enddate=" + month + "/" + EndDay + "/" + Year);
    }

    public String getStartDate()
    {
        return month + "/01" + "/" + Year;
    }

    public String getEndDate()
    {
        return month + "/" + EndDay + "/" + Year;
    }


}
