package org.talend.maplang.mql.interpreter.impl.json.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * The whole input of the lexer, held as code points, with the current read position, the start of
 * the current token and the line/column of every position. Lines end with "\n", "\r\n" or "\r".
 */
public class FileLineMap {

	private String inputSource;

	private final int[] content;

	/** Index of the first code point of every line; lineStarts[0] is 0. */
	private final int[] lineStarts;

	private final int startLine;

	private final int startColumn;

	/** Index of the next code point to read. */
	private int position;

	/** Index of the first code point of the current token. */
	private int tokenBegin;

	public FileLineMap(String inputSource, CharSequence content, int line, int column) {
		this.inputSource = inputSource;
		// Content is held as code points, so positions, columns and backup or forward amounts
		// count code points, not chars. A supplementary character counts once.
		this.content = content.codePoints().toArray();
		this.lineStarts = computeLineStarts(this.content);
		this.startLine = line;
		this.startColumn = column;
	}

	public FileLineMap(String inputSource, Reader reader, int line, int column) {
		this(inputSource, readAll(reader), line, column);
	}

	private static CharSequence readAll(Reader reader) {
		StringBuilder buf = new StringBuilder();
		char[] chars = new char[8192];
		try {
			int count;
			while ((count = reader.read(chars)) != -1) {
				buf.append(chars, 0, count);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return buf;
	}

	private static int[] computeLineStarts(int[] content) {
		int[] starts = new int[16];
		int count = 1;
		for (int i = 0; i < content.length; i++) {
			int c = content[i];
			// In "\r\n" the line ends at the '\n' only, while a lone '\r' ends its own line. For
			// example, "a\r\nb" gives line starts {0, 3}.
			if (c == '\n' || (c == '\r' && (i + 1 == content.length || content[i + 1] != '\n'))) {
				if (count == starts.length) {
					// The array doubles when full and is trimmed to the line count on return.
					starts = Arrays.copyOf(starts, count * 2);
				}
				starts[count++] = i + 1;
			}
		}
		return Arrays.copyOf(starts, count);
	}

	public String getInputSource() {
		return inputSource;
	}

	public void setInputSource(String inputSource) {
		this.inputSource = inputSource;
	}

	/**
	 * Starts a token at the current position and reads its first code point.
	 *
	 * @return the first code point of the token, or -1 at the end of the input.
	 */
	public int beginToken() {
		tokenBegin = position;
		return readChar();
	}

	/**
	 * @return the next code point, or -1 at the end of the input (the position does not move then).
	 */
	public int readChar() {
		if (position >= content.length) {
			return -1;
		}
		return content[position++];
	}

	/**
	 * Un-reads the given number of code points.
	 */
	public void backup(int amount) {
		// Nothing bounds-checks the move, so callers must keep the position within 0 to
		// content.length.
		position -= amount;
	}

	/**
	 * Moves the read position forward by the given number of code points.
	 */
	public void forward(int amount) {
		// Nothing bounds-checks the move, so callers must keep the position within 0 to
		// content.length.
		position += amount;
	}

	/**
	 * Moves the read position to the code point at the given line and column, so that the next
	 * read returns it.
	 */
	public void goTo(int line, int column) {
		int lineIndex = line - startLine;
		// Only the first line starts at startColumn; later lines start at column 1. With startLine
		// 3 and startColumn 5, goTo(3, 7) gives position 2.
		position = lineStarts[lineIndex] + column - firstColumn(lineIndex);
	}

	/**
	 * @return the text from the start of the current token to the current position.
	 */
	public String getImage() {
		return new String(content, tokenBegin, position - tokenBegin);
	}

	public int getBeginLine() {
		return lineOf(tokenBegin);
	}

	public int getBeginColumn() {
		return columnOf(tokenBegin);
	}

	public int getEndLine() {
		return lineOf(lastRead());
	}

	public int getEndColumn() {
		return columnOf(lastRead());
	}

	/**
	 * Index of the last code point read; the token start when nothing was read (end of input).
	 */
	private int lastRead() {
		// At the end of input readChar does not advance, so the position equals the token start
		// and the end falls back to that start.
		return (position > tokenBegin) ? position - 1 : tokenBegin;
	}

	private int lineIndexOf(int index) {
		// With lineStarts {0, 4}, index 6 misses with -3, giving line index 1.
		int found = Arrays.binarySearch(lineStarts, index);
		// A miss gives -(insertion point) - 1: the line is the one before the insertion point.
		return (found >= 0) ? found : -found - 2;
	}

	private int firstColumn(int lineIndex) {
		return (lineIndex == 0) ? startColumn : 1;
	}

	private int lineOf(int index) {
		return startLine + lineIndexOf(index);
	}

	private int columnOf(int index) {
		int lineIndex = lineIndexOf(index);
		// With lineStarts {0, 4} and startColumn 5, index 2 is column 7 and index 6 is column 3.
		return firstColumn(lineIndex) + index - lineStarts[lineIndex];
	}
}
