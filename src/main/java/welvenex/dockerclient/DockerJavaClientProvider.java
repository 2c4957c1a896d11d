package welvenex.dockerclient;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.DockerCmdExecFactory;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.jaxrs.JerseyDockerCmdExecFactory;

import javax.inject.Provider;

/**
 * Builds the docker-java client against a Docker daemon reached over plain TCP on localhost port
 * 2375. It uses a Jersey executor with ten-second read and connect timeouts and a pool of up to
 * 100 connections, all of which may go to one route.
 */
class DockerJavaClientProvider implements Provider<DockerClient> {

    @Override
    public DockerClient get() {
        final DockerCmdExecFactory dockerCmdExecFactory = new JerseyDockerCmdExecFactory()
            .withReadTimeout(10000)
            .withConnectTimeout(10000)
            .withMaxTotalConnections(100)
            .withMaxPerRouteConnections(100);

        return DockerClientBuilder.getInstance("tcp://localhost:2375").withDockerCmdExecFactory(dockerCmdExecFactory).build();
    }
}
