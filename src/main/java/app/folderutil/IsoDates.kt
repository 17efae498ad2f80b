/*
 * Formats epoch milliseconds as a compact UTC timestamp. formatDate loads the instant into a GMT
 * calendar, and formatCalendar joins the calendar fields, padding each value below 10 with a
 * leading zero.
 */
package app.folderutil

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Helper for converting timestamps to ISO8601 date strings of the format "yyyyMMddTHHmmssZ".
 */
class IsoDates {
    companion object {
        fun format(date: Long): String = formatDate(Date(date))

        private fun formatCalendar(datetime: Calendar): String {
            var result = datetime.get(Calendar.YEAR).toString()

            // Calendar months count from 0, so one is added: January gives 0 + 1 = 1, which is
            // written as 01.
            val between = datetime.get(Calendar.MONTH) + 1

            result += if (between < 10) {
                "0$between"
            } else {
                "" + between
            }
            val between2 = datetime.get(Calendar.DATE)

            result += if (between2 < 10) {
                "0$between2"
            } else {
                "" + between2
            } + "T"

            val between3 = datetime.get(Calendar.HOUR_OF_DAY)

            // Example: hour 7 becomes 07, while minute 45 stays 45.
            result += if (between3 < 10) {
                "0$between3"
            } else {
                "" + between3
            }

            val between4 = datetime.get(Calendar.MINUTE)

            result += if (between4 < 10) {
                "0$between4"
            } else {
                "" + between4
            }

            val between5 = datetime.get(Calendar.SECOND)

            result += if (between5 < 10) {
                "0$between5"
            } else {
                "" + between5
            }

            return "${result}Z"
        }

        private fun formatDate(date: Date): String {
            // The GMT zone keeps the output independent of the default time zone, which matches
            // the trailing Z.
            val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            cal.time = date

            return formatCalendar(cal)
        }
    }
}
