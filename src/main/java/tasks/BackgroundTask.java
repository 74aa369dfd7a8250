package tasks;

/** Runs doWork once on a thread of its own: the worker task, under the name its callers use. */
public abstract class BackgroundTask extends task.WorkerTask {
}
