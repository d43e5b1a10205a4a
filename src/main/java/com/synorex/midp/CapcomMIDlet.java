/*
 * Reads canvas size and key codes from the application descriptor at construction, replaces the
 * shared key mappings when they are nonzero, and builds the canvas holding the subclass's first
 * screen. The first startApp shows that canvas and runs it on its own thread. Later lifecycle
 * calls forward a pause to the canvas or end the app.
 */
package com.synorex.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.KeyCodes;
import unnamed.Painter;

public abstract class CapcomMIDlet extends MIDlet {
	private Painter gameCanvas;
	private boolean started;
	public static int canvasHeight;
	public static int canvasWidth;
	public static int leftKeyCode;
	public static int rightKeyCode;
	public static int centerKeyCode;
	public static String gmgEnabled;
	public static String gmgUrl;
	public static boolean cheatsEnabled = false;
	public static String buildTag = "";

	/**
	 * Called from the superclass constructor, so subclass field initializers have not run yet.
	 */
	protected abstract GameScreen createMainScreen();

	public CapcomMIDlet() {
		// A missing property reaches parseInt as null and throws, so the descriptor must define
		// all five.
		canvasHeight = Integer.parseInt(getAppProperty("Glu-Canvas-Height"));
		canvasWidth = Integer.parseInt(getAppProperty("Glu-Canvas-Width"));
		leftKeyCode = Integer.parseInt(getAppProperty("Glu-Left-Key-Code"));
		rightKeyCode = Integer.parseInt(getAppProperty("Glu-Right-Key-Code"));
		centerKeyCode = Integer.parseInt(getAppProperty("Glu-Center-Key-Code"));
		
		// a key code of 0 keeps the default mapping
		if(leftKeyCode != 0) {
			KeyCodes.SOFT_LEFT = leftKeyCode;
		}
		if(rightKeyCode != 0) {
			KeyCodes.SOFT_RIGHT = rightKeyCode;
		}
		if(centerKeyCode != 0) {
			KeyCodes.centerKey = centerKeyCode;
		}
		
		try {
			// If this property is absent, equals on null throws and is caught, leaving gmgUrl
			// null.
			gmgEnabled = getAppProperty("Glu-GMG-Enable");
			if(gmgEnabled.equals("true")) {
				gmgUrl = getAppProperty("Glu-GMG-URL");
			}
		} catch(Exception e) {
			//no gmg
		}
		
		gameCanvas = new Painter(this);
		gameCanvas.showScene(createMainScreen(), 30);
	}

	protected void startApp() {
		try {
			// An absent property throws here and is ignored, so cheats stay off.
			cheatsEnabled = getAppProperty("Glu-Cheats-Enable").toLowerCase().equals("true"); 
		} catch (Exception e) {
		}
		try {
			buildTag = "RESEVIL5_" + "20091201-0530" + "_" + "J";
		} catch (Exception e) {
			buildTag = "BUILD NOT TAGGED";
		}

		// startApp runs again on every resume, and this flag stops a second canvas thread from
		// starting.
		if (!started) {
			started = true;

			Display.getDisplay(this).setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		}
	}

	protected void pauseApp() {
		gameCanvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void quit() {
		try {
			gameCanvas = null;
			destroyApp(true);
			notifyDestroyed();
		} catch (MIDletStateChangeException e) {
		}
	}
}
