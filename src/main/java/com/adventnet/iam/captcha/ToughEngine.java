/*
 * Builds a JCaptcha image engine whose challenge images take their size from the request's width
 * and height parameters, clamped to bounds from Util.getCaptchaImageSizes. The constructor settles
 * the image size and a pair of font sizes. buildCustomInitialFactories then joins a dictionary
 * word generator, a font generator from getFont, the curve-and-line background and a glyph paster
 * into a GimpyFactory. The width, height and font fields are shared state that getFont and the
 * background generator read later.
 */
package com.adventnet.iam.captcha;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.internal.Util;
import com.octo.captcha.component.image.backgroundgenerator.BackgroundGenerator;
import com.octo.captcha.component.image.color.SingleColorGenerator;
import com.octo.captcha.component.image.fontgenerator.FontGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.GlyphsPaster;
import com.octo.captcha.component.image.textpaster.TextPaster;
import com.octo.captcha.component.image.textpaster.glyphsvisitor.GlyphsVisitors;
import com.octo.captcha.component.image.textpaster.glyphsvisitor.HorizontalSpaceGlyphsVisitor;
import com.octo.captcha.component.image.textpaster.glyphsvisitor.TranslateAllToRandomPointVisitor;
import com.octo.captcha.component.image.textpaster.glyphsvisitor.TranslateGlyphsVerticalRandomVisitor;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.image.wordtoimage.WordToImage;
import com.octo.captcha.component.word.FileDictionary;
import com.octo.captcha.component.word.wordgenerator.ComposeDictionaryWordGenerator;
import com.octo.captcha.component.word.wordgenerator.WordGenerator;
import com.octo.captcha.engine.image.ListImageCaptchaEngine;
import com.octo.captcha.image.gimpy.GimpyFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.CubicCurve2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

public class ToughEngine extends ListImageCaptchaEngine {

    /**
     * Image size in pixels. It stays 200 by 70 unless the request supplies a valid width and
     * height and size bounds are configured.
     */
    private int width = 200;
    private int height = 70;
    /**
     * Lower and upper font sizes, whose integer average getFont(-1) uses. Both stay 0 unless the
     * constructor reaches one of its sizing branches.
     */
    int font[] = new int[2];
    private static int[] styles = {Font.ITALIC, Font.BOLD, Font.PLAIN};

    public ToughEngine(HttpServletRequest req) {
        String imageWidth = req.getParameter("width");
        String imageHeight = req.getParameter("height");
        if (Util.isValid(imageWidth) && Util.isValid(imageHeight)) {
            int width = IAMUtil.getInt(imageWidth);
            int height = IAMUtil.getInt(imageHeight);
            // Row 0 holds widths and row 1 heights. Column 0 acts as the minimum, column 1 as the
            // maximum and column 2 as the fallback size, each with its own fixed font pair.
            int[][] captchaSizes = Util.getCaptchaImageSizes();
            if (captchaSizes != null) {
                // If either dimension alone is below its minimum, both snap to the minimum pair.
                // This test runs first, so a request that is too narrow but too tall still gets
                // the minimum size.
                if (width < captchaSizes[0][0] || height < captchaSizes[1][0]) {
                    this.width = captchaSizes[0][0];
                    this.height = captchaSizes[1][0];
                    font[1] = 23;
                    font[0] = 18;
                } else if (width > captchaSizes[0][1] || height > captchaSizes[1][1]) {
                    this.width = captchaSizes[0][1];
                    this.height = captchaSizes[1][1];
                    font[1] = 60;
                    font[0] = 50;
                } else if (height > width || height < (width / 3)) {
                    this.width = captchaSizes[0][2];
                    this.height = captchaSizes[1][2];
                    font[0] = 30;
                    font[1] = 40;
                } else {
                    this.width = width;
                    this.height = height;
                    fontGenerator();
                }
                // Runs after every branch above. When the parameters are missing or invalid, or no
                // bounds are configured, no custom factory is added.
                buildCustomInitialFactories();
            }
        }
    }

