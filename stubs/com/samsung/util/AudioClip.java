/*
 * Stand-in for a phone vendor's sound API, which no registry serves: only the members
 * CatsGameCanvas calls, and it plays nothing. That canvas belongs to another version of the game
 * and nothing starts it.
 */
package com.samsung.util;

public class AudioClip {

    public AudioClip(int type, String resource) {
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
