/*
 * Describes how far an expression is aggregated (none, partially or fully) and whether a default
 * result is wanted, with shared constants for the five usual combinations. The merge method
 * combines two contexts: NONE with NONE stays NONE, FULL with FULL stays FULL, and any other mix
 * gives PARTIAL.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

public class AggregationContext {

	public static final String AGG_FUNC_COUNTER = "org.talend.maplang.mql.interpreter.impl.mqlfunction.AggregationContext.AggregationCallCounter";

	public enum Type { NONE, PARTIAL, FULL }

	public static final AggregationContext FULL_STANDARD = new AggregationContext(Type.FULL, false);

	public static final AggregationContext FULL_DEFAULT = new AggregationContext(Type.FULL, true);

	public static final AggregationContext PARTIAL_STANDARD = new AggregationContext(Type.PARTIAL, false);

	public static final AggregationContext PARTIAL_DEFAULT = new AggregationContext(Type.PARTIAL, true);

	public static final AggregationContext NONE = new AggregationContext(Type.NONE, false);

	private Type type;

	private boolean withDefaultResult;

	public AggregationContext(Type type, boolean withDefaultResult) {
		this.type = type;
		this.withDefaultResult = withDefaultResult;
	}

	public boolean isFull() {
		return type == Type.FULL;
	}

	public boolean isPartial() {
		return type == Type.PARTIAL;
	}

	public boolean isFullOrPartial() {
		return isFull() || isPartial();
	}

	public boolean isNone() {
		return type == Type.NONE;
	}

	public Type getType() {
		return type;
	}

	public boolean isWithDefaultResult() {
		return withDefaultResult;
	}

	/**
	 * Except when this is NONE, the default-result flags are ORed; a NONE receiver takes only the
	 * argument's flag. For example, FULL_DEFAULT.merge(NONE) gives PARTIAL with default true.
	 * Every case but NONE with NONE returns a new instance rather than a shared constant.
	 */
	public AggregationContext merge(AggregationContext aggCtx) {
		switch (type) {
			case NONE:
				switch (aggCtx.getType()) {
					// Returns the shared NONE constant, whose default flag is false.
					case NONE: return NONE;
					case FULL:
					case PARTIAL:
					default: return new AggregationContext(Type.PARTIAL, aggCtx.isWithDefaultResult());
				}
			case PARTIAL: return new AggregationContext(Type.PARTIAL, this.withDefaultResult || aggCtx.isWithDefaultResult());
			case FULL:
				switch (aggCtx.getType()) {
					case NONE:
					case PARTIAL: return new AggregationContext(Type.PARTIAL, this.withDefaultResult || aggCtx.isWithDefaultResult());
					case FULL:
					default: return new AggregationContext(Type.FULL, this.withDefaultResult || aggCtx.isWithDefaultResult());
				}
			default: return null;
		}
	}
}
