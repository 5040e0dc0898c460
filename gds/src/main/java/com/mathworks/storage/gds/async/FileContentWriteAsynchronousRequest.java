package com.mathworks.storage.gds.async;

import com.mathworks.storage.gds.GDSRequester;
import com.mathworks.storage.gds.Location;
import com.mathworks.storage.gds.requests.WrappedGDSRequest0;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.webservices.gds.FileAccess;
import com.mathworks.webservices.gds.model.fileaccess.FileContentWriteRequest;
import com.mathworks.webservices.gds.model.fileaccess.FileContentWriteResponse;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Writes content to a file. Writes on the same location and file handle may be
 * merged: appends (null start position) merge with other appends, and writes
 * with a start position merge when the second one starts where the first one
 * ends. The merged content never exceeds MAX_WRITE_SIZE bytes.
 */
public final class FileContentWriteAsynchronousRequest extends BasicAsynchronousGDSRequest<FileContentWriteResponse> {

    /**
     * Capped at 1 MiB, and the system property can only lower the cap. For example, a setting of
     * 4096 gives 4096, while unset gives 1048576. A single request larger than this is still sent;
     * it is only refused as a merge partner.
     */
    private static final int MAX_WRITE_SIZE = Math.min(1024 * 1024,
                                                       Integer.getInteger("com.mathworks.storage.gds.async.MaxWriteSize", Integer.MAX_VALUE));
    
    private final Location fLocation;
    private final String fFileHandleId;
    private final Long fStartLocation;
    /**
     * Content pieces in submission order. buildContent concatenates them.
     */
    private final Deque<byte[]> fRequestContents = new LinkedList<byte[]>();
    /**
     * In memory content length, only merges create larger content lengths
     */
    private final int fContentLength;

    public FileContentWriteAsynchronousRequest(FileContentWriteRequest request, Location location) {
        fRequestContents.add(request.getContent());
        fFileHandleId = request.getFileHandleId();
        fStartLocation = request.getStartLocation();
        fContentLength = request.getContent().length;
        fLocation = location;
    }

    @Override
    public FileContentWriteResponse doMakeRequest(GDSRequester requester) throws ProviderException {
        return requester.makeRequest(new WrappedFileContentWriteRequest(), fLocation.getStorageURI());
    }

    @Override
    public boolean canMerge(AsynchronousGDSRequest other) {

        // A null argument, meaning an empty queue, fails instanceof, so this returns false. The
        // size check adds in long so that two large contents cannot overflow int. Continuous
        // example: a write at 100 with 50 bytes ends at 150, so the next write must start at 150.
        if (!(other instanceof FileContentWriteAsynchronousRequest))
            return false;

        FileContentWriteAsynchronousRequest w2 = (FileContentWriteAsynchronousRequest) other;

        // Both writes must be on the same location.
        if (!location().equals(w2.location()))
            return false;

        // The handles must be the same.
        if (!fileHandleId().equals(w2.fileHandleId()))
            return false;

        // Don't allow two write requests to be merged together if the result
        // would exceed the maximum write size.
        if ((long) contentLength() + w2.contentLength() > MAX_WRITE_SIZE)
            return false;

        // An append can only be merged with another append
        if (isAppend() || w2.isAppend())
            return isAppend() && w2.isAppend();

        // Otherwise, requests are continuous
        return w2.startLocation().equals(endPosition());
    }

    @Override
    public FileContentWriteAsynchronousRequest merge(AsynchronousGDSRequest other) {
        if (this.canMerge(other)) {
            FileContentWriteAsynchronousRequest w2 = (FileContentWriteAsynchronousRequest) other;
            // Order matters: this request's content comes first, and the merged write starts at
            // this request's start location.
            return new FileContentWriteAsynchronousRequest(this, w2);
        } else {
            throw new IllegalStateException("Tasks are not mergeable");
        }
    }

    private FileContentWriteAsynchronousRequest(FileContentWriteAsynchronousRequest firstWrite,
                                                FileContentWriteAsynchronousRequest secondWrite) {
        // The superclass checks canMerge first and throws before any field is copied.
        super(firstWrite, secondWrite);

        fRequestContents.addAll(firstWrite.fRequestContents);
        fRequestContents.addAll(secondWrite.fRequestContents);
        fFileHandleId = firstWrite.fileHandleId();
        // At most MAX_WRITE_SIZE, because canMerge was checked in the superclass constructor.
        fContentLength = firstWrite.contentLength() + secondWrite.contentLength();
        fStartLocation = firstWrite.startLocation();
        fLocation = firstWrite.location();
    }

    private Location location() {
        return fLocation;
    }

    private String fileHandleId() {
        return fFileHandleId;
    }

    /**
     * Only valid for non-append writes, since startLocation is null for appends. For example,
     * start 100 with 50 bytes gives 150.
     */
    private long endPosition() {
        return startLocation() + contentLength();
    }

    private boolean isAppend() {
        return startLocation() == null;
    }

    private Long startLocation() {
        return fStartLocation;
    }

    private int contentLength() {
        return fContentLength;
    }

    /**
     * Called immediately before the request is made. Shrinks the
     * request collection to one single request.
     *
     * @return the accumulated contents.
     */
    private byte[] buildContent() {
        // Sized from fContentLength, which equals the summed lengths of the pieces.
        byte[] buffer = new byte[contentLength()];
        int pointer = 0;
        while (!fRequestContents.isEmpty()) {
            pointer += copyAll(fRequestContents.removeFirst(), buffer, pointer);
        }
        // Keep the combined content so that a repeated request writes the
        // same data again.
        fRequestContents.add(buffer);
        return buffer;
    }

    private static int copyAll(byte[] src, byte[] dst, int pointer) {
        System.arraycopy(src, 0, dst, pointer, src.length);
        return src.length;
    }

    private final class WrappedFileContentWriteRequest implements WrappedGDSRequest0<FileContentWriteResponse> {

        @Override
        public FileContentWriteResponse request(FileAccess access) {
            FileContentWriteRequest request = new FileContentWriteRequest()
                    .withFileHandleId(fileHandleId())
                    .withStartLocation(startLocation())
                    .withContent(buildContent());
            return access.writeFileContent(request);
        }
    }
}
