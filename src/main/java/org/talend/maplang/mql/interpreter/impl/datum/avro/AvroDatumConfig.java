/*
 * Hands the interpreter an Avro datum adapter and an MQL datum builder, each built lazily from the
 * context and Avro settings given at construction and then cached. The builder receives only the
 * Avro settings.
 */
package org.talend.maplang.mql.interpreter.impl.datum.avro;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;

public class AvroDatumConfig implements DatumConfig {

	private MqlInterpreterContext context;

	private AvroConfig avroConfig;

	private AvroDatumAdapter datumAdapter;

	private AvroMqlDatumBuilder mqlDatumBuilder;

	public AvroDatumConfig(MqlInterpreterContext context, AvroConfig avroConfig) {
		this.context = context;
		this.avroConfig = avroConfig;
	}

	@Override
	public DatumAdapter getDatumAdapter() {
		// Built on the first call only; later calls return this same instance.
		if (datumAdapter == null) {
			datumAdapter = new AvroDatumAdapter(context, avroConfig);
		}
		return datumAdapter;
	}

	@Override
	public MqlDatumBuilder getMqlDatumBuilder() {
		if (mqlDatumBuilder == null) {
			mqlDatumBuilder = new AvroMqlDatumBuilder(avroConfig);
		}
		return mqlDatumBuilder;
	}

}
