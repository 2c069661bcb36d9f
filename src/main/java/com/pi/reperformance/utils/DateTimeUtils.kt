/*
 * Joda-Time DateTime extensions that count whole days, hours or minutes from the receiver to
 * another date (negative if earlier) and compare instants inclusively.
 */
package com.pi.reperformance.utils

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Hours
import org.joda.time.Minutes

fun DateTime.daysBetween(endDate: DateTime) = Days.daysBetween(this, endDate).days

fun DateTime.hoursBetween(endDate: DateTime) = Hours.hoursBetween(this, endDate).hours

fun DateTime.minutesBetween(endDate: DateTime) = Minutes.minutesBetween(this, endDate).minutes

/**
 * Equality uses DateTime.equals, which also compares chronology and zone, so the same instant in
 * another zone is not counted as equal.
 */
fun DateTime.isAfterOrEqual(dateTime: DateTime): Boolean = isAfter(dateTime) || this == dateTime
