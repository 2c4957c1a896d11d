package welvenex.container.spec;

import welvenex.container.Container;
import welvenex.docker.DockerFacade;

import java.util.Optional;

/**
 * A check run after a container starts; the caller writes it, for example to wait for a log line.
 */
public interface Wait {

    /**
     * Returning a failure makes start throw with its message, and the waits after it don't run.
     */
    Status wait(DockerFacade docker, Container container);

    final class Status {
        private final String failureMessage;

        private Status(final String failureMessage) {
            this.failureMessage = failureMessage;
        }

        public static Status success() {
            return new Status(null);
        }

        /**
         * A null message gives a status that does not count as failed.
         */
        public static Status failure(final String message) {
            return new Status(message);
        }

        public boolean failed() {
            return failureMessage != null;
        }

        public Optional<String> failureMessage() {
            return Optional.ofNullable(failureMessage);
        }
    }
}
