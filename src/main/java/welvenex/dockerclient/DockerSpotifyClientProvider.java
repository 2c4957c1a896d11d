package welvenex.dockerclient;

import com.spotify.docker.client.DefaultDockerClient;
import com.spotify.docker.client.DockerClient;
import com.spotify.docker.client.exceptions.DockerCertificateException;

import javax.inject.Provider;

/**
 * Builds the Spotify Docker client from environment settings such as DOCKER_HOST. A certificate
 * failure becomes an unchecked IllegalStateException, so it fits Provider.get.
 */
class DockerSpotifyClientProvider implements Provider<DockerClient> {

    @Override
    public DockerClient get() {
        try {
            return DefaultDockerClient.fromEnv().build();
        } catch (final DockerCertificateException e) {
            throw new IllegalStateException(e);
        }
    }
}
