/*
 * Wraps lexically unmatched input as a token of type INVALID, keeping its image and source.
 */
package org.talend.maplang.mql.interpreter.impl.json.parser;

public class InvalidToken extends Token {

	public InvalidToken(String image, String inputSource) {
		super(JSONConstants.TokenType.INVALID, image, inputSource);
	}

	@Override
	public String getNormalizedText() {
		// The normalized text is a fixed label followed by the raw image.
		return "Lexically Invalid Input:" + this.getImage();
	}
}
