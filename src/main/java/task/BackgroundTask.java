package task;

/** Runs work once on a thread of its own. */
public abstract class BackgroundTask {

    public abstract void work();

    public final void execute() {
        new Thread(new Runnable() {
            public void run() {
                work();
            }
        }).start();
    }
}
