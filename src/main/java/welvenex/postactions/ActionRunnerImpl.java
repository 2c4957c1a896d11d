/*
 * Runs every injected Action against a container in the set's iteration order, logging the start
 * and end of each one under the container's name.
 */
package welvenex.postactions;

import welvenex.container.ActionRunner;
import welvenex.container.Container;
import welvenex.container.spec.Spec;

import java.lang.invoke.MethodHandles;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActionRunnerImpl implements ActionRunner {
  private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  private final Set<Action> actions;

  @Inject
  protected ActionRunnerImpl(Set<Action> actions) {
    this.actions = actions;
  }

  public void runActions(final Container instance, Spec spec) {
    actions.forEach(action -> {
      LOG.info("[{}]: Action [{}]: Starting", instance.getName(), action.getClass().getName());
      // An exception from an action escapes forEach, so no Complete line is logged for it and the
      // remaining actions never run.
      action.run(instance, spec);
      LOG.info("[{}]: Action [{}]: Complete", instance.getName(), action.getClass().getName());
    });
  }

}
