package com.mellalio.javalib.awt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/*******************************************************************************
 * <p>
 * Utilities for pictures: scaling them and writing them as JPEG.
 * </p>
 ******************************************************************************
 */
public class ImgUtil
{
	/***************************************************************************
	 * <p>
	 * How a picture is scaled: smoothly, or fast.
	 * </p>
	 ***************************************************************************
	 */
	public enum ScaleAlgorithm { SMOOTH, FAST }
	
	/***************************************************************************
	 * <p>
	 * Thrown when a file can't be read as a picture.
	 * </p>
	 ***************************************************************************
	 */
	public static class NoImageFoundException extends Exception
	{
		/**
		 * Nothing in this file serializes the exception, so the value only matters if a caller
		 * does.
		 */
		private static final long serialVersionUID = 1L;
		
		/***********************************************************************
		 * <p>
		 * Create the exception for the file strFilename.
		 * </p>
		 ***********************************************************************
		 */
		public NoImageFoundException(String strFilename)
		{
			// The name is shown as given, so a relative path stays relative in the message.
			super("No image found in " + strFilename);
		}
	}
	
	/***************************************************************************
	 * <p>
	 * Let AWT work with no display.
	 * </p>
	 ***************************************************************************
	 */
	public static void setAwtHeadless()
	{
		// This has effect only if it runs before AWT first checks whether it is headless.
		System.setProperty("java.awt.headless", "true");
	}
	
	/***************************************************************************
	 * <p>
	 * Write a picture as JPEG at intPercent % of its size.
	 * </p>
	 ***************************************************************************
	 */
	public static void scaleImageToOutputStreamAsJPEG(
		String strFilename,
		OutputStream out,
		int intPercent,
		ScaleAlgorithm algorithm)
	throws NoImageFoundException, IOException
	{
		// A missing file, a folder or a format ImageIO can't read all end here as
		// NoImageFoundException.
		BufferedImage img = readImage(strFilename);
		// The size is kept at least 1 px because BufferedImage rejects a size of 0. For example,
		// 1000 x 750 at 25 % gives 250 x 187, and 2 x 2 at 10 % gives 1 x 1. Quality is fixed at
		// the top of the range.
		writeScaledAsJPEG(
			img,
			out,
			Math.max(1, img.getWidth() * intPercent / 100),
			Math.max(1, img.getHeight() * intPercent / 100),
			100,
			algorithm);
	}
	
	/***************************************************************************
	 * <p>
	 * Write a picture as JPEG at a size; -1 for the width or height means not
	 * given, and the picture then keeps its proportions. With blnFit it keeps
	 * them and fits inside intWidth x intHeight.
	 * </p>
	 ***************************************************************************
	 */
	public static void scaleImageToOutputStreamAsJPEG(
		String strFilename,
		OutputStream out,
		int intWidth,
		int intHeight,
		boolean blnFit,
		int intQuality,
		ScaleAlgorithm algorithm)
	throws NoImageFoundException, IOException
	{
		BufferedImage img = readImage(strFilename);
		// A width or height of -1 gives a negative scale here. The branches below replace it
		// before it is used.
		double dblWidthScale = (double)intWidth / img.getWidth();
		double dblHeightScale = (double)intHeight / img.getHeight();
		// Neither side is given, so the picture keeps its own size.
		if (intWidth < 0 && intHeight < 0)
		{
			dblWidthScale = dblHeightScale = 1;
		}
		else if (intWidth < 0 || (blnFit && intHeight >= 0 && dblHeightScale < dblWidthScale))
		{
			dblWidthScale = dblHeightScale;
		}
		else if (intHeight < 0 || blnFit)
		{
			dblHeightScale = dblWidthScale;
		}
		writeScaledAsJPEG(
			img,
			out,
			(int)Math.max(1, Math.round(img.getWidth() * dblWidthScale)),
			(int)Math.max(1, Math.round(img.getHeight() * dblHeightScale)),
			intQuality,
			algorithm);
	}
	
	private static BufferedImage readImage(String strFilename)
	throws NoImageFoundException, IOException
	{
		File file = new File(strFilename);
		// ImageIO.read returns null when no reader knows the format. The isFile check also sends a
		// missing file or a folder to that same null.
		BufferedImage img = file.isFile() ? ImageIO.read(file) : null;
		if (img == null)
		{
			throw new NoImageFoundException(strFilename);
		}
		return img;
	}
	
	private static void writeScaledAsJPEG(
		BufferedImage img,
		OutputStream out,
		int intWidth,
		int intHeight,
		int intQuality,
		ScaleAlgorithm algorithm)
	throws IOException
	{
		// TYPE_INT_RGB has no alpha, matching JPEG.
		BufferedImage imgScaled =
			new BufferedImage(intWidth, intHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = imgScaled.createGraphics();
		g.setRenderingHint(
			RenderingHints.KEY_INTERPOLATION,
			(algorithm == ScaleAlgorithm.SMOOTH)
				? RenderingHints.VALUE_INTERPOLATION_BICUBIC
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		// Transparent pixels are painted white rather than left black in the RGB target.
		g.drawImage(img, 0, 0, intWidth, intHeight, Color.WHITE, null);
		// Released before encoding, because drawing is finished.
		g.dispose();
		
		// next() throws NoSuchElementException if the runtime has no JPEG writer.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// Quality is clamped to 0..100 and mapped to 0.0..1.0, so 150 gives 1.0 and -5 gives 0.0.
		param.setCompressionQuality(Math.max(0, Math.min(intQuality, 100)) / 100f);
		// Closing the image stream here does not close out. The caller owns out and closes it.
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out))
		{
			writer.setOutput(ios);
			writer.write(null, new IIOImage(imgScaled, null, null), param);
		}
		finally
		{
			// Runs even if writing throws, so the writer's native resources are released.
			writer.dispose();
		}
		// Flushed so that bytes buffered by the image stream reach the caller's stream.
		out.flush();
	}
}
