/*
 * Offers a static initialize entry point whose body does nothing.
 */
package com.pelberix.keyos.player;

public class KeyOs {

    public static void initialize() {
    }
}
