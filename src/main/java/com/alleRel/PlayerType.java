package com.alleRel;

/**
 * How the screens play their tracks: AudioService streams them through a MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
