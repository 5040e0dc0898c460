package com.mathworks.storage.gds.async;

import com.mathworks.storage.gds.GDSRequester;

/**
 * An asynchronous GDS request. Note that this interface does not provide a
 * method to get the result of the request.
 */
public interface AsynchronousGDSRequest {

    /**
     * Performs the request using requester. Results reach callers through each implementation's
     * own futures, not through a return value. canMerge is passed the queue head, which is null
     * when the queue is empty, so it must return false for null.
     */
    public void makeRequest(GDSRequester requester);
    
    /**
     * This method determines if two requests can be merged. It is invoked by the
     * AsynchronousGDSRequester when it takes the next request from its queue.
     *
     * @param other The request to try and merge this request with
     * @return true if the two requests can be merged
     */
    public boolean canMerge(AsynchronousGDSRequest other);

    /**
     * Merged requests are a pairwise operation, this method merges this and
     * other request. For example
     * <p/>
     * <pre>
     * A   B   C   D
     * -----------------------&gt; time
     *  \ /   /   /
     *   C1  /   /
     *    \ /   /
     *     C2  /
     *      \ /
     *       C3
     * </pre>
     * <p/>
     * The node at the top of the merge tree (C3) will perform all of the
     * requests through the tree.
     *
     * @param other The request to merge into this one
     * @return The request with both results
     */
    public AsynchronousGDSRequest merge(AsynchronousGDSRequest other);

    /**
     * Attempts to cancel a request that has not yet started.
     *
     * @return true if this request was actually cancelled
     * @see java.util.concurrent.FutureTask#cancel(boolean) 
     */
    public boolean cancel();

    /** @see java.util.concurrent.FutureTask#isCancelled() */
    public boolean isCancelled();
}
