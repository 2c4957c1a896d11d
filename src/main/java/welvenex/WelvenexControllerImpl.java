/*
 * Drives the lifecycle of every bound container. start initialises each one through
 * ContainerInitialiser, then hands the resulting id and the ActionRunner to that container. stop
 * stops each container and then shuts down the shared executor. Containers are kept in a map keyed
 * by name, which getContainer uses for lookup. start and stop are synchronized on this instance,
 * so they cannot overlap.
 */
package welvenex;

import welvenex.container.ActionRunner;
import welvenex.container.Container;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

class WelvenexControllerImpl implements WelvenexController {

    private final ExecutorService executor;
    private final ActionRunner actionRunner;
    private final ContainerInitialiser containerInitialiser;
    private final Map<String, Container> containers;

    @Inject
    protected WelvenexControllerImpl(final ActionRunner actionRunner, final Set<Container> containers,
        final ExecutorService executor, final ContainerInitialiser containerInitialiser) {
        this.executor = executor;
        this.actionRunner = actionRunner;
        this.containerInitialiser = containerInitialiser;
        // Collectors.toMap throws IllegalStateException if two containers share a name.
        this.containers = containers.stream().collect(Collectors.toMap(c -> c.getName(), c -> c));
    }

    @Override
    public synchronized void start() {
        containers.values().forEach(container -> {
            final String id = containerInitialiser.initialiseContainer(container);
            container.start(id, actionRunner);
        });
    }

    @Override
    public synchronized void stop() {
        containers.values().forEach(Container::stop);
        executor.shutdown();
        try {
            // Waits until running tasks finish or one minute passes, whichever comes first.
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (final InterruptedException e) {
            throw new RuntimeException("", e);
        }
    }

    @Override
    public Object getContainer(final String name, final Class<?> instanceClass) {
        // The name is lowercased before lookup, so a container is found only if its stored name is
        // lowercase.
        final Container instance = containers.get(name.toLowerCase());
        Objects.requireNonNull(instance, "No instance found for: " + name);
        if (instanceClass == Container.class) {
            return instance;
        }
        // cast throws ClassCastException when the container is not an instance of the requested
        // class.
        return instanceClass.cast(instance);
    }
}
