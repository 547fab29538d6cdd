// Stand-in for the marker class of a Gradle installation: Gradle finds its home as the folder
// above the jar that holds this class. make-home.sh puts it into <home>/lib.
package org.gradle.internal.installation.beacon;

public class InstallationBeacon {
}
