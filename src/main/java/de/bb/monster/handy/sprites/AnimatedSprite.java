package de.bb.monster.handy.sprites;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A looping animation cut from one image: a horizontal strip of square frames, each as wide as
 * the image is high. It is drawn centred on the given position.
 */
public class AnimatedSprite extends Sprite
{
	public AnimatedSprite(String path, int x, int y) throws IOException
	{
		this(Image.createImage(path), x, y);
	}

	private AnimatedSprite(Image image, int x, int y)
	{
		super(image, image.getHeight(), image.getHeight());
		defineReferencePixel(image.getHeight() / 2, image.getHeight() / 2);
		setRefPixelPosition(x, y);
	}
}
