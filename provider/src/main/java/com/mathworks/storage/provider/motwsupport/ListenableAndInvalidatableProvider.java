package com.mathworks.storage.provider.motwsupport;

import com.mathworks.storage.provider.Provider;

/**
 * Convenience interface aggregating the two behaviors supported in this package
 */
public interface ListenableAndInvalidatableProvider extends Provider, ListenableAndInvalidatable {
}
