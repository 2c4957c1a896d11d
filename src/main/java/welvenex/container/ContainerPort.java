/*
 * Holds one published port as immutable values: the host IP and host port as strings and the
 * container's port as an int; the tests expect a non-empty host port even when Docker chose it.
 */
package welvenex.container;

/**
 * A container port as published on the host.
 */
public final class ContainerPort {
    private final String hostIp;
    private final String hostPort;
    private final int internalPort;

    public ContainerPort(final String hostIp, final String hostPort, final int internalPort) {
        this.hostIp = hostIp;
        this.hostPort = hostPort;
        this.internalPort = internalPort;
    }

    public String getHostIp() {
        return hostIp;
    }

    public String getHostPort() {
        return hostPort;
    }

    public int getInternalPort() {
        return internalPort;
    }
}
