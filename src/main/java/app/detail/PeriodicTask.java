package app.detail;

import android.os.Handler;

/**
 * Runs task on the thread whose Looper backs the Handler. The first run happens one interval after
 * start().
 */
public class PeriodicTask {

    private Handler handler;
    private Runnable tick;
    private Runnable task;
    private int interval;
    private boolean running;

    // Constructor
    public PeriodicTask(int interval, Runnable task) {
        this.interval = interval;
        setTask(task);
        // Handler() binds to the constructing thread's Looper, so construct this on a thread that
        // has one.
        handler = new Handler();
    }

    // Setter for the task
    public void setTask(Runnable task) {
        if (task == null) return;
        this.task = task;

        // Create a new Runnable that runs the current task and reschedules the current tick
        this.tick = new Runnable() {
            @Override
            public void run() {
                // a tick left over from before stop(), or from before setTask(), runs nothing
                if (PeriodicTask.this.task == null || !running) return;
                PeriodicTask.this.task.run();
                // Rescheduling happens only after the task returns, so interval is the gap between
                // runs, not a fixed rate; a task that called stop() is not rescheduled.
                if (running) handler.postDelayed(tick, interval);
            }
        };
    }

    // Start the periodic task
    public void start() {
        // The running flag keeps repeated start() calls from scheduling tick twice.
        if (running) return;
        handler.postDelayed(tick, interval);
        running = true;
    }

    // Stop the periodic task
    public void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }

    // True between start() and stop()
    public boolean isActive() {
        return running;
    }
}
