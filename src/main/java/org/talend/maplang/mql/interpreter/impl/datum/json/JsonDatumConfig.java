package org.talend.maplang.mql.interpreter.impl.datum.json;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;

public class JsonDatumConfig implements DatumConfig {

	private MqlInterpreterContext context;

	private AvroConfig avroConfig;

	private JsonDatumAdapter datumAdapter;

	private JsonMqlDatumBuilder mqlDatumBuilder;

	/**
	 * Nothing is created here; the adapter and the builder are made on first request.
	 */
	public JsonDatumConfig(MqlInterpreterContext context, AvroConfig avroConfig) {
		this.context = context;
		this.avroConfig = avroConfig;
	}

	/**
	 * Created lazily on first use and reused afterwards.
	 */
	@Override
	public DatumAdapter getDatumAdapter() {
		// Unsynchronized, so concurrent first calls may each create an adapter.
		if (datumAdapter == null) {
			datumAdapter = new JsonDatumAdapter(context);
		}
		return datumAdapter;
	}

	/**
	 * Same lazy creation as the adapter; the Avro config gives the names of the schemas the
	 * builder infers.
	 */
	@Override
	public MqlDatumBuilder getMqlDatumBuilder() {
		if (mqlDatumBuilder == null) {
			mqlDatumBuilder = new JsonMqlDatumBuilder(avroConfig);
		}
		return mqlDatumBuilder;
	}

}
