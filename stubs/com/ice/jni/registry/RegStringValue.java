// Stand-in for the Windows registry library (com.ice.jni.registry): a string value.
package com.ice.jni.registry;

public class RegStringValue extends RegistryValue {
    private String data;

    /**
     * Always null here; the library gives the value's string.
     */
    public String getData() {
        return data;
    }
}
