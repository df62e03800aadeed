package org.talend.maplang.mql.interpreter.impl.json.parser;

/**
 * A syntax error in a JSON input. The message gives the input source, line and column of the
 * offending token.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	/**
	 * @param token the unexpected token.
	 * @param expected what was expected instead, in words.
	 */
	public ParseException(Token token, String expected) {
		// The message is built from the token's text, line, column and input source, plus the
		// expected words.
		this("Encountered \"" + addEscapes(token.getNormalizedText()) + "\" at line " + token.getBeginLine()
				+ ", column " + token.getBeginColumn() + " of " + token.getInputSource() + ". Was expecting "
				+ expected + ".");
	}

	/**
	 * Escapes the characters that cannot be shown as they are in a message: backslash escapes for
	 * \b \t \n \f \r \" \' \\, and \\uXXXX for any other character outside 0x20-0x7e.
	 */
	public static String addEscapes(String str) {
		StringBuilder retval = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '\b':
				retval.append("\\b");
				break;
			case '\t':
				retval.append("\\t");
				break;
			case '\n':
				retval.append("\\n");
				break;
			case '\f':
				retval.append("\\f");
				break;
			case '\r':
				retval.append("\\r");
				break;
			case '\"':
				retval.append("\\\"");
				break;
			case '\'':
				retval.append("\\\'");
				break;
			case '\\':
				retval.append("\\\\");
				break;
			default:
				if (ch < 0x20 || ch > 0x7e) {
					// Padding then keeping the last 4 digits always yields 4 lowercase hex digits,
					// since a char is at most 0xFFFF. For example, 0x7 gives "00007", then "0007".
					String s = "0000" + Integer.toString(ch, 16);
					retval.append("\\u").append(s.substring(s.length() - 4));
				} else {
					retval.append(ch);
				}
			}
		}
		return retval.toString();
	}
}
