/*
 * Runs a background update check when the system starts the job, but only when automatic updates
 * are enabled.
 */
package de.jalvonix.cuddmi

import android.app.job.JobParameters
import android.app.job.JobService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class UpdateJobService : JobService() {
    private var work: Job? = null
    override fun onStartJob(params: JobParameters): Boolean {
        // Returning true below tells the system that work continues on this coroutine until
        // jobFinished is called.
        work = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val updates = AppUpdates.get(this@UpdateJobService)
            // A failed check is kept in the state; it must not end the process.
            if (updates.state.value.automatic) runCatching { updates.check(true) }
            jobFinished(params, false)
        }
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean {
        // A cancelled coroutine never calls jobFinished, and returning true asks the system to
        // reschedule.
        work?.cancel()
        return true
    }
    override fun onDestroy() {
        work?.cancel()
        super.onDestroy()
    }
}
