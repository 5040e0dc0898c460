// Stand-in for the storage service's access types of a shared folder (AccessType).
package com.mathworks.webservices.gds.model;

public enum AccessType {
    OWNER, READ_WRITE, READ_ONLY
}
