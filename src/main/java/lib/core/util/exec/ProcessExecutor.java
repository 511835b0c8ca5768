package lib.core.util.exec;

import app.errors.RepoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs an external command to its end. Standard output and error go to the given streams, or are
 * read and dropped when a stream is null.
 */
public class ProcessExecutor {

    public static int execute(List command, File workingDirectory, OutputStream out, OutputStream err) throws RepoException {
        return execute(command, workingDirectory, Collections.emptyMap(), out, err);
    }

    /**
     * The given variables are added to the inherited environment, replacing any of the same name.
     */
    public static int execute(List command, File workingDirectory, Map environment, OutputStream out, OutputStream err) throws RepoException {
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(workingDirectory);
        builder.environment().putAll(environment);
        try {
            Process process = builder.start();
            process.getOutputStream().close();
            Thread errorPump = pump(process.getErrorStream(), err);
            pump(process.getInputStream(), out).join();
            errorPump.join();
            return process.waitFor();
        } catch (IOException e) {
            throw new RepoException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RepoException(e);
        }
    }

    private static Thread pump(final InputStream in, final OutputStream target) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    for (int r; (r = in.read(buffer)) >= 0;) {
                        if (target != null) {
                            target.write(buffer, 0, r);
                        }
                    }
                } catch (IOException e) {
                    // the process has gone; what was read is kept
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
