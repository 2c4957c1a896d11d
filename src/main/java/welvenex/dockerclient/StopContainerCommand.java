/*
 * Stops a container as a Hystrix command. run() first inspects the container and, only if it is
 * running, kills it and then force-removes it. The injected Factory builds settings from the
 * container id with the label "stop".
 */
package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.netflix.hystrix.HystrixCommand;

import javax.inject.Inject;

class StopContainerCommand extends HystrixCommand<Void> {
  private final String containerId;
  private final DockerClient dockerClient;

  private StopContainerCommand(final String containerId, final DockerClient dockerClient, final HystrixCommand.Setter
      commandParams) {
    super(commandParams);
    this.containerId = containerId;
    this.dockerClient = dockerClient;
  }


  @Override
  protected Void run() throws Exception {
    boolean containerIsRunning = dockerClient
        .inspectContainerCmd(containerId).exec().getState().getRunning();

    // A container that is not running is left in place: nothing is killed or removed, and run()
    // returns at once.
    if (!containerIsRunning) {
      return null;
    }

    dockerClient
        .killContainerCmd(containerId)
        .exec();

    // Force removal deletes the container even if it has not fully exited after the kill, so the
    // id does not linger.
    dockerClient
        .removeContainerCmd(containerId)
        .withForce(true)
        .exec();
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

    public StopContainerCommand create(final String containerId) {
      HystrixCommand.Setter setter = cpFactory.create(containerId, "stop");
      return new StopContainerCommand(containerId, dockerClient, setter);
    }
  }
}
