/*
 * Checks the spec's waits against the container through DockerFacade and throws when any wait
 * reports a failed status, which aborts the container's start.
 */
package welvenex.postactions;

import welvenex.container.Container;
import welvenex.container.spec.Spec;
import welvenex.docker.DockerFacade;

import java.lang.invoke.MethodHandles;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class WaitsAction implements Action {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final DockerFacade docker;

  @Inject
  protected WaitsAction(DockerFacade docker) {
    this.docker = docker;
  }

  @Override
  public void run(Container container, Spec spec) {
    LOG.info("[{}]: Waits: Start", container.getName());
    spec.getWaits().map(h -> h.wait(docker, container))
        .forEach(status -> {
          if (status.failed()) {
            // The exception propagates out of ActionRunnerImpl, so the Complete line here and any
            // later actions are skipped.
            throw new RuntimeException(String.format("Could not start container [%s]: %s", container.getName(), status.failureMessage().get()));
          }
        });
    LOG.info("[{}]: Waits: Complete", container.getName());
  }
}
