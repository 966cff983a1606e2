/*
 * Stand-in for a glyph visitor of the captcha library's 2.0 line (com.octo.captcha.component.image.
 * textpaster.glyphsvisitor.TranslateGlyphsVerticalRandomVisitor), which Maven Central's jcaptcha 1.0
 * lacks: moves each glyph up or down by a random amount of at most the given range.
 */
package com.octo.captcha.component.image.textpaster.glyphsvisitor;

import com.octo.captcha.component.image.textpaster.Glyphs;

import java.awt.geom.Rectangle2D;
import java.security.SecureRandom;
import java.util.Random;

public class TranslateGlyphsVerticalRandomVisitor implements GlyphsVisitors
{
	private final Random random = new SecureRandom();
	private final double verticalRange;

	public TranslateGlyphsVerticalRandomVisitor(double verticalRange)
	{
		this.verticalRange = verticalRange;
	}

	public void visit(Glyphs glyphs, Rectangle2D backgroundBounds)
	{
		for(int i = 0; i < glyphs.size(); i++)
		{
			glyphs.translate(i, 0, (random.nextDouble() * 2 - 1) * verticalRange);
		}
	}
}
