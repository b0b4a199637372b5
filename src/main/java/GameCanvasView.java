/*
 * Passes MIDP canvas key events to GameApp.instance except key code -11, and pauses or restarts
 * the app on hide and show unless ignoreNotify is set or no instance exists.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/** 
 * 画布的MIDP GameCanvas实现 
 */
public final class GameCanvasView extends GameCanvas {

	public GameCanvasView () {
		// false keeps key events delivered to keyPressed and keyReleased.
		super(false);
	}

	public final void keyPressed (int keyCode) {
		if (keyCode == -11) return;	// ignored key code
		GameApp.instance.keyPressed(keyCode);
	}

	public final void keyReleased (int keyCode) {
		if (keyCode == -11) return;	// ignored key code
		GameApp.instance.keyReleased(keyCode);
	}

	public final Graphics getGraphics () {
		return super.getGraphics();
	}

	public final void hideNotify () {
		if (GameApp.instance != null && !GameApp.instance.ignoreNotify) {
			GameApp.instance.pauseApp();
		}
	}

	public final void showNotify () {
		if (GameApp.instance != null && !GameApp.instance.ignoreNotify) {
			GameApp.instance.startApp();
		}
	}

}
