/*
 * A stand-in for the Docker Engine, not the engine: no Docker Engine runs on the machines this
 * project is built on. It answers, over HTTP on localhost, the calls that docker-java and Spotify's
 * client make for the library's jobs. A pull only records the image's name (a pull by digest finds
 * only a digest that an earlier pull reported, and fails in the stream); a build records the
 * Dockerfile's EXPOSE and CMD; a container is a folder of its own, and starting it runs its command
 * as a local process in that folder. Tests start it in-process; main runs it on its own.
 */
package welvenex.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class DockerEngineStandIn implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern CONTAINER_PATH = Pattern.compile("/containers/([^/]+)(?:/(\\w+))?");

    private final HttpServer server;
    private final Path root = Files.createTempDirectory("docker-stand-in");
    private final Map<String, Image> images = new ConcurrentHashMap<>();
    private final Map<String, Box> containers = new ConcurrentHashMap<>();

    private DockerEngineStandIn(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static DockerEngineStandIn start(final int port) throws IOException {
        return new DockerEngineStandIn(port);
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 2375;
        start(port);
        System.out.println("Docker Engine stand-in listening on tcp://localhost:" + port);
        Thread.currentThread().join();
    }

    @Override
    public void close() {
        server.stop(0);
        containers.values().forEach(Box::kill);
    }

    private void handle(final HttpExchange ex) throws IOException {
        try {
            final String method = ex.getRequestMethod();
            final String path = ex.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "/");
            final Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            final Matcher matcher = CONTAINER_PATH.matcher(path);
            if ("POST".equals(method) && "/images/create".equals(path)) {
                pull(ex, query);
            } else if ("POST".equals(method) && "/build".equals(path)) {
                build(ex, query);
            } else if ("DELETE".equals(method) && path.startsWith("/images/")) {
                removeImage(ex, path.substring("/images/".length()));
            } else if ("POST".equals(method) && "/containers/create".equals(path)) {
                create(ex);
            } else if (matcher.matches() && containers.containsKey(matcher.group(1))) {
                container(ex, method, matcher.group(2), containers.get(matcher.group(1)), query);
            } else if (matcher.matches()) {
                throw new Failure(404, "No such container: " + matcher.group(1));
            } else {
                throw new Failure(404, "page not found: " + method + " " + path);
            }
        } catch (final Failure e) {
            send(ex, e.status, message(e.getMessage()));
        } catch (final Exception e) {
            if (ex.getResponseCode() == -1) {
                send(ex, 500, message(String.valueOf(e)));
            }
        } finally {
            ex.close();
        }
    }

    private void container(final HttpExchange ex, final String method, final String action, final Box box,
        final Map<String, String> query) throws Exception {
        final String call = method + " " + (action == null ? "" : action);
        switch (call) {
            case "PUT archive":
                // The target folder is created when it is missing; Docker answers 404 when the
                // path does not exist in the container.
                untar(body(ex), box.folder.resolve(relative(query.get("path"))));
                send(ex, 200, null);
                break;
            // A second start of a running container returns 204 here; Docker answers 304 Not
            // Modified.
            case "POST start":
                box.start();
                send(ex, 204, null);
                break;
            case "GET json":
                send(ex, 200, box.inspect());
                break;
            // Any signal named in the request is ignored: the process and its descendants are
            // destroyed forcibly and, if the container was still running, exit code 137 is
            // recorded, whereas Docker sends the named signal.
            case "POST kill":
                if (!box.running) {
                    throw new Failure(409, "Container " + box.id + " is not running");
                }
                box.kill();
                send(ex, 204, null);
                break;
            case "DELETE ":
                if (box.running && !flag(query, "force")) {
                    throw new Failure(409, "You cannot remove a running container " + box.id
                        + ". Stop the container before attempting removal or force remove");
                }
                box.remove();
                containers.remove(box.id);
                send(ex, 204, null);
                break;
            case "GET logs":
                box.logs(ex, query);
                break;
            default:
                throw new Failure(404, "page not found: " + method + " " + ex.getRequestURI().getPath());
        }
    }

    private void pull(final HttpExchange ex, final Map<String, String> query) throws IOException {
        final String repository = query.getOrDefault("fromImage", "");
        if (repository.isEmpty() || !repository.equals(repository.toLowerCase())) {
            throw new Failure(400, "invalid reference format: repository name must be lowercase");
        }
        final int at = repository.indexOf('@');
        if (at >= 0 && images.values().stream().noneMatch(image -> repository.endsWith("@sha256:" + image.id))) {
            final String error = "manifest for " + repository + " not found";
            sendLines(ex, Arrays.asList(status("Pulling from " + repository.substring(0, at)),
                json("errorDetail", message(error), "error", error)));
            return;
        }
        final String tag = query.getOrDefault("tag", "");
        final String name = tagged(tag.isEmpty() ? repository : repository + ":" + tag);
        // A pull downloads nothing: the image is just the name, with the SHA-256 of that name as
        // its id and no exposed ports or command, whereas Docker fetches the image's layers and
        // configuration.
        images.put(name, new Image(sha256(name.getBytes(StandardCharsets.UTF_8)), new ArrayList<>(), null));
        sendLines(ex, Arrays.asList(status("Pulling from " + repository), status("Digest: sha256:"
            + images.get(name).id), status("Status: Downloaded newer image for " + name)));
    }

    private void build(final HttpExchange ex, final Map<String, String> query) throws IOException {
        final byte[] context = unzipped(body(ex));
        final Map<String, byte[]> files = new HashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new ByteArrayInputStream(context))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                files.put(entry.getName().replaceFirst("^\\./", ""), readAll(tar));
            }
        }
        final String dockerfileName = query.getOrDefault("dockerfile", "Dockerfile");
        final List<Object> lines = new ArrayList<>();
        if (!files.containsKey(dockerfileName)) {
            final String error = "Cannot locate specified Dockerfile: " + dockerfileName;
            lines.add(json("errorDetail", message(error), "error", error));
            sendLines(ex, lines);
            return;
        }
        final List<String> steps = new ArrayList<>();
        for (final String line : new String(files.get(dockerfileName), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                steps.add(line.trim());
            }
        }
        final List<String> exposed = new ArrayList<>();
        List<String> cmd = null;
        // Only EXPOSE and CMD have an effect; FROM, RUN, COPY, ENTRYPOINT and every other
        // instruction are listed as steps but never run, unlike Docker, which executes each one.
        for (int i = 0; i < steps.size(); i++) {
            final String[] instruction = steps.get(i).split("\\s+", 2);
            final String argument = instruction.length > 1 ? instruction[1] : "";
            if ("EXPOSE".equalsIgnoreCase(instruction[0])) {
                Arrays.stream(argument.split("\\s+")).map(p -> p.contains("/") ? p : p + "/tcp").forEach(exposed::add);
            } else if ("CMD".equalsIgnoreCase(instruction[0])) {
                cmd = argument.startsWith("[") ? Arrays.asList(JSON.readValue(argument, String[].class))
                    : Arrays.asList("/bin/sh", "-c", argument);
            }
            lines.add(json("stream", "Step " + (i + 1) + "/" + steps.size() + " : " + steps.get(i) + "\n"));
        }
        final Image image = new Image(sha256(context), exposed, cmd);
        lines.add(json("aux", json("ID", "sha256:" + image.id)));
        lines.add(json("stream", "Successfully built " + image.id.substring(0, 12) + "\n"));
        if (query.containsKey("t")) {
            images.put(tagged(query.get("t")), image);
            lines.add(json("stream", "Successfully tagged " + tagged(query.get("t")) + "\n"));
        } else {
            images.put(image.id, image);
        }
        sendLines(ex, lines);
    }

    private void removeImage(final HttpExchange ex, final String reference) throws IOException {
        final Image image = image(reference);
        // Every name mapped to this image is removed, whatever the force flag and whether
        // containers use it; Docker untags only the named reference while other tags remain, and
        // it refuses to remove an image in use unless forced.
        images.values().removeIf(image::equals);
        send(ex, 200, Arrays.asList(json("Untagged", reference)));
    }

    private void create(final HttpExchange ex) throws IOException {
        final ObjectNode config = (ObjectNode) JSON.readTree(body(ex));
        final JsonNode hostConfig = config.remove("HostConfig");
        final Image image = image(config.path("Image").asText());
        final byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        final String id = hex(random);
        final Box box = new Box(id, image, config, hostConfig == null ? JSON.createObjectNode() : hostConfig);
        Files.createDirectories(box.folder);
        containers.put(id, box);
        send(ex, 201, json("Id", id, "Warnings", new ArrayList<>()));
    }

    private Image image(final String reference) {
        final Image byName = images.get(tagged(reference));
        if (byName != null) {
            return byName;
        }
        final String prefix = reference.replaceFirst("^sha256:", "");
        return images.values().stream().filter(i -> !prefix.isEmpty() && i.id.startsWith(prefix)).findFirst()
            .orElseThrow(() -> new Failure(404, "No such image: " + reference));
    }

    /**
     * A container: a folder of its own, and while it runs, its command as a local process.
     */
    private final class Box {
        private final String id;
        private final Image image;
        private final ObjectNode config;
        private final JsonNode hostConfig;
        private final Path folder;
        private final List<String[]> logLines = new ArrayList<>();
        private final Map<String, Object> ports = new LinkedHashMap<>();
        private Process process;
        private volatile boolean running;
        private boolean removed;
        private int exitCode;
        private String status = "created";

        private Box(final String id, final Image image, final ObjectNode config, final JsonNode hostConfig) {
            this.id = id;
            this.image = image;
            this.config = config;
            this.hostConfig = hostConfig;
            this.folder = root.resolve(id);
        }

        private synchronized void start() throws IOException {
            if (running) {
                return;
            }
            // Binds become symbolic links in the container's folder, and any mode after a second
            // colon is dropped; Docker mounts the host path and applies modes such as ro.
            for (final JsonNode bind : hostConfig.path("Binds")) {
                final String[] paths = bind.asText().split(":");
                final Path link = folder.resolve(relative(paths[1]));
                if (!Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(link.getParent());
                    Files.createSymbolicLink(link, Paths.get(paths[0]).toAbsolutePath());
                }
            }
            publishPorts();
            final List<String> cmd = config.path("Cmd").size() > 0
                ? Arrays.asList(JSON.treeToValue(config.get("Cmd"), String[].class)) : image.cmd;
            running = true;
            status = "running";
            if (cmd != null) {
                // The command runs as a host process in the container's folder, with no image
                // filesystem or isolation, and the config's Env, WorkingDir, User and Entrypoint
                // are not applied as Docker would apply them.
                process = new ProcessBuilder(cmd).directory(folder.toFile()).start();
                final Thread out = capture(process.getInputStream(), "1");
                final Thread err = capture(process.getErrorStream(), "2");
                final Process started = process;
                daemon(() -> {
                    try {
                        out.join();
                        err.join();
                        ended(started.waitFor());
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
        }

        private void publishPorts() throws IOException {
            ports.clear();
            final Iterator<Map.Entry<String, JsonNode>> bindings = hostConfig.path("PortBindings").fields();
            while (bindings.hasNext()) {
                final Map.Entry<String, JsonNode> binding = bindings.next();
                final List<Object> hosts = new ArrayList<>();
                for (final JsonNode host : binding.getValue()) {
                    final String hostPort = host.path("HostPort").asText("");
                    // A chosen host port is only recorded; nothing listens on it or forwards it,
                    // unlike Docker, which forwards it to the container.
                    hosts.add(json("HostIp", host.path("HostIp").asText(""), "HostPort",
                        hostPort.isEmpty() ? freePort() : hostPort));
                }
                ports.put(binding.getKey(), hosts);
            }
            final Set<String> exposed = new LinkedHashSet<>(image.exposed);
            config.path("ExposedPorts").fieldNames().forEachRemaining(exposed::add);
            for (final String port : exposed) {
                if (!ports.containsKey(port) && hostConfig.path("PublishAllPorts").asBoolean()) {
                    ports.put(port, Arrays.asList(json("HostIp", "0.0.0.0", "HostPort", freePort())));
                }
                ports.putIfAbsent(port, null);
            }
        }

        private Thread capture(final InputStream stream, final String type) {
            return daemon(() -> {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        synchronized (this) {
                            logLines.add(new String[] {type, Instant.now().toString(), line});
                            notifyAll();
                        }
                    }
                } catch (final IOException e) {
                    // The process has gone; its output ends here.
                }
            });
        }

        private synchronized void ended(final int code) {
            if (running) {
                exitCode = code;
                status = "exited";
                running = false;
            }
            notifyAll();
        }

        private void kill() {
            final Process current = process;
            if (current != null) {
                final List<ProcessHandle> children = Arrays.asList(current.descendants().toArray(ProcessHandle[]::new));
                current.destroyForcibly();
                children.forEach(ProcessHandle::destroyForcibly);
                try {
                    current.waitFor();
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ended(137);
        }

        private void remove() throws IOException {
            kill();
            synchronized (this) {
                removed = true;
                notifyAll();
            }
            try (Stream<Path> paths = Files.walk(folder)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }

        private synchronized Map<String, Object> inspect() {
            // The name is always a slash and the id's first 12 characters, ignoring any name the
            // create request gave, which Docker would use.
            final Map<String, Object> result = json("Id", id, "Name", "/" + id.substring(0, 12), "Image",
                "sha256:" + image.id, "Config", config, "HostConfig", hostConfig);
            // State holds only Running, Status and ExitCode; Docker also reports fields such as
            // Pid, StartedAt and FinishedAt.
            result.put("State", json("Running", running, "Status", status, "ExitCode", exitCode));
            result.put("NetworkSettings", json("Ports", ports));
            return result;
        }

        /**
         * The engine's multiplexed stream: a frame a line, each behind an 8-byte header that names
         * its stream (1 stdout, 2 stderr) and gives its length.
         */
        private void logs(final HttpExchange ex, final Map<String, String> query) throws Exception {
            final Set<String> streams = new LinkedHashSet<>();
            if (flag(query, "stdout")) {
                streams.add("1");
            }
            if (flag(query, "stderr")) {
                streams.add("2");
            }
            // The since and until parameters are ignored; Docker limits the entries to that time
            // range.
            final String tail = query.getOrDefault("tail", "all");
            final int last = "all".equals(tail) ? -1 : Integer.parseInt(tail);
            int next;
            synchronized (this) {
                next = logLines.size();
                for (int kept = 0; next > 0 && (last < 0 || kept < last); next--) {
                    kept += streams.contains(logLines.get(next - 1)[0]) ? 1 : 0;
                }
            }
            ex.getResponseHeaders().set("Content-Type", "application/vnd.docker.raw-stream");
            ex.sendResponseHeaders(200, 0);
            final OutputStream out = ex.getResponseBody();
            while (true) {
                final String[] line;
                synchronized (this) {
                    while (next >= logLines.size() && flag(query, "follow") && running && !removed) {
                        wait();
                    }
                    if (next >= logLines.size()) {
                        break;
                    }
                    line = logLines.get(next++);
                }
                if (streams.contains(line[0])) {
                    final byte[] payload = ((flag(query, "timestamps") ? line[1] + " " : "") + line[2] + "\n")
                        .getBytes(StandardCharsets.UTF_8);
                    out.write(ByteBuffer.allocate(8).put(0, Byte.parseByte(line[0])).putInt(4, payload.length).array());
                    out.write(payload);
                    out.flush();
                }
            }
            out.close();
        }
    }

    private static final class Image {
        private final String id;
        private final List<String> exposed;
        private final List<String> cmd;

        private Image(final String id, final List<String> exposed, final List<String> cmd) {
            this.id = id;
            this.exposed = exposed;
            this.cmd = cmd;
        }
    }

    private static final class Failure extends RuntimeException {
        private final int status;

        private Failure(final int status, final String message) {
            super(message);
            this.status = status;
        }
    }

    private static Thread daemon(final Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static String tagged(final String name) {
        return name.substring(name.lastIndexOf('/') + 1).contains(":") ? name : name + ":latest";
    }

    private static String relative(final String containerPath) {
        return containerPath.replaceFirst("^/+", "");
    }

    private static boolean flag(final Map<String, String> query, final String name) {
        return "1".equals(query.get(name)) || "true".equalsIgnoreCase(query.get(name));
    }

    private static String freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    private static Map<String, String> query(final String raw) throws IOException {
        final Map<String, String> result = new HashMap<>();
        for (final String pair : raw == null ? new String[0] : raw.split("&")) {
            final String[] parts = pair.split("=", 2);
            result.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return result;
    }

    private static Map<String, Object> json(final Object... keysAndValues) {
        final Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            result.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return result;
    }

    private static Map<String, Object> message(final String message) {
        return json("message", message);
    }

    private static Map<String, Object> status(final String status) {
        return json("status", status);
    }

    private static byte[] body(final HttpExchange ex) throws IOException {
        return readAll(ex.getRequestBody());
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Archives may come gzip-compressed; the engine takes both.
     */
    private static byte[] unzipped(final byte[] archive) throws IOException {
        if (archive.length > 1 && archive[0] == (byte) 0x1f && archive[1] == (byte) 0x8b) {
            return readAll(new GzipCompressorInputStream(new ByteArrayInputStream(archive)));
        }
        return archive;
    }

    private static void untar(final byte[] archive, final Path target) throws IOException {
        Files.createDirectories(target);
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new ByteArrayInputStream(unzipped(archive)))) {
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                final Path path = target.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    Files.write(path, readAll(tar));
                }
            }
        }
    }

    private static String sha256(final byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (final java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder result = new StringBuilder();
        for (final byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    private static void sendLines(final HttpExchange ex, final List<?> items) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final Object item : items) {
            out.write(JSON.writeValueAsBytes(item));
            out.write('\n');
        }
        write(ex, 200, out.toByteArray());
    }

    private static void send(final HttpExchange ex, final int status, final Object body) throws IOException {
        write(ex, status, body == null ? new byte[0] : JSON.writeValueAsBytes(body));
    }

    private static void write(final HttpExchange ex, final int status, final byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
    }
}
