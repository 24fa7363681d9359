// Stand-in for the Windows registry library (com.ice.jni.registry): a failed registry call.
package com.ice.jni.registry;

public class RegistryException extends Exception {
    private final int errorCode;

    public RegistryException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
