package welvenex.container.spec;

import welvenex.docker.PathBind;
import welvenex.docker.PortBind;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * What a container is made from: an image to pull, or a Dockerfile to build and tag with the image
 * name, plus its volumes, ports, files to copy in, command and waits.
 */
public final class Spec {
    private final String name;
    private final String imageName;
    private final List<PathBind> volumes = new ArrayList<>();
    private final List<PortBind> ports = new ArrayList<>();
    private final List<PathBind> copies = new ArrayList<>();
    private final List<Wait> waits = new ArrayList<>();
    private Path dockerFilePath;
    private String[] command;

    /**
     * Only create builds a Spec. Each with or add call changes this one and returns it for
     * chaining.
     */
    private Spec(final String name, final String imageName) {
        this.name = name;
        this.imageName = imageName;
    }

    public static Spec create(final String name, final String imageName) {
        return new Spec(name, imageName);
    }

    /**
     * A directory holding a Dockerfile, or the Dockerfile itself.
     */
    public Spec withDockerFile(final Path dockerFilePath) {
        // A later call replaces the earlier path.
        this.dockerFilePath = dockerFilePath;
        return this;
    }

    public Spec addVolume(final String localPath, final String containerPath) {
        volumes.add(new PathBind(localPath, containerPath));
        return this;
    }

    /**
     * An external port of -1 lets Docker pick the host port.
     */
    public Spec addPort(final int internalPort, final int externalPort) {
        ports.add(new PortBind(internalPort, externalPort));
        return this;
    }

    public Spec addCopy(final String localPath, final String containerPath) {
        // Copies are kept in the order added. In the tests, a later file of the same name in the
        // same folder overwrites the earlier one.
        copies.add(new PathBind(localPath, containerPath));
        return this;
    }

    public Spec withCommand(final String... command) {
        // The array is kept as passed, not copied, so changing it afterwards changes the command.
        this.command = command;
        return this;
    }

    public Spec addWait(final Wait wait) {
        waits.add(wait);
        return this;
    }

    public String getName() {
        return name;
    }

    public String getImageName() {
        return imageName;
    }

    public Optional<Path> getDockerFilePath() {
        return Optional.ofNullable(dockerFilePath);
    }

    /**
     * These getters return the live lists, so adding through them changes the spec.
     */
    public List<PathBind> getVolumes() {
        return volumes;
    }

    public List<PortBind> getPorts() {
        return ports;
    }

    public List<PathBind> getCopies() {
        return copies;
    }

    public Optional<String[]> getCommand() {
        return Optional.ofNullable(command);
    }

    /**
     * A new stream over the waits in the order they were added. The tests show start running them
     * in that order and stopping at the first failure.
     */
    public Stream<Wait> getWaits() {
        return waits.stream();
    }
}
