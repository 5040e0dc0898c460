// Stand-in for the storage service client library's request MoveRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.fileaccess;

import com.mathworks.webservices.gds.model.Resource;

public class MoveRequest {
    private Resource fSource;
    private Resource fTarget;
    private boolean fTargetOverwrite;

    public MoveRequest withSource(Resource source) {
        fSource = source;
        return this;
    }

    public Resource getSource() {
        return fSource;
    }

    public MoveRequest withTarget(Resource target) {
        fTarget = target;
        return this;
    }

    public Resource getTarget() {
        return fTarget;
    }

    public MoveRequest withTargetOverwrite(boolean targetOverwrite) {
        fTargetOverwrite = targetOverwrite;
        return this;
    }

    public boolean isTargetOverwrite() {
        return fTargetOverwrite;
    }
}
