/*
 * Records the host ports a container is published on. run() inspects the container, walks each
 * exposed port's host bindings, and adds one ContainerPort per binding. Each ContainerPort pairs
 * the host IP and host port spec with the container-side port.
 */
package welvenex.postactions;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.model.NetworkSettings;
import com.github.dockerjava.api.model.Ports;

import welvenex.container.Container;
import welvenex.container.ContainerPort;
import welvenex.container.spec.Spec;

import java.lang.invoke.MethodHandles;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BindPortsAction implements Action {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final DockerClient dockerClient;

  @Inject
  protected BindPortsAction(DockerClient dockerClient) {
    this.dockerClient = dockerClient;
  }

  @Override
  public void run(Container container, Spec spec) {
    NetworkSettings networkSettings = getNetworkSettings(container);
    // If the container has no port information at all, it gets no exposed ports.
    if (networkSettings.getPorts() == null) {
      LOG.debug("No ports");
      return;
    }

    networkSettings
        .getPorts()
        .getBindings()
        .entrySet()
        .stream()
        // An exposed port that is not published has no host bindings to record.
        .filter(entry -> entry.getValue() != null)
        .forEach(
            entry -> {
              int internalPort = entry.getKey().getPort();
              for (Ports.Binding binding : entry.getValue()) {
                container.addExposedPort(new ContainerPort(binding.getHostIp(), binding.getHostPortSpec(), internalPort));
              }
            });
  }

  /**
   * Each call issues a fresh inspect, so the bindings reflect the container's current state.
   */
  private NetworkSettings getNetworkSettings(final Container container) {
    return dockerClient
        .inspectContainerCmd(container.getId())
        .exec()
        .getNetworkSettings();
  }
}
