/*
 * Holds a single shared flag, DEBUG_ENABLED, fixed at false.
 */
package com.ixretra.gofree.track;

public final class TrackFlags {
    public static final Boolean DEBUG_ENABLED = false;
}
