package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves that API):
 * drawing an image turned by a manipulation.
 */
public interface DirectGraphics
{
	/** turns the image by a quarter */
	int ROTATE_90 = 90;

	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
