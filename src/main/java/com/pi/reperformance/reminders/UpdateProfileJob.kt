/*
 * Job service that posts a notification which opens SplashActivity. The companion must get init
 * with a context before scheduleInitialReminder runs, since the lateinit context is otherwise
 * unset and the call throws. scheduleInitialReminder books this service under JOB_ID to run no
 * sooner than thirty days later and to outlast a reboot; when it runs, onStartJob posts the
 * notification and reports the work done.
 */
package com.pi.reperformance.reminders

import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.pi.reperformance.R
import com.pi.reperformance.managers.AppNotificationManager
import com.pi.reperformance.splash.SplashActivity
import java.util.concurrent.TimeUnit

/**
 * Reminds the user, a while after they last saved their profile, to bring it up to date.
 */
class UpdateProfileJob : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        // Same request code and an equal intent each time, so every posting reuses one
        // PendingIntent; FLAG_IMMUTABLE stops the notification from filling in its extras.
        val open = PendingIntent.getActivity(this, 0, Intent(this, SplashActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID,
            AppNotificationManager.getNotificationBuilder(this, getString(R.string.reminder_update_profile))
                .setContentIntent(open)
                .build())
        // False tells the scheduler the work is finished, so it waits for no jobFinished call.
        return false
    }

    override fun onStopJob(params: JobParameters?) = false

    companion object {
        const val JOB_ID = 1
        /**
         * A fixed id, so a second reminder replaces the first in the tray instead of stacking.
         */
        private const val NOTIFICATION_ID = 1
        @JvmField
        val REMINDER_DELAY_MSEC: Long = TimeUnit.DAYS.toMillis(30)

        private lateinit var context: Context

        /** Keeps the application context the reminder is scheduled with. */
        @JvmStatic
        fun init(context: Context) {
            this.context = context.applicationContext
        }

        /**
         * Schedules the reminder from now, in place of one already scheduled.
         */
        @JvmStatic
        fun scheduleInitialReminder() {
            // setPersisted requires the RECEIVE_BOOT_COMPLETED permission, without which schedule
            // throws.
            context.getSystemService(JobScheduler::class.java).schedule(
                JobInfo.Builder(JOB_ID, ComponentName(context, UpdateProfileJob::class.java))
                    .setMinimumLatency(REMINDER_DELAY_MSEC)
                    .setPersisted(true)
                    .build())
        }
    }
}
