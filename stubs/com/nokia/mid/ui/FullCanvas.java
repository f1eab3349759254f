// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP Canvas that turns
// full-screen mode on, and nothing else.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, commands are accepted here instead of throwing.
 */
public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
