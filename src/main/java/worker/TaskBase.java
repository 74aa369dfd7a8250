package worker;

/** A background job: run() on a thread of its own, started by start() or launch(). */
public abstract class TaskBase extends Thread {

    public final void launch() {
        start();
    }
}
