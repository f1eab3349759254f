/*
 * Starts the MIDlet with the right soft key as the sound answer and checks volume 0 on the main
 * menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import chess.game.ChessCanvas;

public class SoundOffTest {
    @Test
    public void rightSoftKeyStartsWithSoundOff() throws Exception {
        Host.start(-7);
        assertEquals(0, ChessCanvas.volume);
        assertEquals(2, GameScreen2.currentMode);
    }
}
