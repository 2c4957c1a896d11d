/*
 * Calls DockerFacade directly, with no containers bound, against one DockerEngineStandIn on port
 * 2375 that every test shares. The run helper starts a busybox shell script and waits for it to
 * exit, so its logs and exit code are final when read. Failures are checked through the cause of
 * the RuntimeException that execute throws.
 */
package welvenex.docker;

import com.github.dockerjava.api.exception.BadRequestException;
import com.github.dockerjava.api.exception.NotFoundException;
import com.google.inject.Guice;

import welvenex.WelvenexModule;
import welvenex.engine.DockerEngineStandIn;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The DockerFacade calls a caller makes itself, against the Docker Engine stand-in.
 */
public class DockerFacadeTest {

    private static DockerEngineStandIn engine;
    private static DockerFacade docker;

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startEngine() throws IOException {
        engine = DockerEngineStandIn.start(2375);
        // The module binds no containers; it is built only to obtain a DockerFacade.
        docker = Guice.createInjector(new WelvenexModule() {
            @Override
            protected void configureContainers() {
            }
        }).getInstance(DockerFacade.class);
    }

    @AfterClass
    public static void stopEngine() {
        engine.close();
    }

    private static String run(final String script) throws InterruptedException {
        docker.pullImage("busybox").execute();
        final String id = docker.createContainer("busybox", CreateParams.create().withCommand("sh", "-c", script))
            .execute();
        docker.startContainer(id).execute();
        // Waits up to 50 times 100 ms while the container still runs; a script that outlives that
        // is returned still running.
        for (int i = 0; i < 50 && docker.inspectContainer(id).execute().getState().getRunning(); i++) {
            Thread.sleep(100);
        }
        return id;
    }

    private static List<String> read(final String id, final LogParams params) {
        return docker.readLogs(id, params).execute().map(e -> e.getType() + " " + e.getMessage())
            .collect(Collectors.toList());
    }

    @Test
    public void readLogsTypesEntriesByStreamAndKeepsTheTail() throws Exception {
        final String id = run("echo out1; echo err1 >&2; echo out2");
        // The script writes out1, err1 and out2, so stdout alone gives out1 and out2, stderr alone
        // gives err1, and a tail of 1 on stdout gives just out2.
        assertEquals(Arrays.asList("OUT out1", "OUT out2"), read(id, LogParams.create().withStdOut()));
        assertEquals(Arrays.asList("ERR err1"), read(id, LogParams.create().withStdErr()));
        assertEquals(Arrays.asList("OUT out2"), read(id, LogParams.create().withStdOut().withTail(1)));
        // With no stream chosen, execute fails, and the cause's message is Expecting params.
        final RuntimeException e = assertThrows(RuntimeException.class,
            () -> docker.readLogs(id, LogParams.create()).execute());
        assertEquals("Expecting params", e.getCause().getMessage());
    }

    @Test
    public void inspectReportsTheContainersState() throws Exception {
        final String id = run("exit 3");
        // exit 3 ends the script at once, so run returns a stopped container whose exit code is 3.
        assertEquals(Integer.valueOf(3), docker.inspectContainer(id).execute().getState().getExitCode());
        assertEquals(NotFoundException.class,
            assertThrows(RuntimeException.class, () -> docker.inspectContainer("unknown").execute()).getCause().getClass());
    }

    @Test
    public void removeImageFailsForAnUnknownImage() {
        docker.pullImage("alpine:3").execute();
        // The first removal succeeds; the second finds no image and fails with NotFoundException.
        docker.removeImage("alpine:3").execute();
        assertEquals(NotFoundException.class,
            assertThrows(RuntimeException.class, () -> docker.removeImage("alpine:3").execute()).getCause().getClass());
    }

    @Test
    public void pullAndBuildFailForBadInput() throws IOException {
        // Upper-case letters make the reference invalid, which comes back as BadRequestException.
        assertEquals(BadRequestException.class,
            assertThrows(RuntimeException.class, () -> docker.pullImage("Not-Lower-Case").execute()).getCause().getClass());
        assertThrows(RuntimeException.class, () -> docker.pullImage("busybox@sha256:" + String.join("", Collections.nCopies(64, "0"))).execute());
        // A fresh empty folder has no Dockerfile, so the build fails.
        assertThrows(RuntimeException.class,
            () -> docker.buildImage("welvenex-no-dockerfile", temp.newFolder()).execute());
    }
}
