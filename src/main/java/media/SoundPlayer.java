package media;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * A sound on one of four channels (0-3). The game keeps one SoundPlayer per sprite in
 * GameScreen.soundPlayers; starting one makes it the sound of its channel, replacing what played
 * there. The static calls act on whatever is on a channel.
 */
public final class SoundPlayer {
   private static Player[] channels = new Player[4];
   private Player player;
   private int channel;

   /**
    * Plays this sound loopCount more times after the first (0 plays it once, -1 loops for ever).
    */
   public void start(int loopCount) {
      if(player == null) {
         return;
      }
      try {
         if(channels[channel] != null && channels[channel] != player) {
            channels[channel].stop();
         }
         channels[channel] = player;
         player.setLoopCount(loopCount == 0 ? 1 : loopCount);
         player.start();
      } catch (Exception e) {
      }
   }

   /**
    * Volume 0-100 of the sound on a channel; nothing when the channel is empty.
    */
   public static void setVolume(int channel, int volume) {
      if(channels[channel] == null) {
         return;
      }
      VolumeControl control = (VolumeControl) channels[channel].getControl("VolumeControl");
      if(control != null) {
         control.setLevel(volume);
      }
   }

   /**
    * Stops the channel's sound; with release the player is closed and the channel emptied.
    */
   public static void stop(int channel, boolean release) {
      Player p = channels[channel];
      if(p == null) {
         return;
      }
      try {
         p.stop();
      } catch (Exception e) {
      }
      if(release) {
         p.close();
         channels[channel] = null;
      }
   }
}
