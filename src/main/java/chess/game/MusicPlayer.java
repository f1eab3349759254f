/*
 * Loads a sound resource named after filename with ".b" appended, whose first byte picks the
 * format (0 WAV, 1 MIDI, 2 AMR, 3 MPEG audio) and whose remaining bytes are the audio, and wraps
 * it in a media Player. ChessCanvas calls prepare before starting playback and stop to halt it. An
 * unknown format leaves player null, which both methods treat as nothing to do.
 */
package chess.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
  /**
   * @param filename str
   */
  public MusicPlayer(String filename)
  {
    try
    {
      // The resource is looked up through String's class with an absolute path; a missing resource
      // gives a null stream, so the read throws and the catch passes the error on.
      InputStream io = "".getClass().getResourceAsStream("/" + filename + ".b");

      // the first byte of the resource selects the audio format
      final int format = io.read();

      // Everything after the format byte, read to the end of the stream, is the audio data.
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final byte [] buf = new byte [1024];
      int n;

      // Copies in 1 KB chunks until read signals the end of the stream.
      while ((n = io.read(buf)) > 0)
      {
        out.write(buf, 0, n);
      }

      data = out.toByteArray();
      io.close();

      switch (format) {
        case 0:
          player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
          break;

        case 1:
          player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
          break;

        case 2:
          player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/amr");
          break;

        case 3:
          player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/mpeg");
          break;

        default:
      }
    }
    catch (Throwable t)
    {
      // Any failure, checked or not, reaches the caller unwrapped.
      throw rethrow(t);
    }
  }

  /**
   * @return boolean
   */
  public final boolean prepare() throws MediaException
  {
    if (player == null)
    {
      return false;
    }

    // Realizes and prefetches so start can begin promptly, and applies ChessCanvas.volume (0 to
    // 100) afresh on each prepare.
    player.realize();
    player.prefetch();

    VolumeControl volume_ctl = (VolumeControl) player.getControl("VolumeControl"); 
    if (volume_ctl != null)
    {
      volume_ctl.setLevel(ChessCanvas.volume);
    }
    
    return true;
  }

  public final void stop() throws MediaException
  {
    if (player == null)
    {
      return;
    }
    
    player.stop();
  }

  // passes any exception on unchanged without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
  
  private byte [] data;
  
  public Player player;
}
