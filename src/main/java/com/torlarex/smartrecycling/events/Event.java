package com.torlarex.smartrecycling.events;

/** Anything that travels through the algorithm's event bus. */
public interface Event {
}
