package com.pi.reperformance.utils

import android.app.ActivityManager
import android.content.Context

fun isCurrentActivity(context: Context, clazz: Class<*>): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // The first in the list of RunningTasks is always the foreground task.
    val runningTaskInfo = activityManager.getRunningTasks(1)
    val topActivity = runningTaskInfo[0].topActivity
    // Exact fully qualified name match, so a subclass of clazz never counts as current.
    return topActivity.className == clazz.name
}
