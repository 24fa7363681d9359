// Stand-in for the Windows registry library (com.ice.jni.registry): a key, here holding no values.
package com.ice.jni.registry;

public class RegistryKey {
    /**
     * Always throws here; the library returns an existing value.
     */
    public RegistryValue getValue(String valueName) throws NoSuchValueException, RegistryException {
        throw new NoSuchValueException(valueName);
    }
}
