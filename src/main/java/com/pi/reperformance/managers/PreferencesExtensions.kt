/*
 * Small helpers: one-value preference writes saved asynchronously with apply, and a wrapper from
 * an Iterable to an Annimon Stream.
 */
package com.pi.reperformance.managers

import android.content.SharedPreferences
import com.annimon.stream.Stream

fun putBoolean(preferences: SharedPreferences, key: String, value: Boolean) =
    preferences.edit().putBoolean(key, value).apply()

fun putInt(preferences: SharedPreferences, key: String, value: Int) =
    preferences.edit().putInt(key, value).apply()

fun <T> Iterable<T>.toAnnimonStream(): Stream<T> = Stream.of(this)
