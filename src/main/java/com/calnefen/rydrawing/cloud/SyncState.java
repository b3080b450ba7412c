/*
 * Enumerates the four states of a cloud sync: idle, started successfully, syncing and error.
 */
package com.calnefen.rydrawing.cloud;

public enum SyncState {
    STATE_IDLE,
    STATE_START_SUCCESS,
    STATE_SYNCING,
    STATE_ERROR
}
