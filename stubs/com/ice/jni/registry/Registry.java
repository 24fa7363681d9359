// Stand-in for the Windows registry library (com.ice.jni.registry), which no registry serves.
// This host has no Windows registry: the top-level keys exist but hold no subkeys, so every
// lookup gives null. Nothing native is loaded.
package com.ice.jni.registry;

public class Registry {
    public static RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey();

    public static RegistryKey getTopLevelKey(String name) {
        return name.equals("HKLM") || name.equals("HKEY_LOCAL_MACHINE") ? HKEY_LOCAL_MACHINE : null;
    }

    /**
     * Always null here; the library opens an existing key.
     */
    public static RegistryKey openSubkey(RegistryKey topKey, String keyName, int access) {
        return null;
    }
}
