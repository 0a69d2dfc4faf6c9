/*
 * Lists the player preference kinds; streaming is the only one.
 */
package com.galmerio.alviadut;

public enum PlayerPreferenceType {
    STREAM
}
