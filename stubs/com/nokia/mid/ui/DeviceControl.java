// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
// The vibra motor is a device: this only prints a line where the phone would vibrate.
package com.nokia.mid.ui;

public class DeviceControl {
  public static void startVibra(int frequency, long duration) {
    // No range check, unlike Nokia's, which throws for frequency outside 0 to 100.
    System.out.println("vibra: frequency " + frequency + ", " + duration + " ms");
  }
}
