package de.bb.monster.handy.util;

import java.util.NoSuchElementException;

/**
 * Splits a string at a set of delimiter characters, as CLDC has no StringTokenizer. Runs of
 * delimiters give no empty tokens; with returnDelims each delimiter comes back as a token of its
 * own.
 */
public final class Tokenizer
{
	private final String text;
	private final String delims;
	private final boolean returnDelims;
	private int position;

	public Tokenizer(String text)
	{
		this(text, " \t\n\r\f", false);
	}

	public Tokenizer(String text, String delims)
	{
		this(text, delims, false);
	}

	public Tokenizer(String text, String delims, boolean returnDelims)
	{
		this.text = text;
		this.delims = delims;
		this.returnDelims = returnDelims;
	}

	public boolean hasMoreTokens()
	{
		return skipDelims(position) < text.length();
	}

	public String nextToken()
	{
		position = skipDelims(position);
		if (position >= text.length())
		{
			throw new NoSuchElementException();
		}
		int start = position;
		if (isDelim(text.charAt(start)))
		{
			position++;
			return text.substring(start, position);
		}
		while (position < text.length() && !isDelim(text.charAt(position)))
		{
			position++;
		}
		return text.substring(start, position);
	}

	private int skipDelims(int from)
	{
		while (!returnDelims && from < text.length() && isDelim(text.charAt(from)))
		{
			from++;
		}
		return from;
	}

	private boolean isDelim(char c)
	{
		return delims.indexOf(c) >= 0;
	}
}
