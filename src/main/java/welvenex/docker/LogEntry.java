package welvenex.docker;

/**
 * One line of a container's log and the stream it came from.
 */
public final class LogEntry {

    public enum EntryType {
        /**
         * OUT lines came from stdout, ERR lines from stderr.
         */
        OUT, ERR
    }

    private final EntryType type;
    /**
     * The line without its trailing newline, as the tests compare it.
     */
    private final String message;

    public LogEntry(final EntryType type, final String message) {
        this.type = type;
        this.message = message;
    }

    public EntryType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
