/*
 * Wraps a container inspection in a Hystrix command. The injected Factory pairs the shared
 * DockerClient with per-call settings from CommandPropertiesFactory, keyed on the container id and
 * the label "inspect". Hystrix calls run() when the command executes, and run() returns the
 * inspection response as the command's result.
 */
package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.netflix.hystrix.HystrixCommand;

import javax.inject.Inject;

class InspectContainerCommand extends HystrixCommand<InspectContainerResponse> {
  private final String containerId;
  private final DockerClient dockerClient;

  private InspectContainerCommand(final String containerId, final DockerClient dockerClient, final HystrixCommand.Setter
      commandParams) {
    super(commandParams);
    this.containerId = containerId;
    this.dockerClient = dockerClient;
  }


  @Override
  protected InspectContainerResponse run() throws Exception {
    // exec() is synchronous here, so a failure such as an unknown id surfaces as an exception that
    // Hystrix counts as a failed run.
    return dockerClient
        .inspectContainerCmd(containerId)
        .exec();
  }

  public static final class Factory {
    private final DockerClient dockerClient;
    private final CommandPropertiesFactory cpFactory;

    @Inject
    protected Factory(DockerClient dockerClient, CommandPropertiesFactory cpFactory) {
      this.dockerClient = dockerClient;
      this.cpFactory = cpFactory;
    }

    public InspectContainerCommand create(final String containerId) {
      HystrixCommand.Setter setter = cpFactory.create(containerId, "inspect");
      return new InspectContainerCommand(containerId, dockerClient, setter);
    }
  }
}
