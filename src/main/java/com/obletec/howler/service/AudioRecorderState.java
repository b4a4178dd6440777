/*
 * The stages of an AudioRecorder's lifecycle, as reported by its getState method.
 */
package com.obletec.howler.service;

public enum AudioRecorderState {
    Initial, Prepared, Recording, Paused, Stopping
}
