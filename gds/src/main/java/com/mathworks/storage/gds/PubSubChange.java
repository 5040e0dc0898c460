/*
 * Parses a change notification, given as text in Java properties format, into its operation,
 * bucket, path, target path, origin id and attribute name, and then answers which kind of change
 * it is. The constructor loads the text and hands each key and value to parseMessage, which fills
 * the matching field; after that the object is only read. Each predicate compares the operation
 * string with one fixed name, and isTargeted groups the move and restore operations, whose second
 * path getTargetResource pairs with the shared bucket.
 */
package com.mathworks.storage.gds;

import com.mathworks.webservices.gds.model.Resource;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

public class PubSubChange {
    
    private String fOperation;
    private String fBucket;
    private String fPath;
    private String fAttributeName;
    /**
     * Starts empty rather than null, so getOriginId returns a string even when the message has no
     * originId key.
     */
    private String fOriginId = "";
    private String fTargetPath;
    
    public String getOperation() { 
        return fOperation; 
    }
    
    public String getBucket() {
        return fBucket;
    }
    
    public String getPath() { 
        return fPath; 
    }
    
    public String getOriginId() { 
        return fOriginId; 
    }
    
    public String getAttributeName() { 
        return fAttributeName; 
    }
    
    public String getTargetPath() {
        return fTargetPath;
    }
    
    /**
     * Builds a new Resource on each call; a message without a path or bucket key passes null for
     * that value.
     */
    public Resource getPathResource() { 
        return new Resource().withPath(fPath) 
                             .withBucket(fBucket); 
    }
    
    public Resource getTargetResource() {
        return new Resource().withPath(fTargetPath) 
                             .withBucket(fBucket); 
    }
    
    /**
     * Like every predicate here, this calls equals on fOperation, so it needs a message that had
     * an operation key.
     */
    public boolean singleFolderCreatedOrRemovedOperation() {
        return fOperation.equals("folderCreated")
               ||
               fOperation.equals("folderRemoved");
    }
    
    public boolean singleFolderCreatedOperation() {
        return fOperation.equals("folderCreated");
    }
    
    public boolean singleFolderRemovedOperation() {
        return fOperation.equals("folderRemoved");
    }
    
    public boolean singleFileCreatedOperation() {
        return fOperation.equals("fileCreated");
    }
    
    public boolean singleFileRemovedOperation() {
        return fOperation.equals("fileRemoved");
    }
    
    /**
     * Example: operation=folderRestored gives true, while folderCreated or fileModified give
     * false.
     */
    public boolean isTargeted() {
        return movedFileOperation() || movedFolderOperation() || fileRestoredOperation() || folderRestoredOperation();
    }
    
    public boolean singleFileModifiedOperation() {
        return fOperation.equals("fileModified");
    }

    public boolean movedFileOperation() {
        return fOperation.equals("fileRenamedMoved");
    }
    
    public boolean movedFolderOperation() {
        return fOperation.equals("folderRenamedMoved");
    }
    
    public boolean fileRestoredOperation() {
        return fOperation.equals("fileRestored");
    }

    public boolean folderRestoredOperation() {
        return fOperation.equals("folderRestored");
    }

    public boolean folderAttributesChanged() {
        return fOperation.equals("attributesChanged");
    }

    public PubSubChange(String eventMessage) {
        final Properties propMessage = new Properties();
        try {
            // Properties accepts key=value or key:value lines, and for a repeated key the last
            // value wins; "operation=fileCreated" and "path=/a" on separate lines set fOperation
            // to fileCreated and fPath to /a.
            propMessage.load(new StringReader(eventMessage));
            for (Map.Entry<Object,Object> entry : propMessage.entrySet()) {
                // Properties.load stores only String keys and values, so both casts hold.
                parseMessage((String) entry.getKey(), (String) entry.getValue());
            }
        } catch (IOException ioe) {
            // Unparsable messages leave the fields unset
        }
    }
        
    private void parseMessage(String key, String element) {
        // Keys other than these six are ignored, and key names are matched case-sensitively.
        switch(key) {
        case "operation":
            fOperation = element;
            break;
        case "path":
            fPath = element;
            break;
        case "bucket":
            fBucket = element;
            break;
        case "targetPath":
            fTargetPath = element;
            break;
        case "originId":
            fOriginId = element;
            break;
        case "attributeName":
            fAttributeName = element;
            break;
        }
    }
}
