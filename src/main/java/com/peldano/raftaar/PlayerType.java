package com.peldano.raftaar;

/**
 * How tracks are played: streamed by the app's own AudioService, or handed to another player app.
 */
public enum PlayerType {
    STREAM,
    EXTERNAL
}
