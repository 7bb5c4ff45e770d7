/*
 * Stand-in for the Facebook SDK: the state a session reports to its status callback.
 */
package com.facebook;

public enum SessionState {
    OPENED
}
