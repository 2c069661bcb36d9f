package com.pi.reperformance.models

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * A group of achievement entries; Achievements sets its name and icon.
 */
abstract class Achievement {
    @StringRes
    var name: Int = 0

    @DrawableRes
    var icon: Int = 0

    /**
     * Gives each entry its display name and returns this.
     */
    abstract fun addNameToEach(): Achievement
}
