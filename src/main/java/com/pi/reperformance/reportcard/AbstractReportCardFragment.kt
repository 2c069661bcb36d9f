package com.pi.reperformance.reportcard

/**
 * Top-level so any file in this package can use it without a class prefix.
 */
const val ANIMATION_DURATION_MSEC = 200
