package org.talend.maplang.mql.interpreter.impl.json.parser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.json.parser.JSONConstants.TokenType;

/**
 * Reads one JSON value into a tree: an object gives a {@link JsonRecord} (fields in document order,
 * the last of duplicate keys wins), an array a {@link JsonArray}, a string a String, true/false a
 * Boolean, null a Java null, a number with a fraction or an exponent a BigDecimal, and an integer an
 * Integer when it fits, else a BigInteger (a Long when it fits in a long, if DSL-compatible integers
 * are off). Comments and blanks between tokens are skipped by the lexer.
 */
public class JSONParser {

	private static final String VALUE = "a value (object, array, string, number, true, false or null)";

	private static final String KEY = "a string (object key)";

	private final JSONLexer lexer;

	/** The last token consumed. */
	private Token current;

	/**
	 * This is off by default, so integers outside the int range but inside the long range come
	 * back as Long.
	 */
	private boolean compatibleDslIntegers = false;

	public JSONParser(CharSequence json) {
		this.lexer = new JSONLexer(json);
	}

	public JSONParser(Reader reader) {
		this.lexer = new JSONLexer(reader);
	}

	public JSONParser(InputStream in, String encoding) throws UnsupportedEncodingException {
		this(new InputStreamReader(in, encoding));
	}

	/**
	 * @param compatibleDslIntegers true to read integers as Integer, or BigInteger when they do not
	 *        fit in an int (no Long), as the expression language expects.
	 */
	public void setCompatibleDslIntegers(boolean compatibleDslIntegers) {
		this.compatibleDslIntegers = compatibleDslIntegers;
	}

	/**
	 * Parses the whole input, which must hold exactly one JSON value.
	 *
	 * @return the value read.
	 * @throws ParseException on a syntax error, with its position in the message.
	 */
	public Object parse() throws ParseException {
		// After the one value only EOF may follow, so trailing content, even a second value, is an
		// error.
		Object value = parseValue(nextToken());
		Token t = nextToken();
		if (t.getType() != TokenType.EOF) {
			throw new ParseException(t, "the end of the input");
		}
		return value;
	}

	private Token nextToken() {
		Token t = lexer.getNextToken();
		// The first token has no predecessor. After it, the next links chain the consumed tokens
		// in order.
		if (current != null) {
			current.setNext(t);
		}
		current = t;
		return t;
	}

	private Object parseValue(Token t) throws ParseException {
		switch (t.getType()) {
		case LBRACE:
			return parseObject();
		case LBRACKET:
			return parseArray();
		// Only double-quoted strings are JSON values here. Single-quoted strings, identifiers and
		// operators the lexer knows fall to the default branch and raise an error.
		case DQ_STRING:
			return unescape(t);
		// The empty string has its own kind, so there is nothing to unescape.
		case EMPTY_DQ_STRING:
			return "";
		case INTEGER:
			return toInteger(t.getImage());
		case DECIMAL:
			return toDecimal(t.getImage());
		case TRUE:
			return Boolean.TRUE;
		case FALSE:
			return Boolean.FALSE;
		case NULL:
			return null;
		default:
			throw new ParseException(t, VALUE);
		}
	}

	/**
	 * Reads the members of an object, after its "{".
	 */
	private JsonRecord parseObject() throws ParseException {
		JsonRecord record = new JsonRecord();
		Token t = nextToken();
		// Only a "}" right after the "{" makes an empty object. After a comma a key is required,
		// so a trailing comma fails with KEY expected.
		if (t.getType() == TokenType.RBRACE) {
			return record;
		}
		while (true) {
			String key;
			if (t.getType() == TokenType.DQ_STRING) {
				key = unescape(t);
			} else if (t.getType() == TokenType.EMPTY_DQ_STRING) {
				key = "";
			} else {
				throw new ParseException(t, KEY);
			}
			t = nextToken();
			if (t.getType() != TokenType.COLON) {
				throw new ParseException(t, "\":\"");
			}
			// Per the class rule, a repeated key replaces the earlier value, so the last duplicate
			// wins.
			record.put(key, parseValue(nextToken()));
			t = nextToken();
			if (t.getType() == TokenType.RBRACE) {
				return record;
			}
			if (t.getType() != TokenType.COMMA) {
				throw new ParseException(t, "\",\" or \"}\"");
			}
			t = nextToken();
		}
	}

