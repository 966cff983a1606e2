/*
 * Stand-in for the glyph visitor type of the captcha library's 2.0 line (com.octo.captcha.component.
 * image.textpaster.glyphsvisitor.GlyphsVisitors), which Maven Central's jcaptcha 1.0 lacks: one step
 * that moves the glyphs of GlyphsPaster inside the background's bounds.
 */
package com.octo.captcha.component.image.textpaster.glyphsvisitor;

import com.octo.captcha.component.image.textpaster.Glyphs;

import java.awt.geom.Rectangle2D;

public interface GlyphsVisitors
{
	void visit(Glyphs glyphs, Rectangle2D backgroundBounds);
}
