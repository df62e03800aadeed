package org.talend.maplang.mql.interpreter.impl.json;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.json.JsonDatumConfig;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaConfig;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;

public class JsonMqlInterpreterContextImpl extends BaseMqlInterpreterContext<Schema> implements JsonMqlInterpreterContext {

	/** The Avro configuration. */
	private AvroConfig avroConfig = AvroUtils.getDefaultAvroConfig();

	/**
	 * Constructor to build a MQL interpreter context with no EL context.
	 */
	public JsonMqlInterpreterContextImpl() {
		this(null);
	}

	/**
	 * Constructor to build a MQL interpreter context with a specific EL context.
	 * 
	 * @param exprLangContext the EL context.
	 */
	public JsonMqlInterpreterContextImpl(ExprLangContext exprLangContext) {
		super(exprLangContext);
	}

	@Override
	public AvroConfig getAvroConfig() {
		return avroConfig;
	}

	@Override
	public void setAvroConfig(AvroConfig avroConfig) {
		// Only affects configs created after this call; configs already built keep the instance
		// they captured.
		this.avroConfig = avroConfig;
	}

	@Override
	protected DatumConfig createDatumConfig() {
		// Datum and schema configs are both built from the current Avro configuration, so both
		// follow the same settings.
		return new JsonDatumConfig(this, avroConfig);
	}

	@Override
	protected SchemaConfig<Schema> createSchemaConfig() {
		return new AvroSchemaConfig(avroConfig);
	}

}
