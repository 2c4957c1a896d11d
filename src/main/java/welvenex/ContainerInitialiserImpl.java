/*
 * Prepares one container in the Docker engine from its spec. initialiseContainer first calls
 * initImage, which builds from a Dockerfile directory when a path is set and otherwise pulls the
 * named image. It then fills CreateParams with volume binds, port bindings and the optional
 * command, and creates the container through DockerFacade. Each facade call is executed at once,
 * so each step blocks until it finishes. The new id is returned only after the file copies are
 * done.
 */
package welvenex;

import welvenex.container.Container;
import welvenex.container.spec.Spec;
import welvenex.docker.CreateParams;
import welvenex.docker.DockerFacade;

import java.io.File;
import java.lang.invoke.MethodHandles;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ContainerInitialiserImpl implements ContainerInitialiser {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final DockerFacade docker;

    @Inject
    protected ContainerInitialiserImpl(final DockerFacade docker) {
        this.docker = docker;
    }

    @Override
    public String initialiseContainer(final Container container) {
        final Spec spec = container.getSpec();
        LOG.debug("Creating container: [{}]", spec.getName());
        // The image id comes from a build, or is the image name itself after a pull.
        final String imageId = initImage(spec);

        final CreateParams params = CreateParams.create().withStdErr().withStdOut();
        spec.getVolumes().forEach(v -> params.addBind(v.getLocalPath(), v.getContainerPath()));
        spec.getPorts().forEach(p -> params.addPortBinding(p.getInternalPort(), p.getExternalPort()));
        if (spec.getCommand().isPresent()) {
            params.withCommand(spec.getCommand().get());
        }

        final String id = docker.createContainer(imageId, params).execute();
        // Copies need the container id, so they can only run after the create step.
        copyFiles(id, spec);
        return id;
    }

    private void copyFiles(final String id, final Spec spec) {
        spec.getCopies().forEach(file -> {
            LOG.debug("Copying : [{}] -> [{}] in [{}]", file.getLocalPath(), id, file.getContainerPath());
            docker.copyFile(id, file.getLocalPath(), file.getContainerPath()).execute();
        });
    }

    private String initImage(final Spec spec) {
        if (spec.getDockerFilePath().isPresent()) {
            LOG.debug("Building container: [{}]", spec.getName());
            return buildImage(spec);
        } else {
            LOG.debug("Pulling container: [{}]", spec.getName());
            docker.pullImage(spec.getImageName()).execute();
            return spec.getImageName();
        }
    }

    private String buildImage(final Spec spec) {
        final File baseDir = spec.getDockerFilePath().get().toFile();
        return docker.buildImage(spec.getImageName(), baseDir).execute();
    }
}
