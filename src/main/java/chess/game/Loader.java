package chess.game;

import game.SoundPrompt;

/**
 * The loader thread's task: runs one load stage, or once loading is over the pending option (the
 * search), then marks the load done.
 */
public final class Loader implements Runnable
{
  public void run()
  {
    SoundPrompt.loadByThread();
    // Called only after loadByThread returns, so the load is marked done after the work.
    SoundPrompt.resetLoad();
  }
}
