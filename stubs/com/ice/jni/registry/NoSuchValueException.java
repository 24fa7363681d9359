// Stand-in for the Windows registry library (com.ice.jni.registry): the value does not exist.
package com.ice.jni.registry;

public class NoSuchValueException extends RegistryException {
    public NoSuchValueException(String valueName) {
        super(valueName, 2);     // ERROR_FILE_NOT_FOUND
    }
}
