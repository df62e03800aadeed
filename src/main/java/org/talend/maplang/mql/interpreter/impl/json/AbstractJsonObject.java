package org.talend.maplang.mql.interpreter.impl.json;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractJsonObject {

	protected static final String SPACE = " ";

	/**
	 * Indentation unit per depth level is three spaces, not a tab character.
	 */
	protected static final String TAB = "   ";

	protected static final String OPENING_CURLY_BRACKET = "{";

	protected static final String CLOSING_CURLY_BRACKET = "}";

	protected static final String OPENING_SQUARE_BRACKET = "[";

	protected static final String CLOSING_SQUARE_BRACKET = "]";

	protected static final String ASSIGN = ":";

	protected static final String COMMA = ",";

	protected static final String QUOTE = "\"";

	/** Optional MQL schema. */
	private MqlSchema mqlSchema;

	/**
	 * Set the MQL schema in which the content of this JSON object is compatible with.
	 * 
	 * @param mqlSchema the MQL schema to set in this JSON object.
	 */
	public void setMqlSchema(MqlSchema mqlSchema) {
		// May be null; hasMqlSchema then reports false and callers must treat the content as
		// schemaless.
		this.mqlSchema = mqlSchema;
	}

	/**
	 * Return <code>true</code> if this JSON object has a MQL schema assigned to, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> or <code>false</code>.
	 */
	public boolean hasMqlSchema() {
		return mqlSchema != null;
	}

	/**
	 * Return the MQL schema associated to this JSON object.
	 * 
	 * @return the MQL schema or null if none.
	 */
	public MqlSchema getMqlSchema() {
		return mqlSchema;
	}

	/**
	 * Return the size of this JSON value.
	 * 
	 * @return the size of this JSON value.
	 */
	public abstract int size();

	@Override
	public String toString() {
		// Renders the object through the depth-aware printer starting at depth 0, so nested
		// records indent relative to this one.
		StringBuilder buf = new StringBuilder();
		print(buf);
		return buf.toString();
	}

	/**
	 * Internal printer method with no depth.
	 * 
	 * @param buf the buffer to append to.
	 */
	protected void print(StringBuilder buf) {
		print(buf, 0);
	}

	/**
	 * Internal printer method.
	 * 
	 * @param buf the buffer to append to.
	 * @param depth the JSON object depth.
	 */
	protected abstract void print(StringBuilder buf, int depth);

	/**
	 * Conveniency method to print a JSON string (escaped in double quotes).
	 * 
	 * @param buf the buffer to append to.
	 * @param value the value to append (as a string).
	 */
	protected void printString(StringBuilder buf, String value) {
		JsonValueUtil.appendString(buf, value);
	}

	/**
	 * Conveniency method to print a JSON value.
	 * 
	 * @param buf the buffer to append to.
	 * @param value the value to append.
	 * @param depth the JSON value depth (to manage indentation).
	 */
	protected void printValue(StringBuilder buf, Object value, int depth) {
		// TODO: pretty print with indent
		JsonValueUtil.printValue(buf, value);
	}

	/**
	 * Set the indent of the current line at the specified depth level.
	 * 
	 * @param buf the buffer to append to.
	 * @param depth the depth level to set the left indentation to.
	 */
	protected void indent(StringBuilder buf, int depth) {
		// Depth 0 appends nothing; depth 2 appends six spaces.
		for (int i = 0; i < depth; i++) {
			buf.append(TAB);
		}
	}

	/**
	 * Print a comma symbol.
	 * 
	 * @param buf the buffer to append to.
	 */
	protected void comma(StringBuilder buf) {
		buf.append(COMMA);
	}

	/**
	 * Print a space character.
	 * 
	 * @param buf the buffer to append to.
	 */
	protected void space(StringBuilder buf) {
		buf.append(SPACE);
	}

	/**
	 * Print a field assign symbol.
	 * 
	 * @param buf the buffer to append to.
	 */
	protected void assign(StringBuilder buf) {
		buf.append(ASSIGN);
	}

	/**
	 * Print a line feed character.
	 * 
	 * @param buf the buffer to append to.
	 */
	protected void newLine(StringBuilder buf) {
		// Always a bare line feed, independent of the platform line separator.
		buf.append("\n");
	}
}
