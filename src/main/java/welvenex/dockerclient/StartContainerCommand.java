/*
 * Starts an existing container as a Hystrix command. The injected Factory builds per-call settings
 * from the container id with the label "start" and shares one DockerClient. run() sends a single
 * start request and yields no result.
 */
package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.netflix.hystrix.HystrixCommand;

import javax.inject.Inject;

class StartContainerCommand extends HystrixCommand<Void> {
  private final String containerId;
  private final DockerClient dockerClient;

  private StartContainerCommand(final String containerId, final DockerClient dockerClient, final HystrixCommand.Setter
      commandParams) {
    super(commandParams);
    this.containerId = containerId;
    this.dockerClient = dockerClient;
  }

  @Override
  protected Void run() throws Exception {
    // The container must already exist under this id; if it does not, exec() throws and the
    // command run fails.
    dockerClient.startContainerCmd(containerId).exec();
    return null;
  }


  public static final class Factory {
    private final DockerClient dockerClient;
    private final CommandPropertiesFactory cpFactory;

    @Inject
    protected Factory(DockerClient dockerClient, CommandPropertiesFactory cpFactory) {
      this.dockerClient = dockerClient;
      this.cpFactory = cpFactory;
    }

    public StartContainerCommand create(final String containerId) {
      HystrixCommand.Setter setter = cpFactory.create(containerId, "start");
      return new StartContainerCommand(containerId, dockerClient, setter);
    }
  }

}
