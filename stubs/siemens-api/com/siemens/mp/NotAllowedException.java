// Stand-in for the Siemens phone API (com.siemens.mp), which no registry serves: the emulator has
// no such API, so the build compiles this folder into the MIDlet jar.
package com.siemens.mp;

public class NotAllowedException extends Exception {
}
