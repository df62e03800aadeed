package org.talend.maplang.mql.interpreter.impl.json.parser;

import org.talend.maplang.mql.interpreter.impl.json.parser.JSONConstants.TokenType;

/**
 * A token of the JSON input. Positions are 1-based; the end position is the one of the last code
 * point of the token. Two links are kept: nextToken/previousToken, set by the lexer for every
 * token it hands out, and next, set by the parser for the tokens it consumes.
 */
public class Token {

	private TokenType type;

	private String image;

	private String inputSource;

	private int beginLine;

	private int beginColumn;

	private int endLine;

	private int endColumn;

	private boolean unparsed;

	/**
	 * The parser sets this on each token it consumes. It stays null on the last consumed token
	 * until another one is read.
	 */
	private Token next;

	/**
	 * The lexer sets this link and previousToken for every token it hands out, whether or not the
	 * parser consumes it.
	 */
	private Token nextToken;

	private Token previousToken;

	/**
	 * Positions stay 0 until set through the setters; the constructor sets none.
	 */
	public Token(TokenType type, String image, String inputSource) {
		this.type = type;
		this.image = image;
		this.inputSource = inputSource;
	}

	public static Token newToken(TokenType type, String image, JSONLexer tokenSource) {
		return new Token(type, image, tokenSource.getInputSource());
	}

	public TokenType getType() {
		return type;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getInputSource() {
		return inputSource;
	}

	public int getBeginLine() {
		return beginLine;
	}

	public void setBeginLine(int beginLine) {
		this.beginLine = beginLine;
	}

	public int getBeginColumn() {
		return beginColumn;
	}

	public void setBeginColumn(int beginColumn) {
		this.beginColumn = beginColumn;
	}

	public int getEndLine() {
		return endLine;
	}

	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	public int getEndColumn() {
		return endColumn;
	}

	public void setEndColumn(int endColumn) {
		this.endColumn = endColumn;
	}

	public boolean isUnparsed() {
		return unparsed;
	}

	public void setUnparsed(boolean unparsed) {
		this.unparsed = unparsed;
	}

	public Token getNext() {
		return next;
	}

	public void setNext(Token next) {
		this.next = next;
	}

	public Token getNextToken() {
		return nextToken;
	}

	public void setNextToken(Token nextToken) {
		this.nextToken = nextToken;
	}

	public Token getPreviousToken() {
		return previousToken;
	}

	public void setPreviousToken(Token previousToken) {
		this.previousToken = previousToken;
	}

	/**
	 * The text shown for this token in error messages.
	 */
	public String getNormalizedText() {
		// EOF is shown by name, whatever its image holds.
		if (type == TokenType.EOF) {
			return "EOF";
		}
		return image;
	}
}
