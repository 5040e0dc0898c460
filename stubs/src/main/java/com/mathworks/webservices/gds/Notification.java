// Stand-in for the storage service client library's change-notification API (Notification); the
// implementation is LocalStore.
package com.mathworks.webservices.gds;

import com.mathworks.webservices.gds.model.notification.FileChangeListRequest;
import com.mathworks.webservices.gds.model.notification.FileChangeListResponse;

public interface Notification {
    FileChangeListResponse listFileChanges(FileChangeListRequest request);
}
