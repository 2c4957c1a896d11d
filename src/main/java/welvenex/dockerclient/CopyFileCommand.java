/*
 * Copies a host file or directory into a container as a Hystrix command, using docker-java's
 * archive copy. The nested Factory creates each command with the shared client and settings. run
 * returns null because the command has no result.
 */
package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.netflix.hystrix.HystrixCommand;

import javax.inject.Inject;

class CopyFileCommand extends HystrixCommand<Void> {

    private final String containerId;
    private final String localPath;
    private final String remotePath;
    private final DockerClient dockerClient;

    private CopyFileCommand(final String containerId, final String localPath, final String remotePath,
        final DockerClient dockerClient, final Setter commandParams) {
        super(commandParams);
        this.containerId = containerId;
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.dockerClient = dockerClient;
    }

    @Override
    protected Void run() throws Exception {
        // withHostResource names the host path and withRemotePath the destination path inside the
        // container.
        dockerClient.copyArchiveToContainerCmd(containerId).withHostResource(localPath).withRemotePath(remotePath).exec();
        return null;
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

        public CopyFileCommand create(final String containerId, final String localPath, final String remotePath) {
            // The group key is the container id and the command key joins both paths with an
            // underscore, e.g. "/a" and "/b" give "/a_/b".
            final Setter setter = cpFactory.create(containerId, localPath + "_" + remotePath);
            return new CopyFileCommand(containerId, localPath, remotePath, dockerClient, setter);
        }
    }
}
