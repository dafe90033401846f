/*
 * Has a single playback kind, which every track uses.
 */
package com.miritix.charlottedipanda;

/**
 * How audio is played. Every track is played by streaming it through the audio service.
 */
public enum PlayerType {
    STREAM
}
