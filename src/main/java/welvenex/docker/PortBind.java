package welvenex.docker;

/**
 * A container port and the host port it is published on; -1 lets Docker pick the host port.
 */
public final class PortBind {
    private final int internalPort;
    private final int externalPort;

    /**
     * addPort(8080, 18080) gives internal 8080 and external 18080: the container's port 8080 on
     * host port 18080.
     */
    public PortBind(final int internalPort, final int externalPort) {
        this.internalPort = internalPort;
        this.externalPort = externalPort;
    }

    public int getInternalPort() {
        return internalPort;
    }

    public int getExternalPort() {
        return externalPort;
    }
}
