package welvenex;

/**
 * Entry point for tests: start creates and starts every bound container, and stop tears them down.
 */
public interface WelvenexController {

    /**
     * Start welvenex
     */
    void start();

    /**
     * Stop welvenex
     */
    void stop();

    /**
     * Get a container object
     * @param name Name of container
     * @param instanceClass Class of implementation that the container was bound to
     * @return The container implementation
     */
    Object getContainer(String name, Class<?> instanceClass);
}
