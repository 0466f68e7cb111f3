/*
 * Lists the ways a player can get remote audio; only STREAM exists.
 */
package com.zalnovik.rachid.androapp2020;

/**
 * How the player gets remote audio: STREAM plays it from its URI.
 */
public enum PlayerType {
    STREAM
}
