/*
 * Wires the core object graph. It installs the multibinding scanner, the Docker client module and
 * the post-action module, binds the controller and the shared executor as singletons, and declares
 * the Container set. Declaring the set binder here lets the controller receive an empty set when
 * no container is bound.
 */
package welvenex;

import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.MultibindingsScanner;
import com.netflix.governator.SingletonModule;

import welvenex.container.Container;
import welvenex.dockerclient.DockerClientModule;
import welvenex.postactions.PostModule;

import java.util.concurrent.ExecutorService;

import javax.inject.Singleton;

public final class WelvenexCoreModule extends SingletonModule {
    @Override
    protected void configure() {
        install(MultibindingsScanner.asModule());
        install(new DockerClientModule());
        install(new PostModule());
        bind(WelvenexController.class).to(WelvenexControllerImpl.class).in(Singleton.class);
        bind(ExecutorService.class).toProvider(ExecutorProvider.class).in(Singleton.class);
        bind(ContainerInitialiser.class).to(ContainerInitialiserImpl.class);
        Multibinder.newSetBinder(binder(), Container.class);
    }
}
