/*
 * Binds ActionRunner to ActionRunnerImpl and collects the logging, port-binding and wait actions
 * into the injected Action set, which Multibinder iterates in the order bound here.
 */
package welvenex.postactions;

import com.google.inject.multibindings.Multibinder;
import com.netflix.governator.SingletonModule;

import welvenex.container.ActionRunner;

public final class PostModule extends SingletonModule {
  @Override
  protected void configure() {
    bind(ActionRunner.class).to(ActionRunnerImpl.class);
    Multibinder<Action> binder = Multibinder.newSetBinder(binder(), Action.class);
    binder.addBinding().to(AddLoggingAction.class);
    binder.addBinding().to(BindPortsAction.class);
    binder.addBinding().to(WaitsAction.class);
  }
}
