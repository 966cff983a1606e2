package com.zoho.photo.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.mortennobel.imagescaling.AdvancedResizeOp;
import com.mortennobel.imagescaling.ResampleOp;
import com.mortennobel.imagescaling.ThumpnailRescaleOp;
import com.zoho.accounts.PhotoUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 *
 * Handles all type of photo format and its related functionalities in IAM
 *
 */
public class PhotoConverterUtil {

	private static final Logger LOGGER = Logger.getLogger(PhotoConverterUtil.class.getName());

	private static final int DEFAULT_SCALE_WIDTH = 800;
	private static final int DEFAULT_SCALE_HEIGHT = 400;

	/**
	 * Converts the given image into supported format by PhotoConverterUtil
	 *
	 * @param image -Buffered image
	 * @return {@link InputStream}
	 */
	public static InputStream convertPhoto(BufferedImage image) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
		InputStream is = null;

		try {

			// Images with an alpha channel go to PNG so transparency survives; others are redrawn
			// as RGB and written as JPEG.
			boolean isTransparent = isTransparent(image);

			if (isTransparent) {

				// Redrawing into a fixed INT_ARGB or INT_RGB image gives the writers a pixel
				// layout they accept regardless of the source type.
				BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
				createGraphics(bufferedImage, image);

				return convertToPNG(bufferedImage, bos, ios);
			}
			BufferedImage bufferedImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			createGraphics(bufferedImage, image);

			return convertToProgressive(bufferedImage, bos, ios);

		} catch (IOException ioe) {
			LOGGER.log(Level.FINE, null, ioe);
		} finally {
			if(ios != null) {
				ios.close();
			}
			if(bos != null) {
				bos.close();
			}
		}
		return is;
	}

	/**
	 * Converts the image to PNG format.
	 *
	 * @param bufferedImage - Image which should be converted to PNG format
	 * @param bos - Output stream of the image
	 * @param ios - Image output stream of the image
 	 * @return {@link InputStream}
	 */
	private static InputStream convertToPNG(BufferedImage bufferedImage,ByteArrayOutputStream bos, ImageOutputStream ios) throws Exception{

		ImageWriter writer = null;
		try {

			JPEGImageWriteParam jpegImageWriteParam = new JPEGImageWriteParam(Locale.getDefault());
			Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("PNG");
			jpegImageWriteParam.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);

			writer = iter.next();
			writer.setOutput(ios);

			// The JPEG parameter object is passed to the PNG writer, with only the default
			// progressive mode set on it.
			writer.write(null, new IIOImage(bufferedImage, null, null), jpegImageWriteParam);

			// The returned stream is a copy of the encoded bytes, so it stays usable after bos and
			// ios are closed by the caller.
			return new ByteArrayInputStream(bos.toByteArray());

		} finally {
			if (writer != null) {
				writer.dispose();
			}
		}

	}

	/**
	 * Draws the Buffered image from input image
	 *
	 * @param bufferedImage - Image that should be drawed on top of input image
	 * @param image - Original input image
 	 *
	 */
	private static void createGraphics(BufferedImage bufferedImage, Image image) {

		Graphics2D graphics = bufferedImage.createGraphics();
		graphics.drawImage(image, 0, 0, null);
		graphics.dispose();
	}

	/**
	 * Converts the image progressively to JPG format.
	 *
	 * @param bufferedImage - Image which should be converted to JPG format
	 * @param bos - Output stream of the image
	 * @param ios - Image output stream of the image
 	 * @return {@link InputStream}
	 */
	private static InputStream convertToProgressive(BufferedImage bufferedImage, ByteArrayOutputStream bos, ImageOutputStream ios) throws Exception{
		ImageWriter writer = null;
		try {
			JPEGImageWriteParam jpegImageWriteParam = new JPEGImageWriteParam(Locale.getDefault());
			Iterator<ImageWriter> iter = ImageIO.getImageWritersByFormatName("JPG");

			jpegImageWriteParam.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
			// Quality 0.75 on a 0 to 1 scale trades file size against visible artefacts.
			jpegImageWriteParam.setCompressionQuality(0.75f);
			jpegImageWriteParam.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);

			writer = iter.next();
			writer.setOutput(ios);
			writer.write(null, new IIOImage(bufferedImage, null, null), jpegImageWriteParam);

			return new ByteArrayInputStream(bos.toByteArray());
		} finally {
			if (writer != null) {
				writer.dispose();
			}
		}
	}

	/**
	 * Checks whether the given image is transparent or not.
	 *
	 * @param image - Image which should be checked
 	 * @return - true if the given image is transparent else false
	 */
	private static boolean isTransparent(BufferedImage image) {
		return image.getColorModel().hasAlpha();
	}

	/**
	 * Crops the given rectangle section of the given photo in the byte array format.
	 * Supports jpg and png format.
	 *
	 * @param h1 - Height to be cropped
	 * @param w1 - Width to be cropped
	 * @param x1 - X-Coordinate of image
	 * @param y1 - Y-Coordinate of image
	 * @param file - Original image which should be cropped
 	 * @return - cropped image
	 */
	public static InputStream getCropedImageFile(int h1, int w1, int x1,
			int y1, byte[] file) throws Exception {

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
		InputStream is = null;
		try {
			BufferedImage image = null;
			try{
				// Any failure to read the uploaded bytes is reported as error P102; ImageIO may
				// also return null for unknown formats, which fails at getSubimage.
				image = ImageIO.read(new ByteArrayInputStream(file));
			} catch(Exception e) {
				throw new IAMException(IAMException.IAMErrorCode.P102);
			}
			// The crop rectangle must lie inside the image; a region outside it makes getSubimage
			// throw.
			BufferedImage clippedImg = image.getSubimage(x1, y1, w1, h1);

			boolean isTransparent = isTransparent(clippedImg);

			if (isTransparent) {
				return convertToPNG(clippedImg, bos, ios);
			}
			return convertToProgressive(clippedImg, bos, ios);
		} catch (IOException ioe) {
			LOGGER.log(Level.FINE, null, ioe);
		} finally {
			if(ios != null) {
				ios.close();
			}
			if(bos != null) {
				bos.close();
			}
		}
		return is;
	}

	/**
	 * Creates the buffered image for the given image.
	 *
	 * @param in - Input stream of the image which should be buffered.
 	 * @return - Buffered image of the given image
	 */
	public static BufferedImage createBufferedImage(InputStream in) throws IOException {
		BufferedImage original = null;
		ImageInputStream iin = null;
		ImageReader reader = null;
		try {
			iin = ImageIO.createImageInputStream(in);
			reader = ImageIO.getImageReaders(iin).next();

			// Seek-forward-only and ignore-metadata reading keeps memory down; only the first
			// image (index 0) is decoded.
			reader.setInput(iin, true, true);
			original = reader.read(0);
			ImageIO.setUseCache(true);

			return original;
		} finally {
			if(iin != null) {
				iin.close();
			}
		}
	}

	/**
	 * Returns the affine transformation by reading the exif information.
	 *
	 * @param imageFile - Original image from which exif information should be read
 	 * @return - The affine transformation of the given image
	 */
	public static AffineTransform getAffineTransform(File imageFile){
		try {
			int width;
	        int height;
	        ExifIFD0Directory  directory;
	        JpegDirectory  jpegDirectory;
	        Metadata metadata = ImageMetadataReader.readMetadata( imageFile );
	        // Only the first EXIF IFD0 directory is used; without one no orientation correction is
	        // applied and null is returned.
	        directory = metadata.containsDirectoryOfType(ExifIFD0Directory.class) ? (ExifIFD0Directory) metadata.getDirectoriesOfType(ExifIFD0Directory.class).toArray()[0] : null;
	        jpegDirectory = metadata.containsDirectoryOfType(JpegDirectory.class) ? (JpegDirectory) metadata.getDirectoriesOfType(JpegDirectory.class).toArray()[0] : null;

	        if(directory == null){
	        	return null;
	        }

			// Orientation 1 means the image is already upright; it is also the value kept when a
			// tag read succeeds with 1.
			int orientation = 1;
			try {
			    orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
			} catch (MetadataException me) {
			    return null;
			}
			// The JPEG directory supplies the pixel size needed for the translations; if it is
			// absent the resulting exception is logged and null is returned.
			width = jpegDirectory.getImageWidth();
			height = jpegDirectory.getImageHeight();
			AffineTransform transform = new AffineTransform();
			// Each case maps EXIF orientation 1 to 8 onto a transform whose result lies in
			// positive coordinates; orientations 5 to 8 swap width and height, so their
			// translations use height along x and width along y.
			switch (orientation) {
			case 1:
			    break;
			case 2: // Flip X
			    transform.scale(-1.0, 1.0);
			    transform.translate(-width, 0);
			    break;
			case 3: // PI rotation
			    transform.translate(width, height);
			    transform.rotate(Math.PI);
			    break;
			case 4: // Flip Y
			    transform.scale(1.0, -1.0);
			    transform.translate(0, -height);
			    break;
			case 5: // - PI/2 and Flip X
			    transform.rotate(-Math.PI / 2);
			    transform.scale(-1.0, 1.0);
			    break;
			case 6: // PI/2 rotation
			    transform.translate(height, 0);
			    transform.rotate(Math.PI / 2);
			    break;
			case 7: // 3PI/2 and Flip X
			    transform.scale(-1.0, 1.0);
			    transform.translate(-height, 0);
			    transform.translate(0, width);
			    transform.rotate(3 * Math.PI / 2);
			    break;
			case 8: // 3PI/2 rotation
			    transform.translate(0, width);
			    transform.rotate(3 * Math.PI / 2);
			    break;
			}
			return transform;

		} catch (ImageProcessingException ipEx) {
			return null;
		} catch (Exception ex) {
			LOGGER.log(Level.WARNING, "Exception Occured", ex);
		}
		return null;
	}

	/**
	 * Applies the given affine transformation to the image on a white background.
	 *
	 * @param image - Original buffered image which should be transformed.
	 * @param transform - Affine transformation of the given image
 	 * @return - Transformed image
	 */
	public static BufferedImage transformImage(BufferedImage image,	AffineTransform transform) throws Exception {

		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
		// Grey images keep their colour model so the destination stays single-channel; other types
		// let the op choose a compatible model.
		BufferedImage destinationImage = op.createCompatibleDestImage(image, (image.getType() == BufferedImage.TYPE_BYTE_GRAY) ? image.getColorModel() : null);

	    Graphics2D g = destinationImage.createGraphics();
	    // The white fill shows through wherever the rotated source does not cover the destination.
	    g.setBackground(Color.WHITE);
	    g.clearRect(0, 0, destinationImage.getWidth(), destinationImage.getHeight());
	    destinationImage = op.filter(image, destinationImage);
	    return destinationImage;

	}

	/**
	 * Scales the image to the nearest size to original aspect
	 * ratio but not larger than the specified width and height.
	 *
	 * @param file - Original image which should be scaled.
	 * @param height - Maximum height to be scaled.
	 * @param width - Maximum width to be scaled.
	 * @param useAspectRatio - If true, keeps the aspect ratio of the original image
	 * @param isTempPhoto - If true, scales within the default temporary photo size
 	 *
	 */
	public static BufferedImage getResizedCopy(byte[] file, int height , int width, boolean useAspectRatio, boolean isTempPhoto) throws Exception {
		if(file == null)
			return null;
		BufferedImage image = null;
		try{
			image = ImageIO.read(new ByteArrayInputStream(file));
		} catch(Exception e) {
			throw new IAMException(IAMException.IAMErrorCode.P102);
		}
		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);
		// Requested bounds are first capped to the source size, so images are never scaled up.
		if( height > imageHeight)
			height = imageHeight;
		if(width  > imageWidth)
			width = imageWidth;
		if(useAspectRatio){
			// Temporary photos ignore the requested size and fit within 800 by 400 instead.
			if(isTempPhoto){
				width = DEFAULT_SCALE_WIDTH;
				height = DEFAULT_SCALE_HEIGHT;
			}
		    double thumbRatio = (double)width / (double)height;
		    double imageRatio = (double)imageWidth / (double)imageHeight;
		    // Keeps the aspect ratio inside the bounds: a 1000x500 image (ratio 2.0) into 120x120
		    // gives height 120/2.0 = 60, width 120.
		    if (thumbRatio < imageRatio) {
		        height = (int)(width / imageRatio);
		    } else {
		        width = (int)(height * imageRatio);
		    }
		}

		AdvancedResizeOp op = null;
		//changing defaut unsupported width and height to 4 x 4

		height = height < 3  ? 4 : height;
		width = width < 3  ? 4 : width;

		// A target height of exactly 120 uses the thumbnail rescale op; every other height uses
		// ResampleOp.
		if(height == 120) {
			op = new ThumpnailRescaleOp(width, height);
		} else {
			op = new ResampleOp(width, height);
		}

		op.setUnsharpenMask(AdvancedResizeOp.UnsharpenMask.Normal);
		return op.filter(image, null);

	}

	public static InputStream resize(byte[] photo, PhotoUtil.Size photoSize, boolean isTempPhoto, boolean isFavicon) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageOutputStream ios = ImageIO.createImageOutputStream(bos);
		try {
			if(isFavicon) {
				String fileType = (String) IAMUtil.getCurrentRequest().getAttribute("file.content.type");
				// Favicons in a format the image readers cannot handle are stored as uploaded,
				// without resizing or conversion.
				if(fileType == null || !PhotoUtil.SupportedImageType.isSupported(fileType)){
					LOGGER.log(Level.INFO,"Java Unsupported File is being uploaded without resizing. File Type : {0}",new Object[] {fileType});
					/*
					 * If file type is not supported then the resizing below does not work.
					 * So returning the original photo
					 */
					return new ByteArrayInputStream(photo);
				}
			}
			BufferedImage image = PhotoConverterUtil.getResizedCopy(photo, photoSize.height, photoSize.width,true, isTempPhoto);
			boolean isTransparent = isTransparent(image);
			if (isTransparent) {
				return convertToPNG(image, bos, ios);
			}
			return convertToProgressive(image, bos, ios);
		} catch (IOException ioe) {
			LOGGER.log(Level.FINE,null, ioe);
		}  finally {
			if(ios != null) {
				ios.close();
			}
			if(bos != null) {
				bos.close();
			}
		}
		return null;
	}
	public static InputStream resize(byte[] photo, PhotoUtil.Size photoSize, boolean isTempPhoto) throws Exception {
		return resize(photo, photoSize, isTempPhoto, false);
	}
	public static InputStream convertToPNG(InputStream is) throws Exception {
		javax.imageio.stream.ImageInputStream inputStream = null;
		Iterator<ImageReader> iter = null;
		ImageReader reader = null;
		BufferedImage image = null;
		ByteArrayOutputStream outBuffer =null;
		byte[] data = null;
		try {
			data = is.readAllBytes();
			inputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
			iter = ImageIO.getImageReaders(inputStream);
			// Data no registered reader recognises is returned as given rather than converted.
			if (!iter.hasNext()) {
				return new ByteArrayInputStream(data);
			}
			reader = iter.next();
			reader.setInput(inputStream);
			image = reader.read(0);
			outBuffer = new ByteArrayOutputStream();
			ImageIO.write(image, "PNG", outBuffer);
			return new ByteArrayInputStream(outBuffer.toByteArray());
		} catch (Throwable ex) {
			LOGGER.log(Level.WARNING, null, ex);
			return data != null ? new ByteArrayInputStream(data) : is;
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (reader != null) {
				reader.dispose();
			}
			if(image != null) {
				image.flush();
			}
			if(outBuffer != null) {
				outBuffer.close();
			}
			if(is != null) {
				is.close();
			}
		}
	}

	public static BufferedImage getResizedImage(Image oriImage, int width, int height) throws IOException {
		BufferedImage thumbImage = null;
		Image rescaled = null;
		try {
			rescaled = oriImage.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING);
			thumbImage = new BufferedImage(width, height,BufferedImage.TYPE_INT_ARGB);
			PhotoConverterUtil.createGraphics(thumbImage, rescaled);
			return thumbImage;
		} finally {
			// The returned image is flushed before the caller receives it; flush releases cached
			// resources and the pixel data stays readable.
			if(thumbImage != null) {
				thumbImage.flush();
			}
			if(oriImage != null) {
				oriImage.flush();
			}
			if(rescaled != null) {
				rescaled.flush();
			}
		}
	}
}
