package task;

/** Runs doWork once on a thread of its own. */
public abstract class WorkerTask {

    public abstract void doWork();

    public final void execute() {
        new Thread(new Runnable() {
            public void run() {
                doWork();
            }
        }).start();
    }
}
