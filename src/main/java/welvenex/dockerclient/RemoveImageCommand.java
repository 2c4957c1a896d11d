/*
 * Removes an image by name as a Hystrix command. The injected Factory supplies the DockerClient
 * and builds command settings from the image name with the label "remove". run() issues one
 * synchronous removal and returns no result.
 */
package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.netflix.hystrix.HystrixCommand;

import javax.inject.Inject;

class RemoveImageCommand extends HystrixCommand<Void> {
  private final String imageName;
  private final DockerClient dockerClient;

  private RemoveImageCommand(final String imageName, final DockerClient dockerClient, final HystrixCommand
      .Setter commandParams) {
    super(commandParams);
    this.imageName = imageName;
    this.dockerClient = dockerClient;
  }


  @Override
  protected Void run() throws Exception {
    dockerClient.removeImageCmd(imageName).exec();
    // A Void command must still return a value, and null is the only value of Void.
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

    public RemoveImageCommand create(final String imageName) {
      HystrixCommand.Setter setter = cpFactory.create(imageName, "remove");
      return new RemoveImageCommand(imageName, dockerClient, setter);
    }
  }
}
