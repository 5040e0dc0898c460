/*
 * Base class for asynchronous requests that never combine: canMerge is always false and merge
 * returns null.
 */
package com.mathworks.storage.gds.async;

abstract class UnmergableAsynchronousRequest<R> extends BasicAsynchronousGDSRequest<R> {
	
	public boolean canMerge(AsynchronousGDSRequest request) {
		return false;
	}
	
	public AsynchronousGDSRequest merge(AsynchronousGDSRequest request) {
		return null;	
	}
	
}
