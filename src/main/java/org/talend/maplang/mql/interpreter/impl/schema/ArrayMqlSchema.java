/*
 * Models an array schema that can also stand for a map, in which case the items are key/value
 * entry records. The mapEntries flag and the item schema are tied by a rule: when the flag is set,
 * the item schema must pass MqlSchemaUtils.isMapEntry, and both setters enforce it. In map mode,
 * getValueSchema and print reach inside the entry record; otherwise they behave as a plain array.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ArrayMqlSchema extends AbstractMqlSchema {

	/**
	 * When true, the array is treated and printed as a MAP whose items are entry records.
	 */
	private boolean mapEntries;

	private MqlSchema itemSchema;

	public ArrayMqlSchema() {
		super(SchemaType.ARRAY);
	}

	public ArrayMqlSchema(String name) {
		super(SchemaType.ARRAY);
		setName(name);
	}

	public ArrayMqlSchema setItemSchema(MqlSchema itemSchema) {
		this.itemSchema = itemSchema;

		// The check runs only when map mode is already on, so an item can be set first and
		// validated later by setMapEntries.
		if (mapEntries) {
			if(!MqlSchemaUtils.isMapEntry(itemSchema)) {
				throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMapEntry", itemSchema));
			}
		}

		return this;
	}

	public boolean hasItemSchema() {
		return itemSchema != null;
	}

	@Override
	public MqlSchema getItemSchema() {
		return this.itemSchema;
	}

	public boolean isMapEntries() {
		return mapEntries;
	}

	public void setMapEntries(boolean mapEntries) {
		this.mapEntries = mapEntries;

		if (mapEntries && itemSchema != null) {
			if(!MqlSchemaUtils.isMapEntry(itemSchema)) {
				throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMapEntry", itemSchema));
			}
		}
	}

	/**
	 * Switches to map mode and builds the entry record from the value schema. This works only
	 * while no item schema exists yet; otherwise it throws.
	 */
	public void setMapEntryValueSchema(MqlSchema valueSchema) {
		this.mapEntries = true;
		if (itemSchema == null) {
			// Unknown schema yet
			itemSchema = MqlSchemaUtils.buildMapEntrySchema(valueSchema);
		} else {
			throw new MqlSchemaException(Messages.getMessage("ArrayMqlSchema.mapConversionError"));
		}
	}

	@Override
	public MqlSchema getValueSchema() {
		// Outside map mode the base method throws, because a plain array has no value schema.
		if (mapEntries) {
			return MqlSchemaUtils.getValueSchema(this.itemSchema);
		} else {
			return super.getValueSchema();
		}
	}

	@Override
	public MqlSchema copy() {
		ArrayMqlSchema copy = new ArrayMqlSchema();
		copy.setSchema(getInternalSchema());
		// The item schema is set before the map flag so that setItemSchema runs without the map
		// entry check and setMapEntries then validates the copied item. An unset item schema stays
		// unset in the copy.
		copy.setItemSchema(this.itemSchema == null ? null : this.itemSchema.copy());
		copy.setMapEntries(this.mapEntries);
		copyIdAndName(copy);
		return copy;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((itemSchema == null) ? 0 : itemSchema.hashCode());
		// Uses the distinct constants 1231 and 1237 for true and false, which are the same values
		// Boolean.hashCode uses.
		result = prime * result + (mapEntries ? 1231 : 1237);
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
		ArrayMqlSchema other = (ArrayMqlSchema) obj;
		if (itemSchema == null) {
			if (other.itemSchema != null)
				return false;
		} else if (!itemSchema.equals(other.itemSchema))
			return false;
		if (mapEntries != other.mapEntries)
			return false;
		return true;
	}

	@Override
	protected void print(PrintBuffer buf, int depth) {
		buf.indent(depth);
		if (mapEntries) {
			buf.append("MAP");
			printIdAndName(buf);
			printFullPath(buf);
			buf.newLine();
			// This cast depends on the map-mode rule that the item schema has passed the map-entry
			// check.
			RecordMqlSchema mapEntrySchema = (RecordMqlSchema) itemSchema;
			printMapEntry(mapEntrySchema, "key", buf, depth + 1);
			printMapEntry(mapEntrySchema, "value", buf, depth + 1);
		} else {
			buf.append("ARRAY");
			printIdAndName(buf);
			printFullPath(buf);
			buf.newLine();
			((AbstractMqlSchema)itemSchema).print(buf, depth + 1);
		}
	}

	protected void printMapEntry(RecordMqlSchema mapEntrySchema, String entry, PrintBuffer buf, int depth) {
		MqlSchema schema = mapEntrySchema.getField(entry).getSchema();
		buf.indent(depth);
		buf.append("ENTRY");
		buf.space();
		buf.append(entry);
		printFullPath(buf, schema);
		buf.newLine();
		((AbstractMqlSchema)schema).print(buf, depth + 1);
	}

}
