/*
 * Identifies a GDS resource by the storage URI it is reached through, optionally together with a
 * parent location. Name, equality and hash come from these fields rather than from the resource
 * alone, so two instances are equal only when the URI, target resource and parent all match.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.gds.model.Resource;

public class LinkedLocation implements Location {

  private final StorageURI fStorageURI;
  private final Resource fTargetResource;
  private final Location fParentLocation;

  public LinkedLocation(StorageURI storageURI, Resource resource, Location parentLocation) {
    fStorageURI = storageURI;
    fTargetResource = resource;
    fParentLocation = parentLocation;
  }

  /**
   * Builds a root location: hasParent returns false and getParentLocation returns null.
   */
  public LinkedLocation(StorageURI storageURI, Resource resource) {
    fStorageURI = storageURI;
    fTargetResource = resource;
    fParentLocation = null;
  }

  @Override
  public StorageURI getStorageURI() {
    return fStorageURI;
  }

  @Override
  public Resource getResource() {
    return fTargetResource;
  }

  @Override
  public String getName() {
    // The name comes from the storage URI, not from the target resource.
    return fStorageURI.getName();
  }

  @Override
  public boolean hasParent() {
    return fParentLocation != null;
  }

  @Override
  public Location getParentLocation() {
    return fParentLocation;
  }

  @Override
  public String toString() {
    // Shows the target as bucket:path rather than using the resource's own toString.
    return "LinkedLocation{" +
      "fStorageURI=" + fStorageURI +
      ", fTargetResource=" + fTargetResource.getBucket() + ":" + fTargetResource.getPath() +
      '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    LinkedLocation that = (LinkedLocation) o;

    // Parents are compared with null treated as a value, so two root locations pass this check.
    if (fParentLocation != null ? !fParentLocation.equals(that.fParentLocation) : that.fParentLocation != null)
      return false;
    if (!fStorageURI.equals(that.fStorageURI)) return false;
    if (!fTargetResource.equals(that.fTargetResource)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields as equals, using 0 for a missing parent, so equal locations
    // hash alike.
    int result = fStorageURI.hashCode();
    result = 31 * result + fTargetResource.hashCode();
    result = 31 * result + (fParentLocation != null ? fParentLocation.hashCode() : 0);
    return result;
  }
}
