/*
 * Container materials; ContainerPort.sort takes one to choose the bin.
 */
package com.torlarex.smartrecycling.events;

public enum Material {
    UNKNOWN, PLASTIC, ALUMINIUM
}
