package com.mellalio.javalib.io;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/*******************************************************************************
 * <p>
 * An iterator over the files under a folder, depth first, each folder in name
 * order.
 * </p>
 ******************************************************************************
 */
public class FileTreeIterator implements Iterator<File>
{
	/**
	 * This holds files and folders still to visit, with the next one on top. A folder is replaced
	 * by its children only when it reaches the top.
	 */
	private final Deque<File> m_stackPending = new ArrayDeque<File>();
	
	/***************************************************************************
	 * <p>
	 * Create an iterator over the files under the folder strRoot.
	 * </p>
	 ***************************************************************************
	 */
	public FileTreeIterator(String strRoot)
	{
		// The root itself is never returned. A missing root or a root that isn't a folder gives an
		// empty iterator.
		pushChildren(new File(strRoot));
	}
	
	/***************************************************************************
	 * <p>
	 * Return true if another file follows.
	 * </p>
	 ***************************************************************************
	 */
	public boolean hasNext()
	{
		// Folders are expanded until a file is on top. Folders themselves are never returned, and
		// empty folders vanish.
		while (!m_stackPending.isEmpty() && m_stackPending.peek().isDirectory())
		{
			// A folder's contents come before its later siblings, which gives depth-first order.
			pushChildren(m_stackPending.pop());
		}
		return !m_stackPending.isEmpty();
	}
	
	/***************************************************************************
	 * <p>
	 * Return the next file.
	 * </p>
	 ***************************************************************************
	 */
	public File next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException();
		}
		return m_stackPending.pop();
	}
	
	private void pushChildren(File fileFolder)
	{
		File[] arrFiles = fileFolder.listFiles();
		// listFiles returns null for a non-folder or an I/O error. Such a folder is skipped with
		// no error.
		if (arrFiles == null)
		{
			return;
		}
		// File.compareTo orders by path. Whether case counts depends on the file system.
		Arrays.sort(arrFiles);
		// Pushed in reverse so the first name by sort order is popped first.
		for (int intIndex = arrFiles.length - 1; intIndex >= 0; intIndex--)
		{
			m_stackPending.push(arrFiles[intIndex]);
		}
	}
}
