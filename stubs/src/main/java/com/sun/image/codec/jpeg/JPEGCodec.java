/*
 * Stand-in for the JDK 6 JPEG codec (com.sun.image.codec.jpeg), gone since JDK 7, which jcaptcha
 * 1.0's ImageCaptcha uses to serialize its image: encoders and decoders on a stream, handed on to
 * the JDK's ImageIO JPEG reader and writer.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec
{
	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out)
	{
		return image -> {
			BufferedImage rgb = image;
			if(image.getColorModel().hasAlpha())
			{
				// The JPEG writer takes no alpha channel: the image is drawn on an opaque one first.
				rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
				rgb.createGraphics().drawImage(image, 0, 0, null);
			}
			if(!ImageIO.write(rgb, "jpeg", out))
			{
				throw new ImageFormatException("No JPEG writer for this image");
			}
		};
	}

	public static JPEGImageDecoder createJPEGDecoder(final InputStream in)
	{
		return () -> {
			// Any format ImageIO reads passes here; the JDK 6 decoder took only JPEG.
			BufferedImage image = ImageIO.read(in);
			if(image == null)
			{
				throw new ImageFormatException("Not a JPEG image");
			}
			return image;
		};
	}
}
