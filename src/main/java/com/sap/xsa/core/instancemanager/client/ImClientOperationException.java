package com.sap.xsa.core.instancemanager.client;

/**
 * Signals an erroneous {@link OperationStatus} of a managed service instance; the message is the instance's failed
 * message.
 */
public class ImClientOperationException extends ImClientException {

    private static final long serialVersionUID = 3518392473166829450L;

    public ImClientOperationException(String message) {
        super(message);
    }

}
