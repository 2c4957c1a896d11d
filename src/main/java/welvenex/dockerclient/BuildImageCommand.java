/*
 * Builds a Docker image as a Hystrix command. run asks the docker-java client to build the given
 * directory, tags the result with the image name and waits for the image id. Instances come only
 * from the nested Factory, which supplies the shared client and the command settings.
 */
package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.core.command.BuildImageResultCallback;
import com.netflix.hystrix.HystrixCommand;

import java.io.File;

import javax.inject.Inject;

class BuildImageCommand extends HystrixCommand<String> {

    private final String imageName;
    private final File workingDirectory;
    private final DockerClient dockerClient;

    private BuildImageCommand(final String imageName, final File workingDirectory,
        final DockerClient dockerClient, final Setter commandParams) {
        super(commandParams);
        this.imageName = imageName;
        this.workingDirectory = workingDirectory;
        this.dockerClient = dockerClient;
    }

    @Override
    protected String run() throws Exception {
        // awaitImageId blocks until the build completes, so executing the command returns a
        // finished image id.
        return dockerClient.buildImageCmd(workingDirectory).withTag(imageName)
            .exec(new BuildImageResultCallback()).awaitImageId();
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

        public BuildImageCommand create(final String imageName, final File workingDirectory) {
            // The image name serves as the Hystrix group key and "build" as the command key.
            final Setter setter = cpFactory.create(imageName, "build");
            return new BuildImageCommand(imageName, workingDirectory, dockerClient, setter);
        }
    }
}
