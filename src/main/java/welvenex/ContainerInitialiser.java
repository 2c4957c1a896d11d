/*
 * Declares one operation that prepares a container and returns its engine id.
 */
package welvenex;

import welvenex.container.Container;

interface ContainerInitialiser {
    String initialiseContainer(final Container container);
}
