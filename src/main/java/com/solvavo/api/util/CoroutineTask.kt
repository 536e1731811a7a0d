/*
 * Runs a background computation with pre and post hooks: execute launches on the main dispatcher,
 * calls onPreExecute, runs doInBackground on the IO dispatcher, then hands its result to
 * onPostExecute back on main. cancel and isFinished act on the stored job and log instead if
 * execute never ran.
 */
package com.solvavo.api.util

import com.solvavo.android.KonyApplication
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CoroutineTask<Params, Progress, Result> {

    /**
     * Each execute call overwrites this, so cancel and isFinished see only the latest launch.
     */
    private lateinit var job: Job
    private val tag = "CoroutineAsyncTask"

    protected abstract fun doInBackground(vararg params: Params): Result
    protected open fun onPostExecute(result: Result) {}
    protected open fun onPreExecute() {}
    protected open fun onCancelled() {}

    fun execute(vararg params: Params) {
        job = CoroutineScope(Dispatchers.Main).launch {
            onPreExecute()
            val result = withContext(Dispatchers.IO) {
                doInBackground(*params)
            }
            onPostExecute(result)
        }
    }

    fun cancel() {
        try {
            if (::job.isInitialized) {
                job.cancel()
                // onCancelled runs on the caller's thread right after cancellation is requested,
                // even if the job had already completed.
                onCancelled()
            } else {
                KonyApplication.getKonyLoggerInstance().log(2, tag, "lateinit property job has not been initialized")
            }
        } catch (e: CancellationException) {
            KonyApplication.getKonyLoggerInstance().log(2, tag, e.message)
        } catch (e: IllegalStateException) {
            KonyApplication.getKonyLoggerInstance().log(2, tag, e.message)
        }
    }

    fun isFinished(): Boolean {
        return if (::job.isInitialized) {
            job.isCompleted
        } else {
            KonyApplication.getKonyLoggerInstance().log(2, tag, "lateinit property job has not been initialized")
            // A task whose execute was never called counts as finished.
            true
        }
    }
}
