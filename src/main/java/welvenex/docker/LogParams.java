/*
 * Builds log-reading options through chained setters on an instance from create; every flag starts
 * false.
 */
package welvenex.docker;

/**
 * Which of a container's logs to read: the streams, timestamps, and the last lines only (tail).
 */
public final class LogParams {
    private boolean stdOut;
    private boolean stdErr;
    private boolean timestamps;
    private int tail;

    private LogParams() {
    }

    public static LogParams create() {
        return new LogParams();
    }

    public LogParams withStdOut() {
        stdOut = true;
        return this;
    }

    public LogParams withStdErr() {
        stdErr = true;
        return this;
    }

    public LogParams withTimestamps() {
        timestamps = true;
        return this;
    }

    /**
     * Tail stays 0 unless it is set here; DockerFacadeTest shows withTail(1) keeping only the last
     * stdout line, and a read with no stream chosen failing.
     */
    public LogParams withTail(final int tail) {
        this.tail = tail;
        return this;
    }

    public boolean isWithStdOut() {
        return stdOut;
    }

    public boolean isWithStdErr() {
        return stdErr;
    }

    public boolean isWithTimestamps() {
        return timestamps;
    }

    public int getTail() {
        return tail;
    }
}
