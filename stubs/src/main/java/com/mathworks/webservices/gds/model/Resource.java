// Stand-in for the storage service's resource name (Resource): a bucket and an absolute path.
package com.mathworks.webservices.gds.model;

import java.util.Objects;

public class Resource {
    private String fBucket;
    private String fPath;

    public Resource() {
    }

    public Resource withBucket(String bucket) {
        fBucket = bucket;
        return this;
    }

    public Resource withPath(String path) {
        fPath = path;
        return this;
    }

    public String getBucket() {
        return fBucket;
    }

    public String getPath() {
        return fPath;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Resource)) {
            return false;
        }
        final Resource that = (Resource) o;
        return Objects.equals(fBucket, that.fBucket) && Objects.equals(fPath, that.fPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fBucket, fPath);
    }

    @Override
    public String toString() {
        return fBucket + ":" + fPath;
    }
}
