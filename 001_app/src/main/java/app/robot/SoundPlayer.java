package app.robot;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Mixes up to five tone channels into one 8-bit mono line on a single background thread.
 */
public final class SoundPlayer extends Thread {  // multichannel sound player
  
  private static boolean available;
  
  private static SourceDataLine line;  // current opened audio line
  
  private static double volume;  // volume value for all channels (range: 0-1)
  
  private static SoundPlayer instance;  // current thread
  
  private static ExecutionState[] channels;
  
  public static void init() {
    volume=0.3;
    instance=null;
    channels=new ExecutionState[5];
    for (int channel=0;channel<channels.length;channel++) {
      channels[channel]=new ExecutionState();
    }
    // 44000 Hz, 8-bit, mono, signed, little-endian. With no line available, run returns at once.
    AudioFormat monoOutputFormat=new AudioFormat(44000,8,1,true,false);
    available=true;
    try {
      line=AudioSystem.getSourceDataLine(monoOutputFormat);
      line.open(monoOutputFormat);
    }
    catch (Exception exc) {
      available=false;  // no audio line available
    }
  }
  
  public static boolean isAvailable() {
    return available;
  }
  
  public static void queueSample(int freq,int duration,int channel) {
    // A channel holds at most 120 tones (frequency and duration). Extra tones are
    // silently dropped.
    if (channels[channel].length>=120) {
      return;
    }
    channels[channel].frequencies[channels[channel].length]=freq;
    channels[channel].durations[channels[channel].length]=duration;
    channels[channel].length++;
  }
  
  /**
   * Restarts the channel from its first tone. Only one mixing thread is ever started here.
   */
  public static void play(int channel) {
    if (channels[channel].length==0) {  // no song
      return;
    }
    channels[channel].sample=0;
    channels[channel].tone=0;
    channels[channel].playing=true;
    if (instance==null) {
      instance=new SoundPlayer();
      instance.start();
    }
  }
  
  public static void stopChannel(int channel) {
    channels[channel].playing=false;
    // Stopping discards the queued tones, so the channel must be refilled before playing again.
    channels[channel].length=0;  // empty channel
    channels[channel].looping=false;
  }
  
  public static void setLooping(boolean value,int channel) {
    channels[channel].looping=value;
  }
  
  public static int getPosition(int channel) {
    return channels[channel].tone;
  }
  
  public static boolean isPlaying(int channel) {
    return channels[channel].playing;
  }
  
  public static int nextSample(int channel) {
    if (channels[channel].tone<channels[channel].length) {
      return channels[channel].frequencies[channels[channel].tone];
    }
    return 0;
  }
  
  @Override
  public final void run() {
    if (!available) {
      return;
    }
    byte[] soundBuffer=new byte[1];
    line.start();
    // Checked once at start; the division below reads stepSize again on every sample.
    if (SimulationClock.stepSize==0) {
      SimulationClock.stepSize=1;  // avoids a division by zero
    }
    while (!Thread.interrupted()) {
      boolean anyPlaying=false;
      int mix=0;  // 8-bit sample mixing all channels
      for (ExecutionState channel:channels) {
        if (channel.playing) {  // currently playing channel
          anyPlaying=true;
          if (channel.tone<channel.length) {  // not yet the end of the track (playing)
            // Tone length in samples is duration*44/stepSize. 500 at stepSize 1 gives 22000
            // samples (0.5 s); at stepSize 0.1 it lasts ten times longer, following the simulation
            // speed.
            if (channel.sample<channel.durations[channel.tone]*44/SimulationClock.stepSize) {  // not yet the end of this tone
              // At volume 0.3 each channel adds at most 38, so four channels in phase exceed 127;
              // the sum is clipped to the signed 8-bit range below.
              mix+=(byte)(Math.sin(channel.sample*(channel.frequencies[channel.tone]/44000f)*2.0*Math.PI)*127*volume);  // (127: maximum signed 8-bit value); added to the other channels' tones
              channel.sample++;
            }
            else {  // end of tone reached
              channel.tone++;  // move to next tone
              channel.sample=0;
            }
          }
          else {
            if (channel.looping) {  // looping channel
              channel.tone=0;  // start new loop ahead
            }
            else {  // last tone
              channel.playing=false;
            }
          }
        }
      }
      if (!anyPlaying) {
        break;
      }
      soundBuffer[0]=(byte)Math.max(-128,Math.min(127,mix));
      line.write(soundBuffer,0,1);
      // Throttles writing so no more than about 1000 bytes stay queued in the line.
      if (line.getBufferSize()-line.available()>1000) {  // waits while the line buffer holds more than 1000 bytes
        try {
          sleep(1);
        }
        catch (InterruptedException exc) {
          exc.printStackTrace();
          line.stop();
          line.flush();
          instance=null;
          return;
        }
      }
    }
    line.drain();
    line.stop();
    instance=null;
    // A channel started while this thread was ending found instance still set and got no thread.
    // play restarts it from its first tone.
    for (int channel=0;channel<channels.length;channel++) {  // restart channels still marked as playing
      if (channels[channel].playing) {
        play(channel);
      }
    }
  }
  
}
