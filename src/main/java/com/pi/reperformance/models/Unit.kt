/*
 * Lists the supported weight units with their display strings. parse maps text to a unit, ignoring
 * case, and throws on any other text.
 */
package com.pi.reperformance.models

enum class Unit(val value: String) {
    LBS("lbs"),
    KG("Kg");

    companion object {
        fun parse(value: String): Unit {
            return when {
                value.equals("lbs", true) -> LBS
                value.equals("kg", true) -> KG
                else -> throw RuntimeException("Unexpected weight unit encountered")
            }
        }
    }
}
