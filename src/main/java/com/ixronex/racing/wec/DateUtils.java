package com.ixronex.racing.wec;

public class DateUtils {

    /**
     * The English ordinal suffix for a day of the month: 1st, 2nd, 3rd, 4th, and 11th to 13th.
     */
    public static String getDayOfMonthSuffix(int day) {
        if (day >= 11 && day <= 13) {
            return "th";
        }
        switch (day % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }
}
