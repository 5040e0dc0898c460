/*
 * Pins each ProviderException subclass to its ProviderErrorCode: the numeric code must equal that
 * constant's ordinal, and the message must be the location's text.
 */
package com.mathworks.storage.provider;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProviderExceptionTest {
    @Test
    public void eachExceptionCarriesItsCodeAndTheCodesOrdinal() throws Exception {
        final StorageURI location = new StorageURI("gds://bucket/a");
        final ProviderException[] exceptions = {
            new FolderNotEmptyException(location), new InvalidLocationException(location),
            new PermissionDeniedException(location), new ResourceAlreadyExistsException(location),
            new ResourceNotFoundException(location), new ResourceInUseException(location),
            new ProviderIOException(location, new java.io.IOException("x"))};
        // The numbers skip 5, 7 and 9, so reordering the enum constants would break these expected
        // values.
        final int[] numbers = {0, 1, 2, 3, 4, 6, 8};
        for (int i = 0; i < exceptions.length; i++) {
            assertEquals(numbers[i], exceptions[i].getErrorCodeNumber());
            assertEquals(ProviderErrorCode.values()[numbers[i]], exceptions[i].getErrorCode());
            // The message is only the URI string, even for ProviderIOException, whose wrapped
            // IOException text "x" does not appear.
            assertEquals("gds://bucket/a", exceptions[i].getMessage());
        }
        // Also pins the ordinals of two codes that none of the exceptions above carries, so
        // inserting a constant ahead of them fails the test.
        assertEquals(10, ProviderErrorCode.UnsupportedOperation.ordinal());
        assertEquals(11, ProviderErrorCode.Unknown.ordinal());
    }
}
