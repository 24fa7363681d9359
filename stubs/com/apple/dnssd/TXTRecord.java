// Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): a service's TXT record, key=value
// pairs in order.
package com.apple.dnssd;

import java.util.ArrayList;
import java.util.List;

public class TXTRecord {
    private final List<String> keys = new ArrayList<String>(), values = new ArrayList<String>();

    public void set(String key, String value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    public int size() {
        return keys.size();
    }

    public String getKey(int index) {
        return keys.get(index);
    }

    public String getValueAsString(int index) {
        return values.get(index);
    }
}
