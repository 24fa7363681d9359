// Stand-in for the COM bridge (com.ibm.bridge2java): the unchecked error of a COM call.
package com.ibm.bridge2java;

public class ComException extends RuntimeException {
    public ComException(String message) {
        super(message);
    }
}
