/*
 * Parses and formats date strings with patterns produced by XorStringUtil.xorTransform, shifts a
 * date by a number of hours, and splits the gap between two dates into hours, minutes and seconds.
 * Each method builds its own SimpleDateFormat per call. calculateDuration writes its parsed dates
 * into the shared startDate and endDate fields, so if parsing fails it works from whatever those
 * fields held before.
 */
package com.pridalia.dps.mobile.sdk

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateCalculator {
    @JvmField
    var startDate : Date = Date()
    @JvmField
    var endDate : Date = Date()

    fun formatNow(): String {
        val format = SimpleDateFormat(XorStringUtil.xorTransform("", 1159))
        return format.format(Date())
    }

    @Throws(ParseException::class)
    fun addHours(hours: Int, dateString: String): String {
        val format = SimpleDateFormat(XorStringUtil.xorTransform("", 46))
        val date: Date? = format.parse(dateString)
        val calendar = Calendar.getInstance()
        calendar.time = date!!
        // Calendar.add carries into the larger fields, so adding 25 hours moves the date forward
        // by a day and one hour.
        calendar.add(Calendar.HOUR, hours)
        val newDate: Date = calendar.time
        return format.format(newDate)
    }

    // Returns the hours (after whole days), minutes and seconds between the two dates, negative parts as zero.
    fun calculateDuration(startDateString: String, endDateString: String): ContactQuery {

        val format = SimpleDateFormat(XorStringUtil.xorTransform("", 72))
        try {
            startDate = format.parse(startDateString)!!
            endDate = format.parse(endDateString)!!
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        var diff: Long = startDate.time - endDate.time

        // Example: a gap of 90,061,000 ms gives 1 day, then 3,661,000 ms left, which splits into 1
        // hour, 1 minute and 1 second.
        val days = diff / (24 * 60 * 60 * 1000)
        diff -= days * (24 * 60 * 60 * 1000)
        val hours = diff / (60 * 60 * 1000)
        diff -= hours * (60 * 60 * 1000)
        val minutes = diff / (60 * 1000)
        diff -= minutes * (60 * 1000)
        val seconds = diff / 1000

        // Long division truncates toward zero, so a negative gap makes every part zero or
        // negative, and the result is then 0, 0, 0.
        val adjustedHours = if (hours < 0) 0L else hours
        val adjustedMinutes = if (minutes < 0) 0L else minutes
        val adjustedSeconds = if (seconds < 0) 0L else seconds

        return ContactQuery(adjustedHours, adjustedMinutes, adjustedSeconds)
    }

}
