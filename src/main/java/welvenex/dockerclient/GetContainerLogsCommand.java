/*
 * Reads a container's logs through the Spotify client as a Hystrix command and returns them as a
 * stream of LogEntry values. run turns LogParams into client options, opens the log stream, and
 * converts each message into an entry tagged OUT or ERR with its line breaks removed. The stream
 * is closed before returning. Because entries are collected into a list first, the returned stream
 * does not depend on the closed connection. The nested Factory keys each command by container id.
 */
package welvenex.dockerclient;

import com.netflix.hystrix.HystrixCommand;
import com.spotify.docker.client.DockerClient;
import com.spotify.docker.client.LogMessage;
import com.spotify.docker.client.LogStream;
import com.spotify.docker.client.exceptions.DockerException;

import welvenex.docker.LogEntry;
import welvenex.docker.LogParams;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javax.inject.Inject;

class GetContainerLogsCommand extends HystrixCommand<Stream<LogEntry>> {

    private final String containerId;
    private final LogParams params;
    private final DockerClient dockerClient;

    private GetContainerLogsCommand(final String containerId, final LogParams params,
        final DockerClient dockerClient, final Setter commandParams) {
        super(commandParams);
        this.containerId = containerId;
        // Params are required because every run builds its options from them.
        this.params = Objects.requireNonNull(params);
        this.dockerClient = dockerClient;
    }

    @Override
    protected Stream<LogEntry> run() throws Exception {
        final List<LogEntry> result = new LinkedList<>();
        try (final LogStream stream = getLogStream()) {
            stream.forEachRemaining(lm -> result.add(new LogEntry(streamToType(lm.stream()), getEntryMessage(lm))));
        }
        return result.stream();
    }

    private LogStream getLogStream() throws DockerException, InterruptedException {
        final List<DockerClient.LogsParam> logParams = buildLogParams();
        // Throws when no option is set, e.g. LogParams with stdout, stderr and timestamps all off
        // and a tail of 0.
        if (logParams.isEmpty()) {
            throw new IllegalStateException("Expecting params");
        }
        return dockerClient.logs(containerId, logParams.toArray(new DockerClient.LogsParam[] {}));
    }

    private List<DockerClient.LogsParam> buildLogParams() {
        final List<DockerClient.LogsParam> result = new LinkedList<>();
        if (params.isWithStdOut()) {
            result.add(DockerClient.LogsParam.stdout());
        }
        if (params.isWithStdErr()) {
            result.add(DockerClient.LogsParam.stderr());
        }
        if (params.isWithTimestamps()) {
            result.add(DockerClient.LogsParam.timestamps());
        }
        // A tail limit is passed only when it is positive; otherwise no line limit is sent.
        if (params.getTail() > 0) {
            result.add(DockerClient.LogsParam.tail(params.getTail()));
        }
        return result;
    }

    private LogEntry.EntryType streamToType(final LogMessage.Stream s) {
        switch (s) {
            case STDERR:
                return LogEntry.EntryType.ERR;
            case STDOUT:
                return LogEntry.EntryType.OUT;
            // Only stdout and stderr frames are expected; any other stream type fails the whole
            // read.
            default:
                throw new IllegalStateException("Unknown value: " + s);
        }
    }

    private String getEntryMessage(final LogMessage lm) {
        final byte[] bytes;
        // When the buffer has a backing array that array is used directly; otherwise the remaining
        // bytes are copied out.
        if (lm.content().hasArray()) {
            bytes = lm.content().array();
        } else {
            bytes = new byte[lm.content().remaining()];
            lm.content().get(bytes);
        }
        // Decoded with the platform default charset, then every CR and LF is removed, so "a\r\n"
        // becomes "a".
        final String string = new String(bytes);
        return string.replace("\n", "").replace("\r", "");
    }

    public static final class Factory {
        private final DockerClient dockerClient;
        private final CommandPropertiesFactory cpFactory;

        @Inject
        protected Factory(final DockerClient dockerClient,
            final CommandPropertiesFactory commandPropertiesFactory) {
            this.dockerClient = dockerClient;
            this.cpFactory = commandPropertiesFactory;
        }

        public GetContainerLogsCommand create(final String containerId, final LogParams params) {
            // The container id is the group key and "getlogs" the command key.
            final Setter setter = cpFactory.create(containerId, "getlogs");
            return new GetContainerLogsCommand(containerId, params, dockerClient, setter);
        }
    }
}
