/*
 * Checks WelvenexController's start, stop and lookup by building each test's own injector from the
 * containers it lists and running them against a DockerEngineStandIn that the whole class shares.
 * Helpers write throwaway Dockerfiles and files into the per-test temporary folder, poll container
 * logs for an expected line, and sort recorded ports so that assertions do not depend on the order
 * in which ports were published.
 */
package welvenex;

import com.github.dockerjava.api.command.InspectContainerResponse;
import com.google.inject.Guice;
import com.google.inject.Injector;

import welvenex.container.Container;
import welvenex.container.ContainerPort;
import welvenex.container.spec.Spec;
import welvenex.container.spec.Wait;
import welvenex.docker.DockerFacade;
import welvenex.docker.LogEntry;
import welvenex.docker.LogParams;
import welvenex.engine.DockerEngineStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of WelvenexController, wired as a caller wires them, against the Docker Engine stand-in.
 */
public class WelvenexControllerTest {

    private static DockerEngineStandIn engine;

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startEngine() throws IOException {
        // The engine listens on port 2375 for the whole class, so that port must be free when the
        // class starts; DockerFacadeTest binds the same port.
        engine = DockerEngineStandIn.start(2375);
    }

    @AfterClass
    public static void stopEngine() {
        engine.close();
    }

    /**
     * A caller's own container type.
     */
    public static final class WebContainer extends Container {
        public WebContainer(final Spec spec) {
            super(spec);
        }
    }

    /**
     * Each call makes a new injector, so each test gets its own controller bound to just the
     * containers passed.
     */
    private static Injector injector(final Container... containers) {
        return Guice.createInjector(new WelvenexModule() {
            @Override
            protected void configureContainers() {
                Arrays.stream(containers).forEach(this::bindContainer);
            }
        });
    }

    /**
     * Returns a build context folder whose Dockerfile exposes the given ports, so webImage("80
     * 443") yields an image exposing 80 and 443, and whose CMD keeps a container running for 60
     * seconds.
     */
    private Path webImage(final String expose) throws IOException {
        final Path context = temp.newFolder().toPath();
        Files.write(context.resolve("Dockerfile"), ("FROM busybox\nEXPOSE " + expose + "\nCMD [\"sleep\", \"60\"]\n")
            .getBytes(StandardCharsets.UTF_8));
        return context;
    }

    private Path file(final String name, final String content) throws IOException {
        // A new folder per call lets two files share a name, as the two note.txt copies below do.
        final Path path = temp.newFolder().toPath().resolve(name);
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        return path;
    }

