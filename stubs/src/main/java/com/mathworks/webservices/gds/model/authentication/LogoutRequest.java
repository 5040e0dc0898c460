// Stand-in for the storage service client library's request LogoutRequest (see GDSClientImpl).
package com.mathworks.webservices.gds.model.authentication;

public class LogoutRequest {
}
