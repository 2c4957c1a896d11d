package welvenex.container;

import welvenex.container.spec.Spec;
import welvenex.docker.DockerFacade;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * One container bound in a WelvenexModule; subclass it to add helpers for a particular service.
 */
public class Container {

    private final Spec spec;
    private final List<ContainerPort> exposedPorts = new ArrayList<>();
    /**
     * Filled by injection, since callers build containers with new; until then it is null.
     */
    @Inject
    private DockerFacade docker;
    private String id;

    public Container(final Spec spec) {
        this.spec = spec;
    }

    public Spec getSpec() {
        return spec;
    }

    /**
     * The spec's name in lower case, the key under which the controller finds the container.
     */
    public String getName() {
        return spec.getName().toLowerCase();
    }

    public String getId() {
        return id;
    }

    public List<ContainerPort> getExposedPorts() {
        return exposedPorts;
    }

    public void addExposedPort(final ContainerPort port) {
        exposedPorts.add(port);
    }

    /**
     * The id is recorded before the start call, so stop still reaches a container whose start or
     * actions throw.
     */
    public void start(final String id, final ActionRunner actionRunner) {
        this.id = id;
        docker.startContainer(id).execute();
        actionRunner.runActions(this, spec);
    }

    /**
     * A container that was never created has nothing to stop.
     */
    public void stop() {
        if (id != null) {
            docker.stopContainer(id).execute();
        }
    }
}
