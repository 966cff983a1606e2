/*
 * Stand-in for a glyph visitor of the captcha library's 2.0 line (com.octo.captcha.component.image.
 * textpaster.glyphsvisitor.HorizontalSpaceGlyphsVisitor), which Maven Central's jcaptcha 1.0 lacks:
 * lines the glyphs up from left to right with the given space between one glyph and the next.
 */
package com.octo.captcha.component.image.textpaster.glyphsvisitor;

import com.octo.captcha.component.image.textpaster.Glyphs;

import java.awt.geom.Rectangle2D;

public class HorizontalSpaceGlyphsVisitor implements GlyphsVisitors
{
	private final int spaceBetweenGlyphs;

	public HorizontalSpaceGlyphsVisitor(int spaceBetweenGlyphs)
	{
		this.spaceBetweenGlyphs = spaceBetweenGlyphs;
	}

	public void visit(Glyphs glyphs, Rectangle2D backgroundBounds)
	{
		for(int i = 1; i < glyphs.size(); i++)
		{
			Rectangle2D previous = glyphs.getBounds(i - 1);
			Rectangle2D current = glyphs.getBounds(i);
			glyphs.translate(i, previous.getMaxX() + spaceBetweenGlyphs - current.getMinX(), 0);
		}
	}
}
