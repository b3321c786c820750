package com.samsung.util;

/**
 * Stand-in for the phone vendor's sound API, which no registry serves. It holds only the members
 * CatsGameCanvas calls and plays nothing; that canvas belongs to another version of the game and
 * nothing starts it.
 */
public class AudioClip {

    public AudioClip(int type, String resource) {
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
