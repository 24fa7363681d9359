// Stand-in for the COM bridge (com.ibm.bridge2java), which no registry serves: there is no COM on
// this host, so there is nothing to set up.
package com.ibm.bridge2java;

public class OleEnvironment {
    public static void Initialize() {
    }
}
