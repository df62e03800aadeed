/*
 * Renders a list of status items as readable text, one brace block per item inside square
 * brackets. Output can be restricted to a window given by a start offset and a maximum count.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.List;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.MqlStatusItem;

public class MqlExecutionStatusUtils {

	public static String print(List<MqlStatusItem> statusItems) {
		// Negative offset and limit select the whole list.
		return toString(statusItems, -1, -1);
	}

	public static String print(List<MqlStatusItem> statusItems, int offset, int limit) {
		return toString(statusItems, offset, limit);
	}

	private static String toString(List<MqlStatusItem> statusItems, int offset, int limit) {
		StringBuilder buf = new StringBuilder();
		buf.append("[");

		boolean first = true;

		// Window example: with five items, offset 1 and limit 2 give begin 1 and end min(2, 4) =
		// 2, so items 1 and 2 are printed; a limit of 0 puts end below begin and prints none.
		int beginIndex = offset >= 0 ? offset : 0;
		// a limit reaching past the end of the list is cut to the last item
		int endIndex = limit >= 0 ? Math.min(beginIndex + limit - 1, statusItems.size() - 1) : statusItems.size() - 1;

		// An empty list prints as "[]"; a non-empty list whose window selects nothing still gets
		// the surrounding newlines, giving "[", two newlines, then "]".
		if (!statusItems.isEmpty()) {
			buf.append( "\n");
			for (int i = beginIndex; i <= endIndex; i++) {
				MqlStatusItem item = statusItems.get(i);
				if (!first) {
					buf.append(",\n");
				}

				buf.append("  {\n");

				// Severity and message are always written; the range, element path and exception
				// lines appear only when non-null.
				buf.append("    severityLevel = ");
				buf.append(item.getSeverityLevel());
				buf.append( "\n");

				buf.append("    message = ");
				buf.append(item.getMessage());
				buf.append( "\n");

				Range range = item.getRange();
				if (range != null) {
					buf.append("    range = ");
					buf.append(toString(range));
					buf.append( "\n");
				}

				String elementPath = item.getElementPath();
				if (elementPath != null) {
					buf.append("    elementPath = ");
					buf.append(elementPath);
					buf.append( "\n");
				}

				DSLException exception = item.getException();
				if (exception != null) {
					buf.append("    exception = ");
					buf.append(exception);
					buf.append( "\n");
				}

				buf.append("  }");
				first = false;
			}
			buf.append("\n");
		}
		buf.append("]");

		return buf.toString();
	}

	/**
	 * Callers must pass a non-null range; it is written as [(line,column),(line,column)] from its
	 * begin and end locations.
	 */
	private static String toString(Range range) {
		StringBuilder buf = new StringBuilder();
		buf.append("[");
		buf.append(toString(range.getBeginLocation()));
		buf.append(",");
		buf.append(toString(range.getEndLocation()));
		buf.append("]");
		return buf.toString();
	}

	private static String toString(Location location) {
		if (location != null) {
			return "(" + location.getLine() + "," + location.getColumn() + ")";
		} else {
			// A missing location is written as "(,)" so the range text keeps its shape.
			return "(,)";
		}
	}

}
