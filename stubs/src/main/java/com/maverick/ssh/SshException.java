// Stand-in for the Maverick SSH library's SshException (only the type is used here).
package com.maverick.ssh;

public class SshException extends Exception {
    public SshException(String message) {
        super(message);
    }
}
