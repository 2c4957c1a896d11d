package welvenex.docker;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * What a container is created with: binds, port bindings and an optional command.
 */
public final class CreateParams {
    private final List<PathBind> binds = new ArrayList<>();
    private final List<PortBind> portBinds = new ArrayList<>();
    /**
     * Stays null until withCommand is called; until then getCommand is empty.
     */
    private String[] command;

    private CreateParams() {
    }

    public static CreateParams create() {
        return new CreateParams();
    }

    /**
     * Asks for stderr; container creation attaches both streams in any case.
     */
    public CreateParams withStdErr() {
        return this;
    }

    /**
     * Asks for stdout; container creation attaches both streams in any case.
     */
    public CreateParams withStdOut() {
        return this;
    }

    public CreateParams withCommand(final String... command) {
        // The array is kept as passed, not copied.
        this.command = command;
        return this;
    }

    public CreateParams addBind(final String localPath, final String containerPath) {
        binds.add(new PathBind(localPath, containerPath));
        return this;
    }

    public CreateParams addPortBinding(final int internalPort, final int externalPort) {
        // An external port of -1 leaves the host port to Docker, as in Spec.addPort.
        portBinds.add(new PortBind(internalPort, externalPort));
        return this;
    }

    /**
     * Both lists are returned live, in the order the binds were added.
     */
    public List<PathBind> getBinds() {
        return binds;
    }

    public List<PortBind> getPortBinds() {
        return portBinds;
    }

    public Optional<String[]> getCommand() {
        return Optional.ofNullable(command);
    }
}
