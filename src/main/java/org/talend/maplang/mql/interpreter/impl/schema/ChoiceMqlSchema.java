/*
 * Represents a choice (union) schema as an ordered list of alternatives, each pairing a position
 * index with a schema. Lookups search this list by type, by schema equivalence or by index, and
 * hasType also follows reference alternatives to the type they point to. copy rebuilds the list
 * from copied alternatives, and print writes either a compact one-line list when every alternative
 * is primitive or a nested block per alternative.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ChoiceMqlSchema extends AbstractMqlSchema {

	/**
	 * List order is significant: it defines the alternative indexes and the order used in printing
	 * and equality.
	 */
	private List<MqlSchemaAlternative> alternatives;

	public ChoiceMqlSchema() {
		super(SchemaType.CHOICE);
		this.alternatives = new ArrayList<>();
	}

	public ChoiceMqlSchema(String name) {
		super(SchemaType.CHOICE);
		this.alternatives = new ArrayList<>();
		setName(name);
	}

	public ChoiceMqlSchema(MqlSchema... types) {
		super(SchemaType.CHOICE);
		this.alternatives = new ArrayList<>();
		initAlternatives(types);
	}

	public ChoiceMqlSchema(String name, MqlSchema... types) {
		super(SchemaType.CHOICE);
		setName(name);
		this.alternatives = new ArrayList<>();
		initAlternatives(types);
	}

	/**
	 * Each alternative's index equals its position, so the third type passed in gets index 2.
	 */
	private void initAlternatives(MqlSchema... types) {
		for (int i = 0; i < types.length; i++) {
			this.alternatives.add(new MqlSchemaAlternative(i, types[i]));
		}
	}

	public void addSchema(MqlSchema schema) {
		int index = this.alternatives.size();
		this.alternatives.add(new MqlSchemaAlternative(index, schema));
	}

	/**
	 * Appends the alternative with whatever index it already carries, which lets copy keep the
	 * original indexes.
	 */
	protected void addAlternative(MqlSchemaAlternative alternative) {
		this.alternatives.add(alternative);
	}

	public boolean hasType(SchemaType type) {
		// A reference alternative matches when the type it refers to equals the requested type, so
		// a choice holding a reference to a RECORD reports hasType(RECORD) as true.
		return this.alternatives.stream().anyMatch(a -> a.getSchema().getSchemaType() == type
				|| (a.getSchema().getSchemaType().isRef() && ((RefMqlSchema) a.getSchema()).getRefSchemaType() == type));
	}

	public boolean hasSchema(MqlSchema altSchema) {
		return this.alternatives.stream().anyMatch(a -> MqlSchemaUtils.areSchemaEquivalent(a.getSchema(), altSchema));
	}

	@Override
	public List<MqlSchema> getChoiceTypes() {
		return this.alternatives.stream().map(a -> a.getSchema()).collect(Collectors.toList());
	}

	public List<MqlSchemaAlternative> getAlternatives() {
		return Collections.unmodifiableList(this.alternatives);
	}

	/**
	 * Builds a new list that skips alternatives with no schema and those of type NULL, keeping
	 * their original indexes.
	 */
	public List<MqlSchemaAlternative> getNotNullAlternatives() {
		List<MqlSchemaAlternative> alts = new ArrayList<>();
		for (MqlSchemaAlternative alt : this.alternatives) {
			if (alt.getSchema() != null && alt.getSchema().getSchemaType() != SchemaType.NULL) {
				alts.add(alt);
			}
		}
		return alts;
	}

	public MqlSchemaAlternative getAlternativeWithType(SchemaType type) {
		// Returns the first match in list order and compares only the alternative's own type;
		// unlike hasType, it does not follow references.
		return this.alternatives.stream().filter(a -> a.getSchema().getSchemaType() == type).findFirst().orElse(null);
	}

	public MqlSchema getAlternativeSchemaWithType(SchemaType type) {
		MqlSchemaAlternative mqlSchemaAlternative = getAlternativeWithType(type);
		return mqlSchemaAlternative != null ? mqlSchemaAlternative.getSchema() : null;
	}

	public int getNbrOfAlternatives() {
		return alternatives.size();
	}

	public boolean isValidAlternativeIndex(int index) {
		return index >= 0 && index < alternatives.size();
	}

	public MqlSchemaAlternative getAlternative(int index) {
		// An out-of-range index, including a negative one, returns null instead of throwing.
		return index >= 0 && index < alternatives.size() ? alternatives.get(index) : null;
	}

	@Override
	public MqlSchema copy() {
		// The stored schema object is shared with the copy, not duplicated, while each alternative
		// is copied.
		ChoiceMqlSchema copy = new ChoiceMqlSchema();
		copy.setSchema(getInternalSchema());
		for (MqlSchemaAlternative alt : this.alternatives) {
			copy.addAlternative(alt.copy());
		}
		copyIdAndName(copy);
		return copy;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((alternatives == null) ? 0 : alternatives.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChoiceMqlSchema other = (ChoiceMqlSchema) obj;
		if (alternatives == null) {
			if (other.alternatives != null)
				return false;
		} else if (!alternatives.equals(other.alternatives))
			return false;
		return true;
	}


	@Override
	protected void print(PrintBuffer buf, int depth) {
		buf.indent(depth);
		buf.append("CHOICE");
		printIdAndName(buf);
		buf.space();

		// For example, a choice of two primitive types prints on one line as "CHOICE PRIMITIVES
		// [X, Y]" with each type name. An empty choice also takes this branch and prints "[]".
		if (onlyPrimitives()) {
			buf.append("PRIMITIVES");
			buf.space();
			buf.append("[");
			boolean first = true;
			for (MqlSchema choiceType : getChoiceTypes()) {
				if (!first) {
					buf.append(", ");
				}
				buf.append(choiceType.getSchemaType());
				first = false;
			}
			buf.append("]");
		} else {

			buf.append("[");
			buf.newLine();
			boolean first = true;
			// Each alternative after the first is preceded by a comma line at the parent's indent,
			// and each alternative prints its own block one level deeper.
			for (MqlSchema choiceType : getChoiceTypes()) {
				if (!first) {
					buf.indent(depth);
					buf.append(",");
					buf.newLine();
				}
				((AbstractMqlSchema)choiceType).print(buf, depth + 1);
				first = false;
			}
			buf.indent(depth);
			buf.append("]");
		}
		printFullPath(buf);
		buf.newLine();
	}

	/**
	 * Returns true when the list is empty, because no alternative fails the check.
	 */
	private boolean onlyPrimitives() {
		for (MqlSchema choiceType : getChoiceTypes()) {
			if (!choiceType.getSchemaType().isPrimitive()) {
				return false;
			}
		}
		return true;
	}

}