    /**
     * Polls stdout up to 100 times, 100 ms apart, and returns every line read once last is among
     * them; fail throws, so the null return is never reached.
     */
    private static List<String> awaitLogs(final DockerFacade docker, final Container container, final String last)
        throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            final List<String> lines = docker.readLogs(container.getId(), LogParams.create().withStdOut()).execute()
                .map(LogEntry::getMessage).collect(Collectors.toList());
            if (lines.contains(last)) {
                return lines;
            }
            Thread.sleep(100);
        }
        fail("No log line " + last + " from " + container.getName());
        return null;
    }

    private static List<Integer> internalPorts(final Container container) {
        // Sorted so the assertions hold whatever order the ports were recorded in.
        return container.getExposedPorts().stream().map(ContainerPort::getInternalPort).sorted()
            .collect(Collectors.toList());
    }

    @Test
    public void startCreatesAndStartsPulledAndBuiltContainers() throws Exception {
        // The folder holding in.txt becomes the /data volume that the command's cat data/in.txt
        // reads.
        final Path volume = file("in.txt", "from the volume").getParent();
        final Container pulled = new Container(Spec.create("Pulled", "busybox")
            .withCommand("sh", "-c", "cat data/in.txt; echo; cat files/note.txt; echo; sleep 60")
            .addVolume(volume.toString(), "/data")
            .addPort(8080, 18080)
            .addPort(9090, -1)
            .addCopy(file("note.txt", "first").toString(), "/files")
            .addCopy(file("note.txt", "second").toString(), "/files"));
        final Container built = new Container(Spec.create("Built", "welvenex-test-built").withDockerFile(webImage("80")));
        final Injector injector = injector(pulled, built);
        final DockerFacade docker = injector.getInstance(DockerFacade.class);
        final WelvenexController controller = injector.getInstance(WelvenexController.class);
        controller.start();
        try {
            // The files lack a trailing newline, so each echo ends a line: the log is exactly from
            // the volume, then second.
            assertEquals(Arrays.asList("from the volume", "second"), awaitLogs(docker, pulled, "second"));
            final InspectContainerResponse inspect = docker.inspectContainer(pulled.getId()).execute();
            assertTrue(inspect.getState().getRunning());
            // Takes the first host binding of container port 8080, which the spec fixed at 18080.
            assertEquals("18080", inspect.getNetworkSettings().getPorts().getBindings()
                .entrySet().stream().filter(e -> e.getKey().getPort() == 8080).findFirst().get().getValue()[0]
                .getHostPortSpec());
            assertTrue(docker.inspectContainer(built.getId()).execute().getState().getRunning());
            // The built image is tagged with the spec's image name.
            assertNotNull(docker.createContainer("welvenex-test-built", welvenex.docker.CreateParams.create())
                .execute());
        } finally {
            controller.stop();
        }
    }

    @Test
    public void postStartActionsLogLinesAndRecordPublishedPorts() throws Exception {
        // Host port -1 lets the engine choose, so the test checks only that the recorded host port
        // is not empty.
        final Container logged = new Container(Spec.create("LoggedSpec", "busybox")
            .withCommand("sh", "-c", "echo a logged line; sleep 60")
            .addPort(7000, -1));
        final Container allExposed = new Container(Spec.create("AllExposed", "welvenex-test-ports")
            .withDockerFile(webImage("80 443")));
        // Same image as allExposed but with one explicit port: the recorded ports are then only
        // 80, while allExposed, with none given, gets every port the Dockerfile exposes.
        final Container oneBound = new Container(Spec.create("OneBound", "welvenex-test-ports")
            .withDockerFile(webImage("80 443"))
            .addPort(80, -1));
        final ByteArrayOutputStream logs = new ByteArrayOutputStream();
        final PrintStream err = System.err;
        // Container output is logged to System.err as a level, the spec's name as written and the
        // line, so stderr is captured here and restored before stop.
        System.setErr(new PrintStream(logs, true));
        final WelvenexController controller = injector(logged, allExposed, oneBound)
            .getInstance(WelvenexController.class);
        try {
            controller.start();
            // Waits up to 50 times 100 ms for the line, since it may appear only after start has
            // returned.
            for (int i = 0; i < 50 && !logs.toString().contains("INFO LoggedSpec - a logged line"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setErr(err);
            controller.stop();
        }
        assertTrue(logs.toString(), logs.toString().contains("INFO LoggedSpec - a logged line"));
        assertEquals(Arrays.asList(7000), internalPorts(logged));
        assertFalse(logged.getExposedPorts().get(0).getHostPort().isEmpty());
        assertEquals(Arrays.asList(80, 443), internalPorts(allExposed));
        assertEquals(Arrays.asList(80), internalPorts(oneBound));
    }

    @Test
    public void firstFailingWaitFailsStartAndSkipsLaterWaits() {
        // Records which waits ran, in order.
        final List<String> ran = new ArrayList<>();
        final Container container = new Container(Spec.create("Waiting", "busybox")
            .addWait((docker, c) -> {
                ran.add("first");
                return Wait.Status.success();
            })
            .addWait((docker, c) -> {
                ran.add("second");
                return Wait.Status.failure("not ready");
            })
            .addWait((docker, c) -> {
                ran.add("third");
                return Wait.Status.success();
            }));
        final WelvenexController controller = injector(container).getInstance(WelvenexController.class);
        try {
            // The failure message carries the lower-cased name and the wait's own message; the
            // third wait never runs, and stop in finally is still called for the started
            // container.
            final RuntimeException e = assertThrows(RuntimeException.class, controller::start);
            assertEquals("Could not start container [waiting]: not ready", e.getMessage());
            assertEquals(Arrays.asList("first", "second"), ran);
        } finally {
            controller.stop();
        }
    }

    @Test
    public void stopKillsAndRemovesRunningContainers() {
        final Container container = new Container(Spec.create("Stopped", "busybox"));
        final Injector injector = injector(container);
        final DockerFacade docker = injector.getInstance(DockerFacade.class);
        final WelvenexController controller = injector.getInstance(WelvenexController.class);
        controller.start();
        assertTrue(docker.inspectContainer(container.getId()).execute().getState().getRunning());
        controller.stop();
        // Inspect failing after stop shows that the container was removed, not only stopped.
        assertThrows(RuntimeException.class, () -> docker.inspectContainer(container.getId()).execute());
    }

    @Test
    public void getContainerFindsTheBoundSubclassByNameInAnyCase() {
        final WebContainer web = new WebContainer(Spec.create("MyWeb", "busybox"));
        final WelvenexController controller = injector(web).getInstance(WelvenexController.class);
        // Lookup matches names in any case and accepts the bound subclass or its supertype; an
        // unbound name throws NullPointerException with the name in its message.
        assertSame(web, controller.getContainer("MyWeb", WebContainer.class));
        assertSame(web, controller.getContainer("myweb", Container.class));
        final NullPointerException e = assertThrows(NullPointerException.class,
            () -> controller.getContainer("other", Container.class));
        assertEquals("No instance found for: other", e.getMessage());
    }
}
