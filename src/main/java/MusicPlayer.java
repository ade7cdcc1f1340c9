/*
 * Plays one of three bundled MIDI tracks through a single shared Player. A priority check stops a
 * lower-priority request from replacing the track that is playing. Track bytes are read on first
 * use from the paths and sizes in ResourceIndex and kept in memory. Volume is one of four levels,
 * and level 0 turns sound off, which stops playback. suspend records the playing track and stops
 * it, so that resume can start it again.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements ResourceIndex {

   /**
    * Bytes for each track, read once on first play and reused after that.
    */
   private static byte[][] midiData = new byte[3][];

   // 音乐播放器
   public static Player player = null;

   // 正在播放的音乐 (-1 为未播放)
   public static int currentTrack = -1;

   // 正在播放的音乐优先度
   public static int[] trackPriorities = new int[3];

   // 音效是否启用
   public static boolean soundEnabled;

   // 四种音量状态
   public static final byte[] volumeLevels = new byte[]{0, 33, 66, 100};
   /**
    * Index into volumeLevels, from 0 to 3; it starts at the full level.
    */
   public static byte volumeIndex = 3;

   // 暂停时正在播放的音乐
   public static int pausedTrack = -1;


   // 设定音效是否启用
   public static void setSoundEnabled(boolean enabled) {
      MusicPlayer.soundEnabled = enabled;
      if (!MusicPlayer.soundEnabled) {
         stopAll();
      }
   }


   // 读取音乐档案
   private static void loadTrack(int index) {
      if (index >= 0 && index < 3) {
         if (midiData[index] == null) {
            // Reading through the String class resolves these absolute paths from the root of the
            // resources.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(paths[index]));
            midiData[index] = new byte[sizes[index]];
            try {
               stream.readFully(midiData[index]);
            } catch (IOException e) {
               e.printStackTrace();
            } finally {
               try {
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }

            }
         }
      }
   }


   // 音量增大
   public static void volumeUp() {
      if (volumeIndex < 3) {
         ++volumeIndex;
         applyVolume();
      }
   }


   // 音量减小
   public static void volumeDown() {
      if (volumeIndex > 0) {
         --volumeIndex;
         applyVolume();
      }
   }


   public static byte getVolumeIndex() {
      return volumeIndex;
   }


   /**
    * Only stores the index; the player gets the new level at the next applyVolume.
    */
   public static void setVolumeIndex(int index) {
      if (index >= 0 && index < 4) {
         volumeIndex = (byte) index;
      }
   }


   // 音量改变
   private static void applyVolume() {
      byte volume = volumeLevels[MusicPlayer.volumeIndex];
      // Level 0 turns sound off, and setSoundEnabled then stops playback; any other level turns
      // sound back on.
      setSoundEnabled(volume != 0);
      VolumeControl vc;
      if (player != null && (vc = (VolumeControl) player.getControl("VolumeControl")) != null) {
         vc.setLevel(volume);
      }
   }


   // 播放音乐
   public static void playTrack(int index, int priority, int loops) {
      if (index >= 0 && index < 3) {
         if (soundEnabled) {
            try {
               // The request wins when nothing is playing or its priority is at least the one
               // stored for the current track, so an equal priority replaces it.
               if (currentTrack == -1 || priority >= trackPriorities[currentTrack]) {
                  trackPriorities[index] = priority;
                  // A different track closes the old player and builds a new one from the stored
                  // bytes; the same track keeps its player.
                  if (currentTrack != index) {
                     stopTrack(currentTrack);
                     if (player != null) {
                        player.close();
                        player = null;
                     }
                     loadTrack(index);
                     // 设定MIDI档
                     player = Manager.createPlayer(new ByteArrayInputStream(midiData[index]), "audio/midi");
                     player.realize();
                  }

                  // start is only called when the player is not already running.
                  if (player.getState() != Player.STARTED) {
                     currentTrack = index;
                     player.setLoopCount(loops);
                     applyVolume();
                     // 播放MIDI
                     player.start();
                  }
               }
            } catch (IOException e) {
               e.printStackTrace();
            } catch (MediaException e) {
               e.printStackTrace();
            }
         }
      }
   }


   // 暂停音乐播放
   public static void suspend() {
      if (currentTrack != -1 && player != null && player.getState() == Player.STARTED) {
         pausedTrack = currentTrack;
         stopTrack(currentTrack);
      }
   }


   // 恢复音乐播放
   public static void resume() {
      if (pausedTrack != -1) {
         // Starts again at priority 0 with loop count -1, which MMAPI treats as looping without
         // end.
         playTrack(pausedTrack, 0, -1);
      }
   }


   // 停止音乐播放
   private static void stopTrack(int index) {
      if (index >= 0 && index < 3) {
         try {
            // The player is stopped only when the index is the current track, but currentTrack is
            // cleared either way.
            if (currentTrack == index) {
               player.stop();
            }
            currentTrack = -1;
         } catch (IllegalStateException e) {
            e.printStackTrace();
         } catch (MediaException e) {
            e.printStackTrace();
         }

      }
   }


   // 停止所有音乐播放
   public static void stopAll() {
      // The player is stopped but not closed; playTrack closes it only when it switches tracks.
      try {
         if (player != null) {
            player.stop();
         }
      } catch (IllegalStateException e) {
         e.printStackTrace();
      } catch (MediaException e) {
         e.printStackTrace();
      }

      currentTrack = -1;
   }
}
