package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.PortBinding;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.Volume;
import com.netflix.hystrix.HystrixCommand;

import welvenex.docker.CreateParams;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Creates a Docker container from an image as a Hystrix command, translating CreateParams into a
 * docker-java create call. run always attaches stdout and stderr and adds volume binds when any
 * are given. With no port bindings it publishes every exposed port; otherwise it exposes and binds
 * each requested TCP port on all interfaces. An optional command overrides the image default, and
 * the engine's new container id is returned.
 */
class CreateContainerCommand extends HystrixCommand<String> {

    /**
     * Host address meaning every network interface, used for each port binding.
     */
    private static final String ALL_INTERFACES = "0.0.0.0";

    private final String imageId;
    private final CreateParams params;
    private final DockerClient dockerClient;

    protected CreateContainerCommand(final String imageName, final CreateParams params,
        final DockerClient dockerClient, final Setter commandParams) {
        super(commandParams);
        imageId = imageName;
        this.params = params;
        this.dockerClient = dockerClient;
    }

    @Override
    protected String run() throws Exception {
        final CreateContainerCmd createCmd = dockerClient.createContainerCmd(imageId);
        createCmd.withAttachStderr(true).withAttachStdout(true);
        if (!params.getBinds().isEmpty()) {
            createCmd.withBinds(createBinds());
        }
        if (params.getPortBinds().isEmpty()) {
            // With no explicit bindings, the engine maps each port exposed by the image to a
            // random host port.
            createCmd.withPublishAllPorts(true);
        } else {
            createCmd.withExposedPorts(createExposedPorts()).withPortBindings(createPorts());
        }
        if (params.getCommand().isPresent()) {
            createCmd.withCmd(params.getCommand().get());
        }
        return createCmd.exec().getId();
    }

    private List<Bind> createBinds() {
        // Each bind maps a host path onto a volume at the container path, e.g. "/data" to
        // "/var/lib".
        return params.getBinds().stream().map(b -> new Bind(b.getLocalPath(), new Volume(b.getContainerPath())))
            .collect(Collectors.toList());
    }

    private List<ExposedPort> createExposedPorts() {
        return params.getPortBinds().stream().map(pb -> ExposedPort.tcp(pb.getInternalPort())).collect(Collectors.toList());
    }

    private Ports createPorts() {
        // Each binding pairs the host side from asPortBinding with the internal TCP port.
        final Ports result = new Ports();
        params.getPortBinds().stream()
            .map(pr -> new PortBinding(asPortBinding(pr.getExternalPort()), ExposedPort.tcp(pr.getInternalPort())))
            .forEach(result::add);
        return result;
    }

    private Ports.Binding asPortBinding(final int externalPort) {
        if (externalPort == -1) {
            return Ports.Binding.bindIp(ALL_INTERFACES);
        }
        return Ports.Binding.bindIpAndPort(ALL_INTERFACES, externalPort);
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

        /**
         * The image to create from also becomes the Hystrix group key.
         */
        public CreateContainerCommand create(final String imageName, final CreateParams params) {
            final Setter setter = cpFactory.create(imageName, "create");
            return new CreateContainerCommand(imageName, params, dockerClient, setter);
        }
    }
}
