package com.vm5.adnsdk;

/**
 * Rotation interval of a VM5View: SHORT 30000 ms, DEFAULT and NORMAL 60000 ms,
 * LONG 120000 ms; STOP and MEDIATION turn rotation off.
 */
public enum VM5TimeUnit {
    /**
     * DEFAULT and NORMAL both give 60000 ms.
     */
    DEFAULT,
    SHORT,
    NORMAL,
    LONG,
    STOP,
    MEDIATION,
}
