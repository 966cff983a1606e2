/*
 * Stand-in for the JDK 6 JPEG codec (com.sun.image.codec.jpeg), gone since JDK 7, which jcaptcha
 * 1.0's ImageCaptcha uses to serialize its image: writes an image as JPEG.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder
{
	/**
	 * Only overload declared here; the JDK 6 interface could also encode a Raster.
	 */
	void encode(BufferedImage image) throws IOException, ImageFormatException;
}
