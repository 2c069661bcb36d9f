/*
 * A mutable holder for an option's name, its points and an optional value.
 */
package com.pi.reperformance.models

class ProfileOption(var name: String, var points: Int, var value: String? = null)
