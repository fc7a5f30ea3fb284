// Stands in for the CyleNo mediation SDK's ad event types.
package com.cyleno.adevents;

public enum AdEventType {
    REQUEST, FILL, IMPRESSION, CLICK
}
