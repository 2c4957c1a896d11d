/*
 * Runs the library end to end: an anonymous WelvenexModule binds a busybox container with a
 * command, two ports and a volume, and a second one built from example/web with a copied file and
 * a wait. The controller starts both, the loop prints each one's published ports and its stdout
 * and stderr lines, and the finally block stops them.
 */
package welvenex.example;

import com.google.inject.Guice;
import com.google.inject.Injector;

import welvenex.WelvenexController;
import welvenex.WelvenexModule;
import welvenex.container.Container;
import welvenex.container.spec.Spec;
import welvenex.container.spec.Wait;
import welvenex.docker.DockerFacade;
import welvenex.docker.LogParams;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Starts two containers, one pulled and one built from example/web, prints their ports and logs,
 * and stops them. Run from the project's root with a Docker Engine at tcp://localhost:2375.
 */
public final class Example {

    public static void main(final String[] args) throws Exception {
        // A fresh temporary folder per run becomes Greeter's /data volume; the file written here
        // is what its command prints first.
        final Path volume = Files.createTempDirectory("welvenex-example");
        Files.write(volume.resolve("greeting.txt"), "hello from the volume".getBytes(StandardCharsets.UTF_8));

        final Injector injector = Guice.createInjector(new WelvenexModule() {
            @Override
            protected void configureContainers() {
                // Port 9090 has external port -1, so Docker picks its host port, while 8080 is
                // fixed at 18080; echo a warning >&2 goes to stderr, which the log loop prints as
                // an ERR entry.
                bindContainer(new Container(Spec.create("Greeter", "busybox")
                    .withCommand("sh", "-c", "cat data/greeting.txt; echo; echo a warning >&2; sleep 60")
                    .addPort(8080, 18080)
                    .addPort(9090, -1)
                    .addVolume(volume.toString(), "/data")));
                bindContainer(new Container(Spec.create("Web", "welvenex-example-web")
                    .withDockerFile(Paths.get("example", "web"))
                    .addCopy("example/web/index.html", "/site")
                    .addWait(Example::serving)));
            }
        });
        final WelvenexController controller = injector.getInstance(WelvenexController.class);
        final DockerFacade docker = injector.getInstance(DockerFacade.class);
        controller.start();
        try {
            // These lower-case keys match Container.getName, which lower-cases the spec names
            // Greeter and Web.
            for (final String name : Arrays.asList("greeter", "web")) {
                final Container container = (Container) controller.getContainer(name, Container.class);
                container.getExposedPorts().forEach(port -> System.out.printf("%s: port %d on %s:%s%n",
                    name, port.getInternalPort(), port.getHostIp(), port.getHostPort()));
                docker.readLogs(container.getId(), LogParams.create().withStdOut().withStdErr()).execute()
                    .forEach(entry -> System.out.printf("%s: %s %s%n", name, entry.getType(), entry.getMessage()));
            }
        } finally {
            // Because stop runs in finally, containers started by start are stopped even when
            // reading ports or logs throws.
            controller.stop();
        }
        // docker-java's HTTP client keeps a worker thread alive for a minute after its last call.
        System.exit(0);
    }

    /**
     * Waits up to ten seconds for the web container to say that it is serving.
     */
    private static Wait.Status serving(final DockerFacade docker, final Container container) {
        // Each pass reads the whole stdout log from its start, so a serving line written before
        // the first check still counts; passes are 100 ms apart.
        for (int i = 0; i < 100; i++) {
            if (docker.readLogs(container.getId(), LogParams.create().withStdOut()).execute()
                .anyMatch(entry -> entry.getMessage().startsWith("serving"))) {
                return Wait.Status.success();
            }
            try {
                Thread.sleep(100);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag before reporting failure, so the caller can still
                // see the interrupt.
                Thread.currentThread().interrupt();
                return Wait.Status.failure("interrupted");
            }
        }
        return Wait.Status.failure("web did not start serving");
    }
}
