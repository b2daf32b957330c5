// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
// The speaker is a device: no audio, play prints a line where the phone would sound the tone.
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;
  private final byte[] data;

  public Sound(byte[] data, int type) {
    // Type ignored, unlike Nokia's Sound, which rejects an unsupported type.
    this.data = data;
  }

  public void play(int loop) {
    System.out.println("tone: " + (data == null ? 0 : data.length) + " bytes, " + loop + " time(s)");
  }
}
