package com.sap.xsa.core.instancemanager.client;

/**
 * Signals that waiting for an operation on a managed service instance ran past its timeout. The operation itself
 * may still go on.
 */
public class ImClientTimeoutException extends ImClientException {

    private static final long serialVersionUID = -2946651340957712316L;

    public ImClientTimeoutException(String message) {
        super(message);
    }

}
