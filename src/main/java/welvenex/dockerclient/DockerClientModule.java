/*
 * Binds the two Docker clients used by the commands, docker-java and the Spotify client, each as a
 * singleton from its provider. It also binds DockerFacade to its Hystrix-backed implementation.
 */
package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.netflix.governator.SingletonModule;

import welvenex.docker.DockerFacade;

import javax.inject.Singleton;

public final class DockerClientModule extends SingletonModule {
    @Override
    protected void configure() {
        bind(DockerClient.class).toProvider(DockerJavaClientProvider.class).in(Singleton.class);
        bind(com.spotify.docker.client.DockerClient.class)
            .toProvider(DockerSpotifyClientProvider.class).in(Singleton.class);
        bind(DockerFacade.class).to(DockerFacadeImpl.class);
    }
}
