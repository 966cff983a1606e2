/*
 * Checks that PhotoConverterUtil.getResizedImage returns an image of exactly the requested size,
 * and that convertToPNG returns input it cannot read as an image byte for byte.
 */
package com.zoho.photo.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PhotoConverterUtilTest {

	@Test
	void anImageIsResizedToTheAskedSize() throws Exception {
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 20; y++) {
				image.setRGB(x, y, Color.RED.getRGB());
			}
		}
		BufferedImage resized = PhotoConverterUtil.getResizedImage(image, 10, 5);
		assertEquals(10, resized.getWidth());
		assertEquals(5, resized.getHeight());
		// A solid red 40x20 image scaled to 10x5 must still be red at its bottom-right pixel
		// (9,4), so scaling keeps the colour out to the edges.
		assertEquals(Color.RED.getRGB(), resized.getRGB(9, 4));
	}

	@Test
	void dataNoReaderKnowsIsReturnedWhole() throws Exception {
		byte[] text = "plain text, not an image".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(text, PhotoConverterUtil.convertToPNG(new ByteArrayInputStream(text)).readAllBytes());
	}
}
