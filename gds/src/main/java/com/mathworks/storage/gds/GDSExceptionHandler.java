/*
 * Translates runtime exceptions from the web service client into the storage provider's
 * ProviderException types, each tied to the single StorageURI given at construction. The public
 * entry rethrows the exception and catches it by type. A service-not-found becomes
 * ResourceNotFoundException, a client-side failure becomes ProviderIOException, and a service
 * error goes through an error-code lookup. Codes the lookup marks as unexpected, and code names
 * unknown to GDSErrorCode, both end as ProviderIOException. A GDSErrorCode constant that no case
 * names raises AssertionError, which propagates.
 */
package com.mathworks.storage.gds;

import com.mathworks.storage.provider.FolderNotEmptyException;
import com.mathworks.storage.provider.InvalidLocationException;
import com.mathworks.storage.provider.PermissionDeniedException;
import com.mathworks.storage.provider.ProviderErrorCode;
import com.mathworks.storage.provider.ProviderException;
import com.mathworks.storage.provider.ProviderIOException;
import com.mathworks.storage.provider.ResourceAlreadyExistsException;
import com.mathworks.storage.provider.ResourceInUseException;
import com.mathworks.storage.provider.ResourceNotFoundException;
import com.mathworks.storage.provider.StorageURI;
import com.mathworks.webservices.client.core.MathWorksClientException;
import com.mathworks.webservices.client.core.MathWorksServiceException;
import com.mathworks.webservices.client.core.ServiceNotFoundException;
import com.mathworks.webservices.gds.model.GDSErrorCode;

import java.util.logging.Level;

public final class GDSExceptionHandler {
    /**
     * This is the location attached to every exception the handler builds, except that
     * PARENT_RESOURCE_DOES_NOT_EXIST reports its parent instead.
     */
    private final StorageURI fStorageURI;

    /**
     * @param storageURI the location that will be acted upon
     */
    public GDSExceptionHandler(StorageURI storageURI) {
        fStorageURI = storageURI;
    }

    /**
     * The catch clauses are tried in order and the first match wins. A RuntimeException of any
     * other type leaves this method unchanged, and a null argument makes the throw statement raise
     * NullPointerException.
     */
    public ProviderException createProviderException(RuntimeException exception) {
		try {
			throw exception;
        } catch (ServiceNotFoundException serviceNotFoundException) {
            return createProviderException(serviceNotFoundException);
        } catch (MathWorksClientException mwClientException) {
            return createProviderException(mwClientException);
        } catch (MathWorksServiceException mwServiceException) {
        	return createProviderException(mwServiceException);
        }
    }

    private ProviderException createProviderException(MathWorksServiceException mwServiceException) {
        PackageLogger.LOGGER.finest("Caught MathWorksServiceException during request involving " + fStorageURI + ". " +
                "Exception's message is " + mwServiceException.getLocalizedMessage());
        // The message is logged only at FINEST. The returned exception is chosen from the error
        // code alone and does not carry this exception as its cause.
        return handleGDSError(fStorageURI, mwServiceException);
    }

    private ProviderException createProviderException(ServiceNotFoundException serviceNotFoundException) {
        PackageLogger.LOGGER.finest("Caught ServiceNotFoundException during request involving " + fStorageURI + ". " +
                "Exception's message is " + serviceNotFoundException.getLocalizedMessage());
        return new ResourceNotFoundException(fStorageURI);
    }

    private ProviderException createProviderException(MathWorksClientException mwClientException) {
        PackageLogger.LOGGER.finest("Caught MathWorksClientException during request involving " + fStorageURI +". " +
                "Exception's message is " + mwClientException.getLocalizedMessage());
        // Unlike the service-error path, this keeps the original exception as the cause.
        return new ProviderIOException(fStorageURI, mwClientException);
    }
    
    private static ProviderException handleGDSError(final StorageURI location, final MathWorksServiceException serviceException) {
        ProviderException except;
        try {
            // valueOf needs the exact constant name. For example, "RESOURCE_DOES_NOT_EXIST" yields
            // ResourceNotFoundException, while any name not in GDSErrorCode throws
            // IllegalArgumentException.
            final GDSErrorCode errorCode = GDSErrorCode.valueOf(serviceException.getErrorCode());
            except = lookupProviderException(errorCode, location);
        } catch (IllegalArgumentException e) {
            PackageLogger.LOGGER.log(Level.SEVERE, "Failed to convert GDSErrorCode to ProviderException", e);
            except = new ProviderIOException(location, e);
        }

        return except;
    }

