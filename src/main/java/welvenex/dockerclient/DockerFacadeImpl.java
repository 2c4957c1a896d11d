/*
 * Implements DockerFacade by handing each call to the matching command factory and returning the
 * new Hystrix command without running it. Callers run the command themselves, for example through
 * execute, which blocks until the Docker call finishes; queue or observe run it asynchronously.
 * Every call builds a fresh command object, since a Hystrix command instance can be executed only
 * once. The create, build and copy commands use the docker-java client, while the log command uses
 * the Spotify client.
 */
package welvenex.dockerclient;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.netflix.hystrix.HystrixExecutable;

import welvenex.docker.CreateParams;
import welvenex.docker.DockerFacade;
import welvenex.docker.LogEntry;
import welvenex.docker.LogParams;

import java.io.File;
import java.util.stream.Stream;

import javax.inject.Inject;

class DockerFacadeImpl implements DockerFacade {

    /**
     * One injected factory per facade operation, kept for the life of this instance.
     */
    private final CreateContainerCommand.Factory createContainerCommandFactory;
    private final StartContainerCommand.Factory startContainerCommandFactory;
    private final StopContainerCommand.Factory stopContainerCommandFactory;
    private final InspectContainerCommand.Factory inspectContainerCommandFactory;
    private final PullImageCommand.Factory pullImageCommandFactory;
    private final BuildImageCommand.Factory buildImageCommandFactory;
    private final RemoveImageCommand.Factory removeImageCommandFactory;
    private final GetContainerLogsCommand.Factory getContainerLogsCommandFactory;
    private final CopyFileCommand.Factory copyFileCommandFactory;

    @Inject
    protected DockerFacadeImpl(final CreateContainerCommand.Factory createContainerCommandFactory,
        final StartContainerCommand.Factory startContainerCommandFactory,
        final StopContainerCommand.Factory stopContainerCommandFactory,
        final InspectContainerCommand.Factory inspectContainerCommandFactory,
        final PullImageCommand.Factory pullImageCommandFactory,
        final BuildImageCommand.Factory buildImageCommandFactory,
        final RemoveImageCommand.Factory removeImageCommandFactory,
        final GetContainerLogsCommand.Factory getContainerLogsCommandFactory,
        final CopyFileCommand.Factory copyFileCommandFactory) {

        this.createContainerCommandFactory = createContainerCommandFactory;
        this.startContainerCommandFactory = startContainerCommandFactory;
        this.stopContainerCommandFactory = stopContainerCommandFactory;
        this.inspectContainerCommandFactory = inspectContainerCommandFactory;
        this.pullImageCommandFactory = pullImageCommandFactory;
        this.buildImageCommandFactory = buildImageCommandFactory;
        this.removeImageCommandFactory = removeImageCommandFactory;
        this.getContainerLogsCommandFactory = getContainerLogsCommandFactory;
        this.copyFileCommandFactory = copyFileCommandFactory;
    }

    @Override
    public HystrixExecutable<String> createContainer(final String imageName, final CreateParams params) {
        // Nothing runs yet: the container exists only after the caller executes the command, which
        // returns the new id.
        return createContainerCommandFactory.create(imageName, params);
    }

    public HystrixExecutable<Void> startContainer(final String containerId) {
        // Like every method here, this only builds the command; the start happens when it is
        // executed.
        return startContainerCommandFactory.create(containerId);
    }

    public HystrixExecutable<Void> stopContainer(final String containerId) {
        return stopContainerCommandFactory.create(containerId);
    }

    public HystrixExecutable<InspectContainerResponse> inspectContainer(final String containerId) {
        return inspectContainerCommandFactory.create(containerId);
    }

    @Override
    public HystrixExecutable<Void> pullImage(final String imageName) {
        // A pull yields no value, so the command type is Void; ContainerInitialiserImpl then uses
        // the image name itself as the id.
        return pullImageCommandFactory.create(imageName);
    }

    @Override
    public HystrixExecutable<String> buildImage(final String imageName, final File workingDirectory) {
        // Executing this returns the built image id, which the create step uses in place of an
        // image name.
        return buildImageCommandFactory.create(imageName, workingDirectory);
    }

    public HystrixExecutable<Void> removeImage(final String imageName) {
        return removeImageCommandFactory.create(imageName);
    }

    public HystrixExecutable<Stream<LogEntry>> readLogs(final String containerId, final LogParams params) {
        // The log command reads the whole log into memory before its stream is returned.
        return getContainerLogsCommandFactory.create(containerId, params);
    }

    /**
     * The local path is on the host and the remote path is the destination inside the container.
     */
    @Override
    public HystrixExecutable<Void> copyFile(final String containerId, final String localPath, final String remotePath) {

        // The group key is the container id, so every copy into the same container shares one
        // Hystrix group.
        return copyFileCommandFactory.create(containerId, localPath, remotePath);
    }
}
