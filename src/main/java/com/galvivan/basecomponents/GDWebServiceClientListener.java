/*
 * Failures and successes both arrive through this one method, as a GDWebServiceResponse.
 */
package com.galvivan.basecomponents;

/**
 * Receives the response of a GDWebServiceClient request, once per request.
 */
public interface GDWebServiceClientListener {
    void webServiceResponse(GDWebServiceResponse response);
}
