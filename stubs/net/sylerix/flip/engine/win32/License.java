// Stand-in for the COM proxy of the licence manager, which is not available here. It always
// refuses: no feature is licensed, none is a demo, and there is no vendor or expiry information.
package net.sylerix.flip.engine.win32;

public class License {
    public boolean checkout(String feature) {
        return false;
    }

    public boolean isDemo(String feature) {
        return false;
    }

    public String vendorInfo(String feature) {
        return null;
    }

    public String expiry(String feature) {
        return null;
    }
}
