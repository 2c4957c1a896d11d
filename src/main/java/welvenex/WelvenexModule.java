/*
 * Base module that users extend to declare containers: configure installs the core module and then
 * calls configureContainers, where subclasses call bindContainer for each container.
 */
package welvenex;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import welvenex.container.Container;

public abstract class WelvenexModule extends AbstractModule {

    @Override
    protected final void configure() {
        install(new WelvenexCoreModule());
        configureContainers();
    }

    protected abstract void configureContainers();

    protected void bindContainer(final Container container) {
        requestInjection(container);
        Multibinder.newSetBinder(binder(), Container.class).addBinding().toInstance(container);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality by class lets Guice treat two instances of the same subclass as one module when
        // both are installed.
        return obj != null && this.getClass().equals(obj.getClass());
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
