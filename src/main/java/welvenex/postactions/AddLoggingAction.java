/*
 * Streams a container's stdout and stderr into a logger named after its spec. run() hands a
 * followed log request to the injected executor, and that task blocks until the stream ends.
 * LogCallBack passes each frame to the logger at info level.
 */
package welvenex.postactions;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.core.async.ResultCallbackTemplate;
import com.github.dockerjava.core.command.LogContainerResultCallback;

import welvenex.container.Container;
import welvenex.container.spec.Spec;
import welvenex.dockerclient.Callbacks;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AddLoggingAction implements Action {
  private final DockerClient dockerClient;
  private final ExecutorService executor;

  @Inject
  protected AddLoggingAction(DockerClient dockerClient, ExecutorService executor) {
    this.dockerClient = dockerClient;
    this.executor = executor;
  }

  @Override
  public void run(Container container, Spec spec) {
    Logger log = LoggerFactory.getLogger(spec.getName());
    LogCallBack logCallback = new LogCallBack(log::info);
    // Running on the executor keeps the followed stream, which stays open while the container
    // runs, from blocking run() and later actions; withTailAll also replays output written
    // earlier.
    executor.submit(() -> Callbacks.waitForCompletion(dockerClient
        .logContainerCmd(container.getId())
        .withStdOut(true)
        .withStdErr(true)
        .withTailAll()
        .withFollowStream(true)
        .exec(logCallback)));
  }

  private static final class LogCallBack extends ResultCallbackTemplate<LogContainerResultCallback, Frame> {
    private final Consumer<String> logConsumer;

    protected LogCallBack(Consumer<String> logConsumer) {
      this.logConsumer = logConsumer;
    }

    @Override
    public void onNext(final Frame object) {
      // The payload is decoded with the platform charset, and line breaks are stripped so each
      // frame becomes one log entry.
      String message = new String(object.getPayload())
          .replace("\n", "")
          .replace("\r", "");
      logConsumer.accept(message);
    }
  }
}
