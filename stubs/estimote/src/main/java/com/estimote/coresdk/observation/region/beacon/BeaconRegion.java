// Stand-in for the Estimote SDK's beacon region: a plain data holder.
package com.estimote.coresdk.observation.region.beacon;

import java.util.UUID;

public class BeaconRegion {
    private final String identifier;
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }
}
