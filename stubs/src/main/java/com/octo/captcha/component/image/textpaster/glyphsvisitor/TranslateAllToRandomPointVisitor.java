/*
 * Stand-in for a glyph visitor of the captcha library's 2.0 line (com.octo.captcha.component.image.
 * textpaster.glyphsvisitor.TranslateAllToRandomPointVisitor), which Maven Central's jcaptcha 1.0
 * lacks: moves the whole word to a random point of the background, keeping half of the given
 * horizontal and vertical margin free on each side where the word leaves room, else centred.
 */
package com.octo.captcha.component.image.textpaster.glyphsvisitor;

import com.octo.captcha.component.image.textpaster.Glyphs;

import java.awt.geom.Rectangle2D;
import java.security.SecureRandom;
import java.util.Random;

public class TranslateAllToRandomPointVisitor implements GlyphsVisitors
{
	private final Random random = new SecureRandom();
	private final double horizontalMargin;
	private final double verticalMargin;

	public TranslateAllToRandomPointVisitor(double horizontalMargin, double verticalMargin)
	{
		this.horizontalMargin = horizontalMargin;
		this.verticalMargin = verticalMargin;
	}

	public void visit(Glyphs glyphs, Rectangle2D backgroundBounds)
	{
		Rectangle2D word = glyphs.getBounds();
		double x = randomStart(backgroundBounds.getMinX(), backgroundBounds.getWidth(), word.getWidth(), horizontalMargin);
		double y = randomStart(backgroundBounds.getMinY(), backgroundBounds.getHeight(), word.getHeight(), verticalMargin);
		glyphs.translateAll(x - word.getMinX(), y - word.getMinY());
	}

	private double randomStart(double min, double length, double size, double margin)
	{
		double free = length - size;
		if(free <= 0)
		{
			return min + free / 2;
		}
		double m = Math.min(Math.max(margin, 0), free) / 2;
		return min + m + random.nextDouble() * (free - 2 * m);
	}
}
