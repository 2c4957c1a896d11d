package welvenex.docker;

/**
 * A host path paired with a path inside the container: a volume bind or a file to copy in.
 */
public final class PathBind {
    private final String localPath;
    private final String containerPath;

    /**
     * For a copy, containerPath is the folder the file goes into: a note.txt copied to /files is
     * read as files/note.txt.
     */
    public PathBind(final String localPath, final String containerPath) {
        this.localPath = localPath;
        this.containerPath = containerPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getContainerPath() {
        return containerPath;
    }
}
