/*
 * Collects status items, each with a severity, message, source range, element path and exception,
 * reported while MQL runs. It caps how many unforced items are kept and answers summary questions
 * such as the highest severity or whether everything is OK.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.mql.interpreter.MqlExecutionStatus;
import org.talend.maplang.mql.interpreter.MqlStatusItem;

public class MqlExecutionStatusImpl implements MqlExecutionStatus {

	private final List<MqlStatusItem> statusItems = new ArrayList<>();

	/**
	 * Starts at the interface's DEFAULT_LIMIT_SIZE; clear empties the items but keeps this limit.
	 */
	private int limitSize = DEFAULT_LIMIT_SIZE;

	@Override
	public void clear() {
		statusItems.clear();
	}

	@Override
	public int getSize() {
		return statusItems.size();
	}

	@Override
	public SeverityLevel getHighestSeverityLevel() {
		// Starts from OK and only rises, so an empty status reports OK as its highest level.
		SeverityLevel level = SeverityLevel.OK;
		for (MqlStatusItem item : statusItems) {

			if (level.isLessThan(item.getSeverityLevel())) {
				level = item.getSeverityLevel();
			}
		}
		return level;
	}

	@Override
	public MqlStatusItem addItem(SeverityLevel severityLevel, String message, Range range, String elementPath,
			DSLException exception, boolean forced) {
		// Past the size limit an item is dropped (null is returned) unless it is forced.
		if (!forced && isLimitSizeReached()) {
			return null;
		}
		// Forced items are added even past the limit, so the list can grow larger than limitSize.
		MqlStatusItemImpl item = new MqlStatusItemImpl(severityLevel, message, exception, range, elementPath, forced);
		statusItems.add(item);
		return item;
	}

	@Override
	public void setLimitSize(int limitSize) {
		this.limitSize = limitSize;
	}

	@Override
	public int getLimitSize() {
		return limitSize;
	}

	/**
	 * A negative limit means no limit.
	 */
	@Override
	public boolean isLimitSizeReached() {
		// Example: with a limit of 3, the check holds once three items are stored; a limit of 0
		// blocks every unforced item.
		return limitSize >= 0 && statusItems.size() >= limitSize;
	}

	@Override
	public List<MqlStatusItem> getStatusItems() {
		// Returns the backing list itself, so changes made through it alter this status; the
		// severity-filtered variant builds a new list instead.
		return statusItems;
	}

	@Override
	public List<MqlStatusItem> getStatusItems(SeverityLevel minLevel) {
		return statusItems.stream().filter(i -> i.getSeverityLevel().isGreaterOrEqualsTo(minLevel))
				.collect(Collectors.toList());

	}

	@Override
	public boolean isOK() {
		return getHighestSeverityLevel().isOK();
	}

	@Override
	public String toString() {
		return "MqlExecutionStatusImpl [statusItems=" + statusItems + "]";
	}

}
