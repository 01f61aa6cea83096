// Stand-in for the AWS SDK for Android (its services are not reachable here): the region named.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
