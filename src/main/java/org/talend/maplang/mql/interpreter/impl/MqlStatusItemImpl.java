/*
 * Holds one status entry reported by the MQL interpreter: a severity, a message, an optional DSL
 * exception, a source range, an element path and a forced flag, all set once by the constructor
 * and only read afterwards through the interface getters. Instances act as value objects, because
 * equality and hashing use all six fields.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.Objects;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.MqlStatusItem;

public class MqlStatusItemImpl implements MqlStatusItem {

	private SeverityLevel severityLevel;
	private String message;
	private Range range;
	private String elementPath;
	private DSLException exception;
	private boolean forced;

	/**
	 * The exception argument comes before range here, unlike the field order, so callers passing
	 * positional arguments must keep that order.
	 */
	public MqlStatusItemImpl(SeverityLevel severityLevel, String message, DSLException exception, Range range,
			String elementPath, boolean force) {
		this.severityLevel = severityLevel;
		this.message = message;
		this.exception = exception;
		this.range = range;
		this.elementPath = elementPath;
		this.forced = force;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public SeverityLevel getSeverityLevel() {
		return severityLevel;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public DSLException getException() {
		return exception;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public Range getRange() {
		return range;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public String getElementPath() {
		return elementPath;
	}

	/***
	 * {@inheritDoc}
	 */
	@Override
	public boolean isForced() {
		return forced;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the six fields that equals compares, so equal items always produce equal
		// hash codes.
		return Objects.hash(elementPath, exception, forced, message, range, severityLevel);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means an instance of a subclass is never equal to an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		MqlStatusItemImpl other = (MqlStatusItemImpl) obj;
		// Objects.equals lets any of these fields be null on both sides, while severityLevel is
		// compared by reference with ==.
		return Objects.equals(elementPath, other.elementPath) && Objects.equals(exception, other.exception)
				&& forced == other.forced && Objects.equals(message, other.message) && Objects.equals(range, other.range)
				&& severityLevel == other.severityLevel;
	}

	@Override
	public String toString() {
		return "MqlStatusItemImpl [severityLevel=" + severityLevel + ", message=" + message + ", range=" + range
				+ ", elementPath=" + elementPath + ", exception=" + exception + ", forced=" + forced + "]";
	}
}
