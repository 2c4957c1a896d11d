/*
 * One step applied to a container, with its spec available.
 */
package welvenex.postactions;

import welvenex.container.Container;
import welvenex.container.spec.Spec;

public interface Action {
  void run(Container container, Spec spec);
}