	/**
	 * Reads the items of an array, after its "[".
	 */
	private JsonArray parseArray() throws ParseException {
		JsonArray array = new JsonArray();
		Token t = nextToken();
		if (t.getType() == TokenType.RBRACKET) {
			return array;
		}
		while (true) {
			array.add(parseValue(t));
			t = nextToken();
			if (t.getType() == TokenType.RBRACKET) {
				return array;
			}
			if (t.getType() != TokenType.COMMA) {
				throw new ParseException(t, "\",\" or \"]\"");
			}
			t = nextToken();
		}
	}

	private Object toInteger(String image) {
		BigInteger value = new BigInteger(image);
		// A bit length under 32 means the value fits in an int. 2147483647 and -2147483648 give
		// Integer, while 2147483648 (bit length 32) gives Long or BigInteger.
		if (value.bitLength() < 32) {
			return value.intValue();
		}
		if (!compatibleDslIntegers && value.bitLength() < 64) {
			return value.longValue();
		}
		return value;
	}

	/**
	 * An exponent can give a negative scale (1.5e2 is 15 with scale -1); such a number is given
	 * scale 0 (150), as a decimal schema cannot have a negative scale.
	 */
	private BigDecimal toDecimal(String image) {
		BigDecimal value = new BigDecimal(image);
		if (value.scale() < 0) {
			value = value.setScale(0);
		}
		return value;
	}

	/**
	 * Removes the quotes of a string token and decodes its escapes.
	 */
	private String unescape(Token t) throws ParseException {
		String image = t.getImage();
		int end = image.length() - 1;
		// The decoded text is never longer than the image without its quotes, so end is enough
		// capacity.
		StringBuilder buf = new StringBuilder(end);
		for (int i = 1; i < end; i++) {
			char c = image.charAt(i);
			if (c != '\\') {
				buf.append(c);
				continue;
			}
			// Advancing i here makes the loop's own increment step past the escaped character.
			c = image.charAt(++i);
			switch (c) {
			case 'b':
				buf.append('\b');
				break;
			case 'f':
				buf.append('\f');
				break;
			case 'n':
				buf.append('\n');
				break;
			case 'r':
				buf.append('\r');
				break;
			case 't':
				buf.append('\t');
				break;
			case 'u':
				buf.append(unicodeEscape(t, i));
				// Together with the loop increment, this moves i past the 4 hex digits.
				i += 4;
				break;
			default:
				// '"', '/' and '\\' stand for themselves.
				buf.append(c);
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Decodes the 4 hexadecimal digits that follow the 'u' at index u of the token image.
	 */
	private char unicodeEscape(Token t, int u) throws ParseException {
		String image = t.getImage();
		// The closing quote is at the last index, so 4 digits need u + 4 < last index.
		if (u + 4 < image.length() - 1) {
			int value = 0;
			for (int i = u + 1; i <= u + 4; i++) {
				char c = image.charAt(i);
				// Character.digit also accepts non-ASCII digits, so the check keeps only ASCII
				// 0-9, a-f and A-F.
				int digit = (c < 128) ? Character.digit(c, 16) : -1;
				if (digit < 0) {
					value = -1;
					break;
				}
				value = value * 16 + digit;
			}
			if (value >= 0) {
				return (char) value;
			}
		}
		// A string never spans lines, so the column of the backslash is counted from the token start.
		int column = t.getBeginColumn() + image.codePointCount(0, u - 1);
		throw new ParseException("Invalid \\u escape at line " + t.getBeginLine() + ", column " + column + " of "
				+ t.getInputSource() + ": 4 hexadecimal digits are expected after \\u.");
	}
}
