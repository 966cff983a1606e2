/*
 * Stand-in for the glyph paster of the captcha library's 2.0 line (com.octo.captcha.component.
 * image.textpaster.GlyphsPaster), which Maven Central's jcaptcha 1.0 lacks: turns each character of
 * the word into a glyph in the font the word carries, lets the visitors place the glyphs in turn,
 * then draws them on a copy of the background in the colours of the colour generator.
 */
package com.octo.captcha.component.image.textpaster;

import com.octo.captcha.CaptchaException;
import com.octo.captcha.component.image.color.ColorGenerator;
import com.octo.captcha.component.image.textpaster.glyphsvisitor.GlyphsVisitors;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

/**
 * The copy keeps the background's image type, or uses TYPE_INT_RGB when that type is 0; a
 * character with no font attribute takes the graphics default font, and a null visitor array
 * counts as empty.
 */
public class GlyphsPaster implements TextPaster
{
	private final int minAcceptedWordLength;
	private final int maxAcceptedWordLength;
	private final ColorGenerator colorGenerator;
	private final GlyphsVisitors[] glyphVisitors;

	public GlyphsPaster(Integer minAcceptedWordLength, Integer maxAcceptedWordLength, ColorGenerator colorGenerator, GlyphsVisitors[] glyphVisitors)
	{
		this.minAcceptedWordLength = minAcceptedWordLength;
		this.maxAcceptedWordLength = maxAcceptedWordLength;
		this.colorGenerator = colorGenerator;
		this.glyphVisitors = glyphVisitors != null ? glyphVisitors : new GlyphsVisitors[0];
	}

	public int getMaxAcceptedWordLenght()
	{
		return maxAcceptedWordLength;
	}

	public int getMinAcceptedWordLenght()
	{
		return minAcceptedWordLength;
	}

	public int getMaxAcceptedWordLength()
	{
		return maxAcceptedWordLength;
	}

	public int getMinAcceptedWordLength()
	{
		return minAcceptedWordLength;
	}

	public BufferedImage pasteText(BufferedImage background, AttributedString attributedWord) throws CaptchaException
	{
		BufferedImage out = new BufferedImage(background.getWidth(), background.getHeight(), background.getType() != 0 ? background.getType() : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		try
		{
			g.drawImage(background, 0, 0, null);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			FontRenderContext frc = g.getFontRenderContext();

			Glyphs glyphs = new Glyphs();
			AttributedCharacterIterator it = attributedWord.getIterator();
			for(char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next())
			{
				Font font = (Font) it.getAttribute(TextAttribute.FONT);
				glyphs.add((font != null ? font : g.getFont()).createGlyphVector(frc, String.valueOf(c)));
			}
			Rectangle2D bounds = new Rectangle2D.Double(0, 0, out.getWidth(), out.getHeight());
			for(GlyphsVisitors visitor : glyphVisitors)
			{
				visitor.visit(glyphs, bounds);
			}
			for(int i = 0; i < glyphs.size(); i++)
			{
				g.setColor(colorGenerator.getNextColor());
				g.drawGlyphVector(glyphs.get(i), 0, 0);
			}
		}
		finally
		{
			g.dispose();
		}
		return out;
	}
}
