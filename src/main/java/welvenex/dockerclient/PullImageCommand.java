package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.core.command.PullImageResultCallback;
import com.netflix.hystrix.HystrixCommand;

import javax.inject.Inject;

/**
 * Hystrix command that pulls an image, blocks until the pull stream finishes and fails unless it
 * reports success.
 */
class PullImageCommand extends HystrixCommand<Void> {
  private final String imageName;
  private final DockerClient dockerClient;

  private PullImageCommand(final String imageName, final DockerClient dockerClient, final HystrixCommand.Setter commandParams) {
    super(commandParams);
    this.imageName = imageName;
    this.dockerClient = dockerClient;
  }


  @Override
  protected Void run() throws Exception {
    // exec only starts the pull asynchronously, so the call must wait for completion or the
    // command would return before the image exists; an error reported in the stream then fails it.
    Callbacks.waitForCompletion(dockerClient
        .pullImageCmd(imageName)
        .exec(new PullImageResultCallback())).awaitSuccess();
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

    /**
     * The settings are keyed by the image name plus "pull", so pulls of different images get
     * separate settings.
     */
    public PullImageCommand create(final String imageName) {
      HystrixCommand.Setter setter = cpFactory.create(imageName, "pull");
      return new PullImageCommand(imageName, dockerClient, setter);
    }
  }
}
