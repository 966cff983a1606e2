/*
 * Stand-in for the glyph list of the captcha library's 2.0 line (com.octo.captcha.component.image.
 * textpaster.Glyphs), which Maven Central's jcaptcha 1.0 lacks: one glyph vector per character of
 * the word, each movable on its own, for GlyphsPaster and its visitors.
 */
package com.octo.captcha.component.image.textpaster;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.font.GlyphVector;
import java.util.ArrayList;
import java.util.List;

public class Glyphs
{
	private final List<GlyphVector> glyphs = new ArrayList<GlyphVector>();

	void add(GlyphVector glyph)
	{
		glyphs.add(glyph);
	}

	public int size()
	{
		return glyphs.size();
	}

	GlyphVector get(int index)
	{
		return glyphs.get(index);
	}

	public Rectangle2D getBounds(int index)
	{
		return glyphs.get(index).getVisualBounds();
	}

	/** The bounds of all glyphs together, or an empty rectangle for no glyph. */
	public Rectangle2D getBounds()
	{
		Rectangle2D bounds = null;
		for(GlyphVector glyph : glyphs)
		{
			Rectangle2D b = glyph.getVisualBounds();
			if(bounds == null)
			{
				bounds = b;
			}
			else
			{
				bounds = bounds.createUnion(b);
			}
		}
		return bounds != null ? bounds : new Rectangle2D.Double();
	}

	public void translate(int index, double dx, double dy)
	{
		GlyphVector glyph = glyphs.get(index);
		Point2D p = glyph.getGlyphPosition(0);
		glyph.setGlyphPosition(0, new Point2D.Double(p.getX() + dx, p.getY() + dy));
	}

	public void translateAll(double dx, double dy)
	{
		for(int i = 0; i < glyphs.size(); i++)
		{
			translate(i, dx, dy);
		}
	}
}
