package com.mellalio.javalib.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;

/*******************************************************************************
 * <p>
 * Utilities for files.
 * </p>
 ******************************************************************************
 */
public class FileUtil
{
	/***************************************************************************
	 * <p>
	 * Return the contents of a text file.
	 * </p>
	 ***************************************************************************
	 */
	public static String getTextFileContents(String strFilename)
	throws FileNotFoundException, IOException
	{
		try
		{
			// Bytes that are not valid UTF-8 become replacement characters instead of raising an
			// error.
			return new String(
				Files.readAllBytes(Paths.get(strFilename)),
				StandardCharsets.UTF_8);
		}
		catch (NoSuchFileException ex)
		{
			// Callers that catch FileNotFoundException still see a missing file this way.
			throw new FileNotFoundException(strFilename);
		}
	}
	
	/***************************************************************************
	 * <p>
	 * Return the contents of a text file, or "" if it can't be read.
	 * </p>
	 ***************************************************************************
	 */
	public static String getTextFileContentsOrEmpty(String strFilename)
	{
		try
		{
			return getTextFileContents(strFilename);
		}
		catch (Exception ex)
		{
			// Any failure, including an invalid path, gives "". This cannot be told apart from an
			// empty file.
			return "";
		}
	}
}
