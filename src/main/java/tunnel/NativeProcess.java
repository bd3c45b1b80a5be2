package tunnel;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs a bundled native program (soh) on its own thread and keeps it running: when it exits it is started again
 * after a second, until stop(). Its output goes to the log. A program that can't be started ends the thread.
 */
public class NativeProcess {
    public final Thread thread;
    private final String[] command;
    /**
     * volatile, because the guard thread writes these and stop() reads or writes them from another
     * thread.
     */
    private volatile Process process;
    private volatile boolean stopped;

    public NativeProcess(String... command) {
        this.command = command;
        // The thread is not started here. The owner calls thread.start().
        this.thread = new Thread(this::guard, "NativeProcess");
    }

    private void guard() {
        try {
            while (!stopped) {
                // stderr is merged into stdout, so one reader drains both and the program never
                // blocks on a full pipe.
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // This blocks until the program closes its output, normally when it exits.
                for (String line; (line = out.readLine()) != null; ) {
                    Log.v("NativeProcess", line);
                }
                Log.w("NativeProcess", command[0] + " exited with " + process.waitFor());
                // The one-second pause keeps a program that exits at once from restarting in a
                // tight loop.
                Thread.sleep(1000L);
            }
        } catch (IOException e) {
            // The read failure caused by stop() destroying the process is not logged.
            if (!stopped) Log.e("NativeProcess", "Unable to run " + command[0], e);
        } catch (InterruptedException e) {
            // stop()
        }
    }

    public void stop() {
        stopped = true;
        thread.interrupt();
        // interrupt() cannot wake a blocked read, but destroy() closes the pipe, which ends the
        // read.
        if (process != null) process.destroy();
    }
}
