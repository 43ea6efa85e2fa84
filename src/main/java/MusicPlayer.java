import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer implements PlayerListener
{
  Player player = null;
  InputStream inputStream = null;

  // Current musix
  public int currentTrack;

  // Looping
  boolean looping;

  /**
   * Play a track
   **/

  void play(int type) {
    switch (type) {
      case 0:
      loadMedia("/bg.mid", true, true);
      break;

      case 1:
      loadMedia("/b.mid", true, true);
      break;

      case 2:
      loadMedia("/si.wav", false, false);
      break;
    }

    // Null until a first createPlayer succeeds, and again after a failed load.
    if (player == null)
      return; /// Load OK?

    currentTrack = type; // set current track
    try {
      player.realize(); // Realize the musix
    }

    catch (MediaException me) {
      System.out.println("Start realize exc: " + me);
    }

    try {
      player.start();
    }

    catch (MediaException me) {
      System.out.println("Start musix exc: " + me);
    }
  }

  /**
   * Stop
   **/

  void stop(int type) {
    // Acts on the most recently loaded player, whatever type is passed.
    try {
      player.deallocate();

      player.close();
    }

    catch (Exception me) {
      System.out.println("Stop musix exc: " + me);
    }

  }

  /**
   * Load midi/wav
   **/

  void loadMedia(String mediaName, boolean isMidi, boolean loop) {
    looping = loop;
    // The previous player is closed before the new one takes its place.
    if (player != null)
      player.close();

    try {
      // Try Get a musix from the resource
      Class c = getClass();
      inputStream = c.getResourceAsStream(mediaName);

      // Create Player
      if (isMidi) // MIDI
        player = Manager.createPlayer(inputStream, "audio/midi");

      else
        player = Manager.createPlayer(inputStream, "audio/x-wav");

      // Add listener, realize and set loop counts
      player.addPlayerListener(this);

      player.realize();

      // The loop count must be set before start. A looped track ends after each pass and is
      // rebuilt by playerUpdate.
      if (loop)
        player.setLoopCount(1); // Play once; playerUpdate restarts it

      else
        player.setLoopCount(1); // Play once

      player.prefetch();
    }

    catch (MediaException mex) {
      player = null;
    }

    catch (IOException ioe) {
      player = null;
    }

  }

  public void playerUpdate(Player player, String event, Object eventData) {
    if (event.equals(PlayerListener.END_OF_MEDIA)) {
      // Dealloc

      player.deallocate();

      // Closed before play(), which replaces the player field with a fresh one built from the
      // resource.
      player.close();

      // Play the track again if looping
      if (looping)
        play(currentTrack);

    }
  }

}
