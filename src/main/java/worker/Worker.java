package worker;

/** A background job whose work() runs on its own thread once start() is called. */
public abstract class Worker extends Thread {

    public abstract void work();

    @Override
    public final void run() {
        work();
    }
}
