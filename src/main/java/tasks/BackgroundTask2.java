package tasks;

/** Runs doInBackground once on a thread of its own. */
public abstract class BackgroundTask2 {

    public abstract void doInBackground();

    public final void execute() {
        new Thread(new Runnable() {
            public void run() {
                doInBackground();
            }
        }).start();
    }
}