    private void fontGenerator() {
        // For 200 by 70: font[0] = (int)(70 / 2.5) = 28, and font[1] = ((int)(70 / 1.8) + 200 / 5)
        // / 2 = (38 + 40) / 2 = 39.
        font[0] = (int) (height / 2.5);
        font[1] = ((int) (height / 1.8) + (width / 5)) / 2;
    }

    private FontGenerator getFont(int font) {
        int style = styles[(int) (Math.random() * 3)];
        if (font == -1) {
            // -1 asks for the average of the stored pair, for example (28 + 39) / 2 = 33. The
            // parameter shadows the array, hence this.font.
            font = (this.font[0] + this.font[1]) / 2;
        }

        FontGenerator shearedFont = new RandomFontGenerator(
                font, font + 5, new Font[]{new Font("Sans-Serif", style, font), new Font("nyala", style, font), new Font("Bell MT", style, font), new Font("Credit valley", style, font),});
        return shearedFont;
    }

    private TextPaster getRandomPaster(int width, int height) {
        Integer wordlength = new Integer(6);
        SingleColorGenerator blackColor = new SingleColorGenerator(Color.BLACK);
        TextPaster randomPaster = new GlyphsPaster(wordlength, wordlength,
                blackColor,
                new GlyphsVisitors[]{
                    new TranslateGlyphsVerticalRandomVisitor(1),
                    new HorizontalSpaceGlyphsVisitor(2),
                    new TranslateAllToRandomPointVisitor(
                    width / 3, height / 3)
                });

        return randomPaster;
    }

    protected BackgroundGenerator getCustomBackgroundGenerator() {
        // The anonymous generator reads width and height on every call, so it reflects the field
        // values at draw time rather than at creation.
        BackgroundGenerator back = new BackgroundGenerator() {
            public int getImageHeight() {
                return height;
            }

            public int getImageWidth() {
                return width;
            }

            public BufferedImage getBackground() {
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                Rectangle r = new Rectangle(width, height);
                g.fill(r);
                g.setStroke(new BasicStroke(1.5f));
                g.setColor(Color.BLACK);
                CubicCurve2D c = new CubicCurve2D.Double();
                Random rn = new SecureRandom();
                int MinPnt = (int) (0.35 * height);
                int MaxPnt = (int) (0.65 * height);
                // pnt falls in [35%, 65%) of the height: for 70 that is 24 + nextInt(21), so 24 to
                // 44. When both bounds truncate to the same value, as with very small heights,
                // nextInt(0) throws IllegalArgumentException.
                int pnt = MinPnt + rn.nextInt(MaxPnt - MinPnt);
                c.setCurve(0.0d, pnt, width * 0.25d + pnt, pnt + 30, width * 0.75d, pnt - 20, width, height - pnt);
                g.draw(c);
                int lnPnt = MinPnt + rn.nextInt(MaxPnt - MinPnt);
                g.drawLine(0, lnPnt, width, lnPnt);
                g.drawImage(img, width, height, null);
                return img;
            }
        };
        return back;
    }

    /* Default Captcha factories are created here,
     * using words from the "toddlist" dictionary.
     */
    @Override
    protected void buildInitialFactories() {
        WordGenerator dictionaryWords = new ComposeDictionaryWordGenerator(new FileDictionary("toddlist"));
        BackgroundGenerator back = getCustomBackgroundGenerator();
        WordToImage word2image;
        // This factory ignores the requested size and uses font size 30 and a 200 by 75 paster
        // area. Its background still reads the width and height fields.
        word2image = new ComposedWordToImage(getFont(30), back, getRandomPaster(200, 75));
        this.addFactory(new GimpyFactory(dictionaryWords, word2image));
    }

    protected void buildCustomInitialFactories() {
        FileDictionary file = new FileDictionary("toddlist");
        WordGenerator dictionaryWords = new ComposeDictionaryWordGenerator(file);
        // Uses the averaged font pair and a paster bounded by the chosen image size, so glyph
        // placement follows that size.
        WordToImage word2image = new ComposedWordToImage(getFont(-1), getCustomBackgroundGenerator(), getRandomPaster(width, height));
        this.addFactory(new GimpyFactory(dictionaryWords, word2image));
    }
}
