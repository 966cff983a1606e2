/*
 * Stand-in for the JDK 6 JPEG codec (com.sun.image.codec.jpeg), gone since JDK 7, which jcaptcha
 * 1.0's ImageCaptcha uses to deserialize its image: reads a JPEG image.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder
{
	/**
	 * Only method declared here; the JDK 6 interface also had decodeAsRaster.
	 */
	BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException;
}
