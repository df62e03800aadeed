/*
 * Defines the shared base for MQL schema nodes: it stores an optional id and name, a fixed
 * SchemaType, an optional context, an opaque underlying schema object and a full path. Each
 * type-specific accessor here throws MqlSchemaException, so a subclass overrides only the
 * accessors its kind supports. toString creates a PrintBuffer and calls the abstract print, which
 * subclasses implement by recursing into child schemas with depth + 1. Equality and hashing look
 * only at id, name and type.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;

public abstract class AbstractMqlSchema implements MqlSchema {

	/**
	 * Null when the single-argument constructor is used; subclasses should check hasContext before
	 * using it.
	 */
	private MqlInterpreterContext context;

	private String id;
	private String name;

	private SchemaType schemaType;

	/**
	 * Holds an underlying schema object of any class; callers read it through getSchema with the
	 * class they expect.
	 */
	private Object schema;

	private SchemaPath fullPath;

	protected AbstractMqlSchema(SchemaType type) {
		this(null, type);
	}

	protected AbstractMqlSchema(MqlInterpreterContext context, SchemaType type) {
		this.context = context;
		this.schemaType = type;
	}

	@Override
	public boolean hasId() {
		return id != null;
	}

	@Override
	public String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	@Override
	public boolean hasName() {
		return name != null;
	}

	@Override
	public String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	protected void copyIdAndName(AbstractMqlSchema copy) {
		copy.setId(this.id);
		copy.setName(this.name);
	}

	protected boolean hasContext() {
		return context != null;
	}

	protected MqlInterpreterContext getContext() {
		return context;
	}

	@Override
	public boolean hasSchema() {
		return this.schema != null;
	}

	@Override
	public <T> T getSchema(Class<T> schemaClass) {
		// The request succeeds when the stored object is an instance of the requested class. For
		// example, a stored String is returned for CharSequence.class, but the call returns null
		// for Integer.class or when nothing is stored.
		if (this.schema != null && schemaClass.isAssignableFrom(this.schema.getClass())) {
			return (T) this.schema;
		}
		return null;
	}

	protected boolean hasInternalSchema() {
		return this.schema != null;
	}

	protected Object getInternalSchema() {
		return this.schema;
	}

	public void setSchema(Object schema) {
		this.schema = schema;
	}

	@Override
	public SchemaType getSchemaType() {
		return schemaType;
	}

	/**
	 * This and the other type-specific accessors throw by default, and the message names the type
	 * the caller assumed.
	 */
	@Override
	public MqlSchema getItemSchema() {
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.ARRAY));
	}

	@Override
	public MqlSchema getValueSchema() {
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", "MAP"));
	}

	@Override
	public List<MqlSchemaField> getFields() {
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.RECORD));
	}

	@Override
	public MqlSchemaField getField(String name) {
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.RECORD));
	}

	@Override
	public List<MqlSchema> getChoiceTypes() {
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.CHOICE));
	}

	protected void setFullPath(SchemaPath fullPath) {
		this.fullPath = fullPath;
	}

	@Override
	public boolean hasFullPath() {
		return fullPath != null;
	}

	@Override
	public SchemaPath getFullPath() {
		return fullPath;
	}

	@Override
	public MqlSchema getSymbolSchema() {
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.ENUM));
	}

	@Override
	public List<String> getSymbols() {
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.ENUM));
	}

	@Override
	public String getRefId() {
		throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", SchemaType.REF));
	}

	protected MqlSchema unref(MqlSchema schema) {
		return unref(schema, false);
	}

	/**
	 * Delegates to MqlSchemaUtils and passes the expand flag through unchanged; the one-argument
	 * form always passes false.
	 */
	protected MqlSchema unref(MqlSchema schema, boolean expand) {
		return MqlSchemaUtils.unref(schema, expand);
	}

	/**
	 * Combines only id, name and schemaType, matching equals. Two schemas that differ only in the
	 * stored schema object, full path or context therefore compare equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((schemaType == null) ? 0 : schemaType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so schemas of different subclasses are never
		// equal even when id, name and type match.
		if (getClass() != obj.getClass())
			return false;
		AbstractMqlSchema other = (AbstractMqlSchema) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (schemaType != other.schemaType)
			return false;
		return true;
	}



	@Override
	public String toString() {
		return this.toString(false, false);
	}

	/**
	 * Uses a new buffer on every call, so anonymised id numbering starts again at 1 for each
	 * printout.
	 */
	@Override
	public String toString(boolean printFullPath, boolean anonymiseId) {
		PrintBuffer buf = new PrintBuffer(printFullPath, anonymiseId);
		print(buf, 0);
		return buf.toString();
	}

	protected abstract void print(PrintBuffer buf, int depth);

	/**
	 * Each part is preceded by a space, and the id is passed through adaptId so it can be replaced
	 * when anonymisation is on.
	 */
	protected void printIdAndName(PrintBuffer buf) {
		if (hasId()) {
			buf.space();
			buf.append(buf.adaptId(getId()));
		}
		if (hasName()) {
			buf.space();
			buf.append(getName());
		}
	}

	protected void printFullPath(PrintBuffer buf) {
		printFullPath(buf, this);
	}

	/**
	 * Accepts another schema so that a child, such as a map entry, can have its path printed on
	 * the parent's line; nothing is written unless the buffer was created with printFullPath.
	 */
	protected void printFullPath(PrintBuffer buf, MqlSchema schema) {
		if (buf.isPrintFullPath()) {
			buf.append(" [");
			buf.append(schema.getFullPath());
			buf.append("]");
		}
	}

	/**
	 * Accumulates the text of a single print pass together with its two flags and, when
	 * anonymising, the id mapping that keeps repeated ids consistent across the whole tree.
	 */
	protected static class PrintBuffer {

		private static final String ANONYMIZED_ID = "ID#";

		private int idCounter = 0;
		private StringBuilder buf;
		private boolean printFullPath;
		private boolean anonymiseId;
		/**
		 * Created only when anonymiseId is true; adaptId reads it only in that case.
		 */
		private Map<String, String> anonymizedIds;

		private static final String SPACE = " ";
		private static final String TAB = "   ";

		public PrintBuffer(boolean printFullPath, boolean anonymiseId) {
			this.printFullPath = printFullPath;
			this.anonymiseId = anonymiseId;
			if (this.anonymiseId) {
				anonymizedIds = new HashMap<>();
			}
			buf = new StringBuilder();
		}

		public boolean isPrintFullPath() {
			return printFullPath;
		}

		public boolean isAnonymiseId() {
			return anonymiseId;
		}

		/**
		 * Gives each distinct id a sequential label in the order it is first seen. For example,
		 * ids "a", "b", "a" print as ID#1, ID#2, ID#1.
		 */
		public String adaptId(String id) {
			if (anonymiseId) {
				String anonymizedId = anonymizedIds.get(id);
				if (anonymizedId == null) {
					idCounter++;
					anonymizedId = ANONYMIZED_ID + idCounter;
					anonymizedIds.put(id, anonymizedId);
				}
				return anonymizedId;
			} else {
				return id;
			}
		}

		/**
		 * Each level adds TAB, which is three spaces, so depth 2 writes six spaces.
		 */
		public void indent(int depth) {
			for (int i = 0; i < depth; i++) {
				buf.append(TAB);
			}
		}

		public void space() {
			buf.append(SPACE);
		}

		public void newLine() {
			buf.append("\n");
		}

		public void append(String value) {
			buf.append(value);
		}

		public void append(Object value) {
			buf.append(value);
		}

		@Override
		public String toString() {
			return buf.toString();
		}


	}

}