    private static ProviderException lookupProviderException(GDSErrorCode errorCode, StorageURI location) {
        // Several codes share one result: every authentication, authorization, token and session
        // code becomes PermissionDeniedException.
        switch (errorCode) {
            case AUTHENTICATION_ERROR:
            case AUTHORIZATION_ERROR:
            case AUTH_TOKEN_EXPIRED:
            case SESSION_ID_CANNOT_BE_EMPTY:
                return new PermissionDeniedException(location);
            case FOLDER_NOT_EMPTY:
                return new FolderNotEmptyException(location);
            case PATH_CANNOT_BE_EMPTY:
            case PATH_SHOULD_BE_ABSOLUTE:
            case PATH_IS_ILLEGAL:
            case ILLEGAL_PATH_ELEMENT:
            case ILLEGAL_MOVE_TARGET:
                return new InvalidLocationException(location);
            case RESOURCE_ALREADY_EXISTS:
                return new ResourceAlreadyExistsException(location);
            case RESOURCE_DOES_NOT_EXIST:
                return new ResourceNotFoundException(location);
            case PARENT_RESOURCE_DOES_NOT_EXIST:
                // This reports location.getParent() as the missing resource, not the requested
                // location.
                return new ResourceNotFoundException(location.getParent());
            // A service error is a failure on the server's side.
            case SERVICE_ERROR:
                return new ProviderException(ProviderErrorCode.IOError, location);
            // Lost or expired sessions are reported as permission denied, the same as
            // authentication failures.
            case SESSION_EXPIRED:
            case SESSION_NOT_FOUND:
                return new PermissionDeniedException(location);
            
            case FILE_TOO_LARGE:
                return new ProviderException(ProviderErrorCode.FileTooLarge, location);
                
            case ILLEGAL_FOLDER_STATE:
            	return new ResourceInUseException(location);
            	
            case USAGE_QUOTA_EXCEEDED:
                return new ProviderException(ProviderErrorCode.NoSpaceLeft, location);
                
            // This code yields the InvalidLocation provider code rather than a permission error.
            case UNSUPPORTED_APPLICATION:
                return new ProviderException(ProviderErrorCode.InvalidLocation, location);
            
            // This code shares the generic IOError result with SERVICE_ERROR.
            case ATTRIBUTE_SET:	
                return new ProviderException(ProviderErrorCode.IOError, location);
            
            /*
             * Note: If these errors should occur, this method will throw an IllegalArgumentException.
             */
            case FILE_HANDLE_DOES_NOT_EXIST:
            case ILLEGAL_ACCESS_MODE:
            case ILLEGAL_CREATE_MODE:
            case ILLEGAL_HANDLE_CLOSE_OPERATION:
            case ILLEGAL_INPUT:
            case ILLEGAL_PARTIAL_CONTENT_LENGTH:
            case ILLEGAL_PERMISSION_OPERATION:
            case ILLEGAL_PREVIEW_MIME_TYPE:
            case ILLEGAL_PUBLIC_ACCESS_POLICY:
            case ILLEGAL_START_LOCATION:
            case ILLEGAL_VERSION:
            case ILLEGAL_VERSION_POLICY:
            case ILLEGAL_WATERMARK_VALUE:
            case MALFORMED_UPLOAD:
            case NO_CONTENT_TYPE:
            case NO_FILE_HANDLE:
            case NO_OPERATION:
            case NO_PERMISSION_ID:
            case NO_SUBJECT_NAME:
            case NO_TOMBSTONE:
            case PARTIAL_CONTENT_TOO_LARGE:
            case PERMISSION_ALREADY_EXISTS:
            case PERMISSION_DOES_NOT_EXIST:
            case RESOURCE_NOT_SHAREABLE:
            case START_LOCATION_TOO_LARGE:
            case UNKNOWN_WATERMARK_CHANGES:
            case USER_ID_CANNOT_BE_EMPTY:
            case USER_DOES_NOT_EXIST:
            case VERSION_CREATE_ERROR:
            case VERSION_DELETE_ERROR:
            case VERSION_DOES_NOT_EXIST:
            case COPY_INTERRUPTED:
	    case IILEGAL_SIZE_LIMIT:
            /*
             * Sharing-related errors.
             */
            case CANNOT_SHARE_WITH_OWNER:
            case CANNOT_SHARE_WITH_SUBJECT:
            case CANNOT_DELETE_SHARED_TRASH:
            case INVITATION_ALREADY_EXISTS:
            case INVITATION_DOES_NOT_EXIST:
            case USER_INVITATION_LIMIT_EXCEEDED:
            case RESOURCE_INVITATION_LIMIT_EXCEEDED:
            case INVALID_RECIPIENT_EMAIL_ADDRESS:
                throw new IllegalArgumentException("Unexpected GDSErrorCode <" + errorCode + ">");
                
           // This is reached only for a GDSErrorCode constant that no case names. The
           // AssertionError is not caught by handleGDSError, so it reaches the caller of
           // createProviderException.
           default:
                throw new AssertionError("Unhandled GDSErrorCode <" + errorCode + ">");
		}
	}
}
