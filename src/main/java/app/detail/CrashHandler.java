package app.detail;

import android.app.Activity;
import android.os.Process;

import com.daltetro.forumslader.Forumslader;

/**
 * Shows an uncaught exception in ExceptionActivity, then ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Forumslader.reportError(activity, e, "");
        Process.killProcess(Process.myPid());
    }
}
