package concurrency

import java.util.concurrent.ThreadFactory

/**
 * Makes the threads of the worker pool: each new thread runs the task it is given.
 */
class WorkerThreadFactory : ThreadFactory {
    /**
     * A plain Thread gets the default name "Thread-N" and is a daemon only if the creating thread
     * is.
     */
    override fun newThread(r: Runnable): Thread = Thread(r)
}
