/*
 * Declares the Docker operations; each returns a Hystrix command, and nothing reaches the engine
 * until execute runs it. In the tests, a failed call comes out of execute as a RuntimeException
 * whose cause is the docker-java exception.
 */
package welvenex.docker;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.netflix.hystrix.HystrixExecutable;

import java.io.File;
import java.util.stream.Stream;

/**
 * The Docker calls the library makes; each returns a Hystrix command that runs when executed.
 */
public interface DockerFacade {

    /**
     * Its result is the new container's id, the key that the other container calls take.
     */
    HystrixExecutable<String> createContainer(String imageName, CreateParams params);

    HystrixExecutable<Void> startContainer(String containerId);

    HystrixExecutable<Void> stopContainer(String containerId);

    HystrixExecutable<InspectContainerResponse> inspectContainer(String containerId);

    HystrixExecutable<Void> pullImage(String imageName);

    HystrixExecutable<String> buildImage(String imageName, File workingDirectory);

    HystrixExecutable<Void> removeImage(String imageName);

    HystrixExecutable<Stream<LogEntry>> readLogs(String containerId, LogParams params);

    HystrixExecutable<Void> copyFile(String containerId, String localPath, String remotePath);
}
