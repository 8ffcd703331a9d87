/*
 * Carries a duration in hours, minutes and seconds and formats it as a clock string; days and
 * hours read the same hour count.
 */
package com.pridalia.dps.mobile.sdk

/** A duration from DateCalculator.calculateDuration: hours, minutes and seconds, none negative. */
class ContactQuery(private val hourCount: Long, private val minuteCount: Long, private val secondCount: Long) {
    /** Whole days in the hours: 0 from calculateDuration, which hands on the hours left after whole days. */
    fun days(): Long = hourCount / 24

    /**
     * Not reduced by days(): 26 hours gives 26 here and 1 from days().
     */
    fun hours(): Long = hourCount

    /** The duration as hours:minutes:seconds. */
    val endDate: String
        get() = String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", hourCount, minuteCount, secondCount)
}
