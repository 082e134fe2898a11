/*
 * Names three signal colours, red, green and blue, as plain constants.
 */
package com.torlarex.smartrecycling.events;

public enum SignalColour {
    RED, GREEN, BLUE
}
