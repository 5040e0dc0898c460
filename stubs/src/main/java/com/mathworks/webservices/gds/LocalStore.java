// Stand-in for the storage service itself: does each request for real on a local store folder
// (the client's endpoint, a file: URL). Each bucket is a folder in the store; the empty bucket is
// the signed-in user's own. Files, folders, sizes and last-modified times are those on disk.
// The store also holds:
//   .changes  the change list, one line per change (its line count is the current watermark);
//             every change is also published to the in-process pub/sub Broker
//   .shares   shares, one per line: <owner> <recipient> <rw|ro> <folder path in owner's drive>
//   .handles  working copies of files open through read-write handles
package com.mathworks.webservices.gds;

import com.mathworks.aps.pubsub.Broker;
import com.mathworks.webservices.client.core.MathWorksClientException;
import com.mathworks.webservices.client.core.MathWorksServiceException;
import com.mathworks.webservices.client.core.ServiceNotFoundException;
import com.mathworks.webservices.gds.model.AccessType;
import com.mathworks.webservices.gds.model.GDSErrorCode;
import com.mathworks.webservices.gds.model.Resource;
import com.mathworks.webservices.gds.model.configurationmanagement.StorageUsageGetRequest;
import com.mathworks.webservices.gds.model.configurationmanagement.StorageUsageGetResponse;
import com.mathworks.webservices.gds.model.fileaccess.*;
import com.mathworks.webservices.gds.model.notification.FileChangeListRequest;
import com.mathworks.webservices.gds.model.notification.FileChangeListResponse;
import com.mathworks.webservices.gds.model.notification.FileChangeSummary;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class LocalStore implements FileAccess, Notification, ConfigurationManagement {
    /**
     * Open handles keyed by random UUID; the map is static, so a handle opened through one client
     * works through any other in this process until closeFileHandle removes it.
     */
    private static final Map<String, Handle> HANDLES = new ConcurrentHashMap<>();
    /** Serializes this process's use of the change list; the file lock covers other processes. */
    private static final Object CHANGE_LIST_LOCK = new Object();

    private final GDSClientImpl fClient;

    LocalStore(GDSClientImpl client) {
        fClient = client;
    }

    private interface IO<T> {
        T run() throws IOException;
    }

    /**
     * Wraps IOException as MathWorksClientException; a MathWorksServiceException thrown inside the
     * body, as in createFile, passes through unchanged.
     */
    private static <T> T io(IO<T> body) {
        try {
            return body.run();
        } catch (IOException e) {
            throw new MathWorksClientException("Store failure: " + e, e);
        }
    }

    private static MathWorksServiceException error(GDSErrorCode code, Object subject) {
        return new MathWorksServiceException(code.name(), String.valueOf(subject));
    }

    /** A resolved resource: bucket name (never empty), normalized path and the file on disk. */
    private static final class Entry {
        final String fBucket;
        final String fPath;
        final Path fFile;

        Entry(String bucket, String path, Path file) {
            fBucket = bucket;
            fPath = path;
            fFile = file;
        }

        String name() {
            return fPath.equals("/") ? "/" : fFile.getFileName().toString();
        }

        Entry child(String name) {
            return new Entry(fBucket, fPath.equals("/") ? "/" + name : fPath + "/" + name, fFile.resolve(name));
        }

        /** The folder holding this entry (the bucket's top folder is its own). */
        Entry parent() {
            return fPath.equals("/") ? this : new Entry(fBucket, parentPath(fPath), fFile.getParent());
        }

        Resource resource() {
            return new Resource().withBucket(fBucket).withPath(fPath);
        }
    }

    private Path root() {
        final String endpoint = fClient.getEndpoint();
        final URI uri = endpoint == null ? null : URI.create(endpoint);
        if (uri == null || !"file".equals(uri.getScheme())) {
            throw new ServiceNotFoundException("No store folder at endpoint " + endpoint);
        }
        final Path root = Paths.get(uri);
        return io(() -> Files.createDirectories(root));
    }

    private String user() {
        final String sessionId = fClient.getSessionId();
        if (sessionId == null || sessionId.isEmpty()) {
            throw error(GDSErrorCode.SESSION_ID_CANNOT_BE_EMPTY, "not signed in");
        }
        return sessionId;
    }

    /**
     * An empty bucket means the user's own. Trailing slashes are stripped, so "/a/b/" becomes
     * "/a/b"; "." and ".." are refused, as are buckets starting with ".", which keeps .changes,
     * .shares and .handles out of reach. The bucket folder is created as a side effect.
     */
    private Entry entry(Resource resource) {
        final String user = user();
        String bucket = resource.getBucket();
        if (bucket == null || bucket.isEmpty()) {
            bucket = user;
        }
        String path = resource.getPath();
        if (path == null || path.isEmpty()) {
            throw error(GDSErrorCode.PATH_CANNOT_BE_EMPTY, resource);
        }
        if (!path.startsWith("/")) {
            throw error(GDSErrorCode.PATH_SHOULD_BE_ABSOLUTE, resource);
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        for (String element : path.split("/")) {
            if (element.equals(".") || element.equals("..")) {
                throw error(GDSErrorCode.ILLEGAL_PATH_ELEMENT, resource);
            }
        }
        if (bucket.startsWith(".") || bucket.contains("/")) {
            throw error(GDSErrorCode.ILLEGAL_PATH_ELEMENT, resource);
        }
        final Path bucketFolder = root().resolve(bucket);
        io(() -> Files.createDirectories(bucketFolder));
        return new Entry(bucket, path, path.equals("/") ? bucketFolder : bucketFolder.resolve(path.substring(1)));
    }

    private static void requireParent(Entry entry) {
        if (!Files.isDirectory(entry.fFile.getParent())) {
            throw error(GDSErrorCode.PARENT_RESOURCE_DOES_NOT_EXIST, entry.resource());
        }
    }

    private static Entry requireFile(Entry entry) {
        if (!Files.isRegularFile(entry.fFile)) {
            throw error(GDSErrorCode.RESOURCE_DOES_NOT_EXIST, entry.resource());
        }
        return entry;
    }

    private static Entry requireFolder(Entry entry) {
        if (!Files.isDirectory(entry.fFile)) {
            throw error(GDSErrorCode.RESOURCE_DOES_NOT_EXIST, entry.resource());
        }
        return entry;
    }

    // ---- shares ----

    private static final class Share {
        final String fOwner;
        final String fRecipient;
        final boolean fWritable;
        final String fPath;

        Share(String[] fields) {
            fOwner = fields[0];
            fRecipient = fields[1];
            fWritable = fields[2].equals("rw");
            fPath = fields[3].trim();
        }
    }

    /**
     * Read anew on each call. Blank and # lines are skipped; splitting into at most four fields
     * lets the folder path hold spaces, and shorter lines are dropped.
     */
    private List<Share> shares() {
        final Path file = root().resolve(".shares");
        if (!Files.isRegularFile(file)) {
            return new ArrayList<>();
        }
        return io(() -> Files.readAllLines(file)).stream()
                .map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> line.split("\\s+", 4))
                .filter(fields -> fields.length == 4)
                .map(Share::new)
                .collect(Collectors.toList());
    }

    /**
     * False inside a read-only share reached by its recipient and in another user's bucket outside
     * any read-write share with the signed-in user, else as the file system says.
     */
    private boolean writable(Entry entry, List<Share> shares) {
        final String user = user();
        if (!entry.fBucket.equals(user)) {
            boolean shared = false;
            for (Share share : shares) {
                if (share.fOwner.equals(entry.fBucket) && share.fRecipient.equals(user)
                        && (entry.fPath + "/").startsWith(share.fPath + "/")) {
                    // A matching read-only share wins even if a read-write one also matches.
                    if (!share.fWritable) {
                        return false;
                    }
                    shared = true;
                }
            }
            if (!shared) {
                return false;
            }
        }
        return Files.isWritable(entry.fFile);
    }

    /** Refuses a change to entries of which one is not writable. */
    private void requireWritable(Entry... entries) {
        final List<Share> shares = shares();
        for (Entry entry : entries) {
            if (!writable(entry, shares)) {
                throw error(GDSErrorCode.AUTHORIZATION_ERROR, entry.resource());
            }
        }
    }

    // ---- summaries ----

    private static String stamp(BasicFileAttributes attributes) {
        // Modified at 4096 ms with 255 bytes gives "1000-ff".
        return Long.toHexString(attributes.lastModifiedTime().toMillis()) + "-" + Long.toHexString(attributes.size());
    }

    private static BasicFileAttributes attributes(Entry entry) {
        return io(() -> Files.readAttributes(entry.fFile, BasicFileAttributes.class));
    }

    private FileSummary fileSummary(Entry entry, List<Share> shares) {
        final BasicFileAttributes attributes = attributes(entry);
        return new FileSummary(entry.name(), attributes.size(), new Date(attributes.lastModifiedTime().toMillis()),
                writable(entry, shares), stamp(attributes));
    }

    private FolderSummary folderSummary(Entry entry, List<Share> shares) {
        final BasicFileAttributes attributes = attributes(entry);
        AccessType accessType = null;
        for (Share share : shares) {
            // Access type is set only on the shared folder itself; under overlapping shares the
            // last matching line wins.
            if (share.fOwner.equals(entry.fBucket) && share.fPath.equals(entry.fPath)) {
                if (entry.fBucket.equals(user())) {
                    accessType = AccessType.OWNER;
                } else if (share.fRecipient.equals(user())) {
                    accessType = share.fWritable ? AccessType.READ_WRITE : AccessType.READ_ONLY;
                }
            }
        }
        return new FolderSummary(entry.name(), new Date(attributes.lastModifiedTime().toMillis()), writable(entry, shares),
                stamp(attributes), accessType != null, accessType);
    }

    private ResourceAndFolderList listing(Entry folder) {
        final List<Share> shares = shares();
        final List<FolderSummary> folders = new ArrayList<>();
        final List<FileSummary> files = new ArrayList<>();
        final List<String> names = io(() -> {
            try (Stream<Path> children = Files.list(folder.fFile)) {
                return children.map(child -> child.getFileName().toString()).sorted().collect(Collectors.toList());
            }
        });
        for (String name : names) {
            final Entry child = folder.child(name);
            if (Files.isDirectory(child.fFile)) {
                folders.add(folderSummary(child, shares));
            } else if (Files.isRegularFile(child.fFile)) {
                files.add(fileSummary(child, shares));
            }
        }
        return new ResourceAndFolderList(folder.resource(), folderSummary(folder, shares), folders, files);
    }

    // ---- change list ----

    private void recordChange(String operation, Entry entry, Entry target) {
        // Names starting with folder, and attributesChanged, are folder changes; the others are
        // file changes. A removed entry gets an empty stamp. listFileChanges reads the six
        // tab-separated fields by position.
        final boolean folder = operation.startsWith("folder") || operation.equals("attributesChanged");
        final Entry after = target != null ? target : entry;
        final String stamp = Files.exists(after.fFile) ? stamp(attributes(after)) : "";
        final String line = String.join("\t", operation, folder ? "folder" : "file", entry.fBucket, entry.fPath,
                target != null ? target.fPath : "", stamp) + "\n";
        final Path changes = root().resolve(".changes");
        // The monitor is needed because FileChannel.lock throws OverlappingFileLockException when
        // this JVM already holds the lock; the file lock covers other processes.
        synchronized (CHANGE_LIST_LOCK) {
            io(() -> {
                try (FileChannel channel = FileChannel.open(changes, StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE, StandardOpenOption.APPEND);
                     FileLock lock = channel.lock()) {
                    channel.write(ByteBuffer.wrap(line.getBytes(StandardCharsets.UTF_8)));
                }
                return null;
            });
        }
        final Properties message = new Properties();
        message.setProperty("operation", operation);
        message.setProperty("bucket", entry.fBucket);
        message.setProperty("path", entry.fPath);
        if (target != null) {
            message.setProperty("targetPath", target.fPath);
        }
        message.setProperty("originId", fClient.getOriginId());
        final boolean attributes = operation.equals("attributesChanged");
        if (attributes) {
            message.setProperty("attributeName", "clientLastModified");
        }
        final StringWriter text = new StringWriter();
        io(() -> {
            message.store(text, null);
            return null;
        });
        Broker.INSTANCE.publish("/" + entry.fBucket + "/gds/content/"
                + (attributes ? "resourceAttributesChange" : "resourceChange"), text.toString());
    }

    private List<String> changeLines() {
        final Path changes = root().resolve(".changes");
        if (!Files.exists(changes)) {
            return new ArrayList<>();
        }
        synchronized (CHANGE_LIST_LOCK) {
            return io(() -> {
                // Opened for writing because lock() takes an exclusive lock, which needs a
                // writable channel.
                try (FileChannel channel = FileChannel.open(changes, StandardOpenOption.READ, StandardOpenOption.WRITE);
                     FileLock lock = channel.lock()) {
                    final ByteBuffer content = ByteBuffer.allocate((int) channel.size());
                    while (content.hasRemaining() && channel.read(content) >= 0) {
                    }
                    final String text = new String(content.array(), StandardCharsets.UTF_8);
                    return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split("\n"));
                }
            });
        }
    }

    private static String parentPath(String path) {
        final int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static FileChangeSummary change(String bucket, String path, String watermark) {
        return new FileChangeSummary(new Resource().withBucket(bucket).withPath(path), watermark);
    }

    /**
     * Changes since a watermark, over the whole store. A changed folder is reported with its
     * parent, whose listing changed too; a changed file alone (its parent listing holds it).
     */
    @Override
    public FileChangeListResponse listFileChanges(FileChangeListRequest request) {
        user();
        final List<String> lines = changeLines();
        final List<FileChangeSummary> folderChanges = new ArrayList<>();
        final List<FileChangeSummary> fileChanges = new ArrayList<>();
        if (request.getWatermark() != null) {
            final int from;
            try {
                from = Integer.parseInt(request.getWatermark());
            } catch (NumberFormatException e) {
                throw error(GDSErrorCode.ILLEGAL_WATERMARK_VALUE, request.getWatermark());
            }
            if (from < 0 || from > lines.size()) {
                throw error(GDSErrorCode.UNKNOWN_WATERMARK_CHANGES, request.getWatermark());
            }
            for (String line : lines.subList(from, lines.size())) {
                final String[] f = line.split("\t", -1);
                // A move reports both the source and the target path.
                final List<String> paths = f[4].isEmpty() ? Arrays.asList(f[3]) : Arrays.asList(f[3], f[4]);
                for (String path : paths) {
                    if (f[1].equals("folder")) {
                        folderChanges.add(change(f[2], path, f[5]));
                        folderChanges.add(change(f[2], parentPath(path), ""));
                    } else {
                        fileChanges.add(change(f[2], path, f[5]));
                    }
                }
            }
        }
        return new FileChangeListResponse(String.valueOf(lines.size()), folderChanges, fileChanges);
    }

    // ---- files and folders ----

    @Override
    public FolderListResponse listFolder(FolderListRequest request) {
        final ResourceAndFolderList listing = listing(requireFolder(entry(request.getResource())));
        return new FolderListResponse(listing.getFolderSummary(), listing.getFolders(), listing.getFiles());
    }

    @Override
    public MultiFolderListResponse listMultiFolder(MultiFolderListRequest request) {
        // Ignores the request and lists every folder of the user's own bucket; the top folder
        // relativizes to "" and becomes "/".
        final Entry top = entry(new Resource().withPath("/"));
        final List<ResourceAndFolderList> folders = new ArrayList<>();
        final List<Path> paths = io(() -> {
            try (Stream<Path> walk = Files.walk(top.fFile)) {
                return walk.filter(Files::isDirectory).sorted().collect(Collectors.toList());
            }
        });
        for (Path path : paths) {
            final String relative = top.fFile.relativize(path).toString();
            folders.add(listing(new Entry(top.fBucket, "/" + relative, path)));
        }
        return new MultiFolderListResponse(folders);
    }

    @Override
    public FileCreateResponse createFile(FileCreateRequest request) {
        final Entry entry = entry(request.getResource());
        requireParent(entry);
        requireWritable(entry.parent());
        final byte[] content = request.getContent() != null ? request.getContent() : new byte[0];
        io(() -> {
            try {
                // CREATE_NEW makes the existence check and the creation one step.
                return Files.write(entry.fFile, content, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            } catch (FileAlreadyExistsException e) {
                throw error(GDSErrorCode.RESOURCE_ALREADY_EXISTS, entry.resource());
            }
        });
        recordChange("fileCreated", entry, null);
        return new FileCreateResponse();
    }

    @Override
    public FileUpdateResponse updateFile(FileUpdateRequest request) {
        final Entry entry = requireFile(entry(request.getResource()));
        requireWritable(entry);
        io(() -> Files.write(entry.fFile, request.getContent()));
        recordChange("fileModified", entry, null);
        return new FileUpdateResponse();
    }

    @Override
    public FileReadResponse readFile(FileReadRequest request) {
        final Entry entry = requireFile(entry(request.getResource()));
        return new FileReadResponse(io(() -> Files.readAllBytes(entry.fFile)));
    }

    @Override
    public FileAttributesReadResponse readFileAttributes(FileAttributesReadRequest request) {
        requireFile(entry(request.getResource()));
        // Only checks that the file exists; the response carries no attributes.
        return new FileAttributesReadResponse();
    }

    @Override
    public FileDeleteResponse deleteFile(FileDeleteRequest request) {
        final Entry entry = requireFile(entry(request.getResource()));
        requireWritable(entry);
        io(() -> {
            Files.delete(entry.fFile);
            return null;
        });
        recordChange("fileRemoved", entry, null);
        return new FileDeleteResponse();
    }

    @Override
    public FolderCreateResponse createFolder(FolderCreateRequest request) {
        final Entry entry = entry(request.getResource());
        requireParent(entry);
        requireWritable(entry.parent());
        io(() -> {
            try {
                return Files.createDirectory(entry.fFile);
            } catch (FileAlreadyExistsException e) {
                throw error(GDSErrorCode.RESOURCE_ALREADY_EXISTS, entry.resource());
            }
        });
        recordChange("folderCreated", entry, null);
        return new FolderCreateResponse();
    }

    private static boolean isEmptyFolder(Path folder) {
        return io(() -> {
            try (Stream<Path> children = Files.list(folder)) {
                return !children.findAny().isPresent();
            }
        });
    }

    private static void deleteTree(Path top) {
        io(() -> {
            try (Stream<Path> walk = Files.walk(top)) {
                for (Path path : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(path);
                }
            }
            return null;
        });
    }

    @Override
    public FolderDeleteResponse deleteFolder(FolderDeleteRequest request) {
        final Entry entry = requireFolder(entry(request.getResource()));
        if (entry.fPath.equals("/")) {
            throw error(GDSErrorCode.ILLEGAL_FOLDER_STATE, entry.resource());
        }
        requireWritable(entry);
        if (!request.isForceRecursive() && !isEmptyFolder(entry.fFile)) {
            throw error(GDSErrorCode.FOLDER_NOT_EMPTY, entry.resource());
        }
        deleteTree(entry.fFile);
        recordChange("folderRemoved", entry, null);
        return new FolderDeleteResponse();
    }

    @Override
    public MoveResponse move(MoveRequest request) {
        final Entry source = entry(request.getSource());
        final Entry target = entry(request.getTarget());
        if (!Files.exists(source.fFile) || source.fPath.equals("/")) {
            throw error(GDSErrorCode.RESOURCE_DOES_NOT_EXIST, source.resource());
        }
        requireParent(target);
        requireWritable(source, target.parent());
        final boolean folder = Files.isDirectory(source.fFile);
        // Moving "/a" to "/a/b" is refused, since a folder cannot go inside itself.
        if (folder && target.fFile.startsWith(source.fFile) && !target.fFile.equals(source.fFile)) {
            throw error(GDSErrorCode.ILLEGAL_MOVE_TARGET, target.resource());
        }
        // Moving onto itself skips the overwrite check; an overwrite deletes the target first, in
        // a separate step from the move.
        if (Files.exists(target.fFile) && !target.fFile.equals(source.fFile)) {
            if (!request.isTargetOverwrite()) {
                throw error(GDSErrorCode.RESOURCE_ALREADY_EXISTS, target.resource());
            }
            deleteTree(target.fFile);
        }
        io(() -> Files.move(source.fFile, target.fFile));
        recordChange(folder ? "folderRenamedMoved" : "fileRenamedMoved", source, target);
        return new MoveResponse();
    }

    @Override
    public SetMetadataResponse setMetadata(SetMetadataRequest request) {
        final Entry entry = entry(request.getResource());
        if (!Files.exists(entry.fFile)) {
            throw error(GDSErrorCode.RESOURCE_DOES_NOT_EXIST, entry.resource());
        }
        requireWritable(entry);
        io(() -> Files.setLastModifiedTime(entry.fFile,
                FileTime.fromMillis(request.getMetadata().getClientLastModified())));
        recordChange(Files.isDirectory(entry.fFile) ? "attributesChanged" : "fileModified", entry, null);
        return new SetMetadataResponse();
    }

    @Override
    public SharedContentListResponse listSharedContent(SharedContentListRequest request) {
        final String user = user();
        final Map<String, List<SharedFolderSummary>> byOwner = new LinkedHashMap<>();
        final List<Share> shares = shares();
        for (Share share : shares) {
            if (share.fRecipient.equals(user)) {
                final Entry folder = entry(new Resource().withBucket(share.fOwner).withPath(share.fPath));
                // Shares of missing folders or of a whole bucket are left out; entry() still
                // creates the owner's bucket folder.
                if (Files.isDirectory(folder.fFile) && !folder.fPath.equals("/")) {
                    byOwner.computeIfAbsent(share.fOwner, owner -> new ArrayList<>()).add(new SharedFolderSummary(
                            folder.resource(), folder.name(), new Date(folder.fFile.toFile().lastModified()),
                            writable(folder, shares)));
                }
            }
        }
        final List<SharedContent> contents = new ArrayList<>();
        byOwner.forEach((owner, folders) -> contents.add(new SharedContent(owner, folders)));
        return new SharedContentListResponse(contents);
    }

    @Override
    public StorageUsageGetResponse getStorageUsage(StorageUsageGetRequest request) {
        final Entry top = entry(new Resource().withPath("/"));
        final long used = io(() -> {
            try (Stream<Path> walk = Files.walk(top.fFile)) {
                long sum = 0;
                for (Path path : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    sum += Files.size(path);
                }
                return sum;
            }
        });
        final long free = io(() -> Files.getFileStore(top.fFile).getUsableSpace());
        // Total is used plus the usable space of the disk holding the bucket: 10 used and 90 free
        // give 100.
        return new StorageUsageGetResponse(used + free, used);
    }

    // ---- file handles ----

    /** An open file: read-only handles read the file as opened; read-write ones a working copy. */
    private static final class Handle {
        final Entry fEntry;
        final FileChannel fChannel;
        final Path fWorkingCopy;

        Handle(Entry entry, FileChannel channel, Path workingCopy) {
            fEntry = entry;
            fChannel = channel;
            fWorkingCopy = workingCopy;
        }
    }

    private static Handle handle(String id) {
        final Handle handle = id == null ? null : HANDLES.get(id);
        if (handle == null) {
            throw error(GDSErrorCode.FILE_HANDLE_DOES_NOT_EXIST, id);
        }
        return handle;
    }

    @Override
    public FileHandleReadOnlyCreateResponse createReadOnlyFileHandle(FileHandleReadOnlyCreateRequest request) {
        final Entry entry = requireFile(entry(request.getResource()));
        final FileChannel channel = io(() -> FileChannel.open(entry.fFile, StandardOpenOption.READ));
        final String id = UUID.randomUUID().toString();
        HANDLES.put(id, new Handle(entry, channel, null));
        return new FileHandleReadOnlyCreateResponse(id, io(channel::size));
    }

    @Override
    public FileHandleReadWriteCreateResponse createReadWriteFileHandle(FileHandleReadWriteCreateRequest request) {
        final Entry entry = entry(request.getResource());
        if (Files.isDirectory(entry.fFile)) {
            throw error(GDSErrorCode.RESOURCE_ALREADY_EXISTS, entry.resource());
        }
        boolean created = false;
        // Only CREATE_OR_UPDATE creates a missing file; it is created empty, and the change
        // recorded, when the handle opens.
        if (!Files.exists(entry.fFile)) {
            if (request.getCreateMode() != FileCreateMode.CREATE_OR_UPDATE) {
                throw error(GDSErrorCode.RESOURCE_DOES_NOT_EXIST, entry.resource());
            }
            requireParent(entry);
            requireWritable(entry.parent());
            io(() -> Files.write(entry.fFile, new byte[0]));
            recordChange("fileCreated", entry, null);
            created = true;
        } else {
            requireWritable(entry);
        }
        final String id = UUID.randomUUID().toString();
        final Path handles = root().resolve(".handles");
        final Path workingCopy = handles.resolve(id);
        // The working copy starts empty when the file was just created or truncation is asked,
        // else as a copy of the file.
        final boolean copy = !created && !request.isTruncate();
        final FileChannel channel = io(() -> {
            Files.createDirectories(handles);
            if (copy) {
                Files.copy(entry.fFile, workingCopy);
            }
            return FileChannel.open(workingCopy, StandardOpenOption.CREATE, StandardOpenOption.READ,
                    StandardOpenOption.WRITE);
        });
        HANDLES.put(id, new Handle(entry, channel, workingCopy));
        return new FileHandleReadWriteCreateResponse(id, created, io(channel::size));
    }

    @Override
    public FileContentReadResponse readFileContent(FileContentReadRequest request) {
        final Handle handle = handle(request.getFileHandleId());
        if (request.getStartLocation() < 0) {
            throw error(GDSErrorCode.ILLEGAL_START_LOCATION, request.getStartLocation());
        }
        if (request.getLength() < 0) {
            throw error(GDSErrorCode.ILLEGAL_PARTIAL_CONTENT_LENGTH, request.getLength());
        }
        // Reads stop at end of file: for a 10-byte file, start 8 and length 5 give 2 bytes.
        final ByteBuffer content = ByteBuffer.allocate(request.getLength());
        io(() -> {
            while (content.hasRemaining()
                    && handle.fChannel.read(content, request.getStartLocation() + content.position()) > 0) {
            }
            return null;
        });
        return new FileContentReadResponse(Arrays.copyOf(content.array(), content.position()), content.position());
    }

    @Override
    public FileContentWriteResponse writeFileContent(FileContentWriteRequest request) {
        final Handle handle = handle(request.getFileHandleId());
        // Read-only handles have no working copy and refuse writes.
        if (handle.fWorkingCopy == null) {
            throw error(GDSErrorCode.ILLEGAL_ACCESS_MODE, request.getFileHandleId());
        }
        final ByteBuffer content = ByteBuffer.wrap(request.getContent());
        synchronized (handle) {
            io(() -> {
                // A null start appends at the working copy's current end.
                final long start = request.getStartLocation() != null ? request.getStartLocation() : handle.fChannel.size();
                while (content.hasRemaining()) {
                    handle.fChannel.write(content, start + content.position());
                }
                return null;
            });
        }
        return new FileContentWriteResponse();
    }

    @Override
    public FileHandleCloseResponse closeFileHandle(FileHandleCloseRequest request) {
        final Handle handle = handle(request.getFileHandleId());
        HANDLES.remove(request.getFileHandleId());
        io(() -> {
            handle.fChannel.close();
            return null;
        });
        if (handle.fWorkingCopy != null) {
            // Any operation other than COMMIT_CHANGES discards the working copy.
            if (request.getOperation() != FileHandleCloseOperation.COMMIT_CHANGES) {
                io(() -> Files.deleteIfExists(handle.fWorkingCopy));
            } else {
                if (!Files.isDirectory(handle.fEntry.fFile.getParent())) {
                    io(() -> Files.deleteIfExists(handle.fWorkingCopy));
                    throw error(GDSErrorCode.PARENT_RESOURCE_DOES_NOT_EXIST, handle.fEntry.resource());
                }
                // Rechecked at commit against the current shares: on the file if it still exists,
                // else on its parent.
                if (!writable(Files.exists(handle.fEntry.fFile) ? handle.fEntry : handle.fEntry.parent(), shares())) {
                    io(() -> Files.deleteIfExists(handle.fWorkingCopy));
                    throw error(GDSErrorCode.AUTHORIZATION_ERROR, handle.fEntry.resource());
                }
                io(() -> Files.move(handle.fWorkingCopy, handle.fEntry.fFile, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE));
                recordChange("fileModified", handle.fEntry, null);
            }
        }
        return new FileHandleCloseResponse();
    }
}
