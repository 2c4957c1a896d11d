package welvenex.container;

import welvenex.container.spec.Spec;

/**
 * Runs the post-start actions on a container that has just started.
 */
public interface ActionRunner {
    /**
     * Container.start calls this right after the container has started, with that container's own
     * spec.
     */
    void runActions(Container container, Spec spec);
}
