/*
 * Holds the custom C2D_MESSAGE permission name as a constant for code references.
 */
package jp.co.nordatra.neptune.nepkamijigenapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.nordatra.neptune.nepkamijigenapp.permission.C2D_MESSAGE";
    }
}
