/*
 * Tests the slide show against a folder ./slides that makeSlides builds once in the working
 * directory, which the assertions take to be the image root the application reads. Each new
 * browser is a new session, and each session walks the tree from a.jpg to b.gif to sub/c.jpg and
 * round again, one picture per page or nameonly request. Pictures come back as JPEG bytes, which
 * getImage checks and decodes so that their sizes can be compared. treeWithNoPicture moves the
 * folder aside and puts it back in finally, since the other tests depend on it.
 */
package com.mellalio.webapps.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellalio.webapps.WebAppServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/*******************************************************************************
 * <p>
 * The slide show, on a folder ./slides of pictures that the test makes: a.jpg
 * with its comments a.txt, b.gif and sub/c.jpg, and link.txt, a link to a
 * picture outside the folder that the slide show does not list (.jpeg).
 * </p>
 ******************************************************************************
 */
public class SlideShowTest
{
	/***************************************************************************
	 * <p>
	 * Make the folder of pictures.
	 * </p>
	 ***************************************************************************
	 */
	@BeforeClass
	public static void makeSlides() throws Exception
	{
		Path pathSlides = Paths.get("slides");
		// createDirectories and ImageIO.write both accept what an earlier run left behind, so the
		// setup can run again on the same folder.
		Files.createDirectories(pathSlides.resolve("sub"));
		// 40x30 is the size that the scaling checks in scaledImages are worked from.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
			pathSlides.resolve("a.jpg").toFile());
		// a.txt holds the comments of a.jpg; b.gif and sub/c.jpg get none.
		Files.writeString(pathSlides.resolve("a.txt"), "Comment A");
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "gif",
			pathSlides.resolve("b.gif").toFile());
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg",
			pathSlides.resolve("sub/c.jpg").toFile());
		// Written outside slides, so only the link reaches it.
		File fileOutside = new File("outside.jpeg");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", fileOutside);
		// createSymbolicLink fails if the link already exists, so a leftover from an earlier run
		// is removed first.
		Files.deleteIfExists(pathSlides.resolve("link.txt"));
		Files.createSymbolicLink(
			pathSlides.resolve("link.txt"),
			fileOutside.getAbsoluteFile().toPath());
	}
	
	private static BufferedImage getImage(HttpClient client, String strPath)
	throws Exception
	{
		HttpResponse<byte[]> response = WebAppServer.get(client, strPath);
		// Even a GIF source must come back as JPEG, and the body must begin with the bytes FF D8
		// that open every JPEG stream.
		assertEquals("image/jpeg", response.headers().firstValue("Content-Type").get());
		assertEquals(0xFF, response.body()[0] & 0xFF);
		assertEquals(0xD8, response.body()[1] & 0xFF);
		return ImageIO.read(new ByteArrayInputStream(response.body()));
	}
	
	private static void assertSize(BufferedImage img, int intWidth, int intHeight)
	{
		// Comparing one "WxH" string shows both sizes in a failure message.
		assertEquals(intWidth + "x" + intHeight, img.getWidth() + "x" + img.getHeight());
	}
	
	/***************************************************************************
	 * <p>
	 * The JavaScript page shows the first picture, and its scripts are served.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void javaScriptPage() throws Exception
	{
		HttpClient client = WebAppServer.newBrowser();
		String strPage = WebAppServer.getText(client, "/slideshow");
		// A fresh session starts at the first picture, and the comments from a.txt are written
		// into the page.
		assertTrue(strPage, strPage.contains("var strFilename = 'a.jpg';"));
		assertTrue(strPage, strPage.contains("<span id='spanComments'>Comment A</span>"));
		assertTrue(WebAppServer.getText(client, "/js/com.mellalio.jslib.Layout.js")
			.contains("com.mellalio.jslib.Layout.getInnerWindowHeight = function"));
		assertTrue(WebAppServer.getText(client, "/js/com.mellalio.jslib.Ajax.Util.js")
			.contains("com.mellalio.jslib.Ajax.Util.doSynchronousAjax = function"));
		assertEquals(200, WebAppServer.get(client, "/invisible.gif").statusCode());
		assertEquals(200, WebAppServer.get(client, "/images/background.gif").statusCode());
	}
	
	/***************************************************************************
	 * <p>
	 * The plain page goes through the whole tree and round again, refreshing
	 * but for interval=0.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void plainPageCyclesThroughTree() throws Exception
	{
		HttpClient client = WebAppServer.newBrowser();
		String strPage = WebAppServer.getText(client, "/slideshow?nojavascript");
		assertTrue(strPage, strPage.contains("Slide: a.jpg"));
		// 20 is the refresh interval when none is given, and the Next link carries it on.
		assertTrue(strPage, strPage.contains("<meta http-equiv='refresh' content='20'>"));
		assertTrue(strPage, strPage.contains("<a href='slideshow?nojavascript&interval=20'>Next</a>"));
		// The same client, so the same session, advances one picture per request.
		assertTrue(WebAppServer.getText(client, "/slideshow?nojavascript").contains("Slide: b.gif"));
		assertTrue(WebAppServer.getText(client, "/slideshow?nojavascript").contains("Slide: sub/c.jpg"));
		// After sub/c.jpg the walk wraps round to a.jpg; interval 0 leaves out the refresh tag.
		strPage = WebAppServer.getText(client, "/slideshow?nojavascript&interval=0");
		assertTrue(strPage, strPage.contains("Slide: a.jpg"));
		assertFalse(strPage, strPage.contains("http-equiv='refresh'"));
	}
	
	/***************************************************************************
	 * <p>
	 * The next picture's name, and a picture's comments, as plain text.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void nameAndComments() throws Exception
	{
		HttpClient client = WebAppServer.newBrowser();
		assertEquals("a.jpg", WebAppServer.getText(client, "/slideshow?nameonly"));
		// nameonly advances the walk just as a page does.
		assertEquals("b.gif", WebAppServer.getText(client, "/slideshow?nameonly"));
		// commentsonly reads the comments of the named file; b.gif has none and gives an empty
		// body.
		assertEquals("Comment A", WebAppServer.getText(client, "/slideshow?commentsonly&file=a.jpg"));
		assertEquals("", WebAppServer.getText(client, "/slideshow?commentsonly&file=b.gif"));
	}
	
	/***************************************************************************
	 * <p>
	 * Pictures as JPEG at a percent, at a size, fitted, and from a GIF.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void scaledImages() throws Exception
	{
		HttpClient client = WebAppServer.newBrowser();
		// 50 percent of 40x30 is 20x15; 500 percent still gives 40x30, not 200x150.
		assertSize(getImage(client, "/slideshow?imageonly&file=a.jpg&percent=50"), 20, 15);
		assertSize(getImage(client, "/slideshow?imageonly&file=a.jpg&percent=500"), 40, 30);
		// Width and height together stretch to 10x10; with fit the aspect is kept: 40x30 scaled by
		// 10/40 is 10x7.5, sent as 10x8.
		assertSize(getImage(client, "/slideshow?imageonly&file=a.jpg&width=10&height=10"), 10, 10);
		assertSize(getImage(client, "/slideshow?imageonly&file=a.jpg&width=10&height=10&fit&smooth"), 10, 8);
		// Height alone scales the width in proportion: 40 * 15 / 30 = 20.
		assertSize(getImage(client, "/slideshow?imageonly&file=a.jpg&height=15"), 20, 15);
		// A 20x20 GIF at width 10 comes back as a 10x10 JPEG.
		assertSize(getImage(client, "/slideshow?imageonly&file=b.gif&width=10"), 10, 10);
		// A picture in a subfolder, with no size asked, is sent at its own 8x8.
		assertSize(getImage(client, "/slideshow?imageonly&file=sub/c.jpg"), 8, 8);
	}
	
	/***************************************************************************
	 * <p>
	 * A file never reads outside the image root: ".." is stripped, and a link
	 * out of it sends nothing and logs "No file specified."
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void fileStaysInsideImageRoot() throws Exception
	{
		HttpClient client = WebAppServer.newBrowser();
		// The .. is dropped but the slash before it stays in the name, and ../../a.jpg still finds
		// the comments in a.txt.
		assertEquals("/a.jpg", WebAppServer.getText(client, "/slideshow?nameonly&file=../a.jpg"));
		assertEquals("Comment A",
			WebAppServer.getText(client, "/slideshow?commentsonly&file=../../a.jpg"));
		// Offset into the shared context log, so only this request's lines are checked.
		int intLogStart = WebAppServer.sbCONTEXT_LOG.length();
		HttpResponse<byte[]> response =
			WebAppServer.get(client, "/slideshow?imageonly&file=link.txt");
		// The link leads outside slides, so nothing is sent and the status is 404.
		assertEquals(404, response.statusCode());
		// The log must hold the request, then on the next line the message.
		assertTrue(WebAppServer.sbCONTEXT_LOG.substring(intLogStart)
			.contains("slideshow?imageonly&file=link.txt\nNo file specified."));
	}
	
	/***************************************************************************
	 * <p>
	 * A tree with no picture answers an error after one walk.
	 * </p>
	 ***************************************************************************
	 */
	@Test(timeout = 20000)
	public void treeWithNoPicture() throws Exception
	{
		// The timeout turns an endless walk over a tree with no picture into a failure.
		Path pathSlides = Paths.get("slides");
		// Files.move fails if slides.kept already exists, as it would after an interrupted run.
		Path pathKept = Files.move(pathSlides, Paths.get("slides.kept"));
		try
		{
			Files.createDirectories(pathSlides);
			Files.writeString(pathSlides.resolve("notes.txt"), "Not a picture");
			// A new browser, so the walk starts afresh over a tree whose only file is not a
			// picture; it must end in a 500.
			assertEquals(500, WebAppServer.get(WebAppServer.newBrowser(), "/slideshow?nameonly")
				.statusCode());
		}
		finally
		{
			// The text file goes first, since Files.delete refuses a directory that is not empty.
			Files.delete(pathSlides.resolve("notes.txt"));
			Files.delete(pathSlides);
			// Puts back the tree that the other tests use.
			Files.move(pathKept, pathSlides);
		}
	}
	
	/***************************************************************************
	 * <p>
	 * /sendimage logs BEGIN and END to the session's slide show logger.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void sendImageLogs() throws Exception
	{
		HttpClient client = WebAppServer.newBrowser();
		// The nameonly request first gives this session its slide show, whose logger /sendimage
		// writes to.
		WebAppServer.getText(client, "/slideshow?nameonly");
		int intLogStart = WebAppServer.sbCONTEXT_LOG.length();
		assertEquals(200, WebAppServer.get(client, "/sendimage?x=1").statusCode());
		String strLog = WebAppServer.sbCONTEXT_LOG.substring(intLogStart);
		assertTrue(strLog, strLog.contains(" SlideShow v1.0 anonymous@"));
		// Both lines carry the full URL of the request, port included, as built by getURL; END is
		// followed by " : " and more text.
		assertTrue(strLog, strLog.contains(" 1 BEGIN " + WebAppServer.getURL("/sendimage?x=1")));
		assertTrue(strLog, strLog.contains(" 1 END   " + WebAppServer.getURL("/sendimage?x=1") + " : "));
	}
}
