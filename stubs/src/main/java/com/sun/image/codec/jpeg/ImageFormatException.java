/*
 * Stand-in for the JDK 6 JPEG codec (com.sun.image.codec.jpeg), gone since JDK 7, which jcaptcha
 * 1.0's ImageCaptcha uses to serialize its image (the class does not load on JDK 17 without it):
 * the exception for data that is no JPEG image.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.RasterFormatException;

public class ImageFormatException extends RasterFormatException
{
	public ImageFormatException(String message)
	{
		super(message);
	}
}
