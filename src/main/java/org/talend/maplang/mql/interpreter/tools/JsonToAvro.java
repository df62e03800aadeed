/*
 * Converts JSON text into Avro values by walking the parsed JSON tree against an MQL schema, and
 * can write the results to Avro container files. Input JSON is read from the test data folder and
 * becomes a JSON datum in one of two ways: it is checked against a given MQL schema, or its schema
 * is inferred from the data. That datum is then visited recursively (records, maps, arrays,
 * choices, primitives), and each value is built through the Avro context's datum builder. The
 * file-writing methods cast the built value to a record, map or array and append it to a file
 * under the target folder. getOutputAvroSchema parses an MQL script, builds its main function with
 * the JSON datum's schema as input, and returns the output Avro schema. The mandatoryFields flag
 * is instance state, so it must be set before a conversion starts.
 */
package org.talend.maplang.mql.interpreter.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlInterpreterContextFactory;
import org.talend.maplang.mql.interpreter.avro.AvroMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.expr.MqlELNodeFactory;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaChoiceResolver;
import org.talend.maplang.mql.interpreter.impl.datum.json.JsonDatumChecker;
import org.talend.maplang.mql.interpreter.impl.datum.json.JsonDatumReader;
import org.talend.maplang.mql.interpreter.impl.datum.json.JsonMatcher;
import org.talend.maplang.mql.interpreter.impl.json.AbstractJsonObject;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.MainFunction;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaUtils;
import org.talend.maplang.mql.interpreter.json.JsonMqlFunctionBuilder;
import org.talend.maplang.mql.interpreter.json.JsonMqlInterpreterContext;
import org.talend.maplang.common.NullProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.MqlParserException;
import org.talend.maplang.mql.parser.model.DefaultMqlModelFactory;
import org.talend.maplang.mql.parser.model.MqlModelFactory;
import org.talend.maplang.mql.parser.model.ScriptNode;

/**
 * JSON to AVRO tool with cast against a provided MQL schema
 */
public class JsonToAvro {

    /**
     * Output directory for written Avro files, resolved against the working directory; it is not
     * created here, so it must already exist.
     */
    private static final String TARGET = "target";

    /**
     * Base directory for input JSON files, also relative to the working directory; see
     * getDataFolder for how a use-case subfolder is appended.
     */
    private static final String DATA_FOLDER = "src/test/data/";

    private static final String SLASH = "/";

    private static final String DOT = ".";

    private static final String JSON = "json";
    /**
     * Appended to the bare name passed to readJsonFile, so callers pass names without the
     * extension.
     */
    private static final String JSON_EXTENSION = DOT + JSON;

    private static final String AVRO = "avro";
    /**
     * Written files reuse the JSON name, so input name "orders" yields "target/orders.avro".
     */
    private static final String AVRO_EXTENSION = DOT + AVRO;

    // Mandatory fields
    private boolean mandatoryFields = false;

    /**
     * Read only in toAvroDatum, and only on the path with no input schema, where it is passed to
     * JsonDatumReader; getOutputAvroSchema does not use it.
     */
    public void setMandatoryFields(boolean mandatoryFields) {
        this.mandatoryFields = mandatoryFields;
    }

    /**
     * Convert Json row to AVRO file + row
     */
    public void jsonRecordToAvroFile(String folder, String jsonFile) throws Exception {
        // A null schema makes toAvroDatum infer the schema from the JSON content.
        jsonRecordToAvroFile(folder, jsonFile, null);
    }

    /**
     * Convert Json row (with provided Schema) to AVRO file + row
     */
    public void jsonRecordToAvroFile(String folder, String jsonFile, MqlSchema mqlSchema) throws Exception {
        // Both the reading side and the writing side get the default Avro configuration.
        jsonRecordToAvroFile(folder, jsonFile, mqlSchema, AvroUtils.getDefaultAvroConfig(),
                AvroUtils.getDefaultAvroConfig());
    }

    /**
     * Convert Json row (with provided Schema + AVRO configuration) to AVRO file + row
     */
    public void jsonRecordToAvroFile(String folder, String jsonFile, MqlSchema mqlSchema, AvroConfig avroConfigIn,
            AvroConfig avroConfigOut) throws Exception {
        // Read JSON file
        String json = readJsonFile(folder, jsonFile);

        // Convert JSON record to Avro
        MqlDatum avroDatum = toAvroDatum(jsonFile, mqlSchema, json, avroConfigIn, avroConfigOut);

        // Write AVRO file
        GenericRecord record = (GenericRecord) avroDatum.getValue();
        // The Avro schema is taken from the converted record itself; the cast above throws
        // ClassCastException if the top-level JSON did not convert to a record.
        Schema recordSchema = record.getSchema();
        // Wrapped in a one-element list so the same list-based writer serves single records and
        // arrays.
        List<Object> records = new ArrayList<>();
        records.add(record);
        writeRecordAvroFile(jsonFile, recordSchema, records);
    }

    /**
     * Convert Json map to AVRO file + row
     */
    public void jsonMapToAvroFile(MqlInterpreterContext context, String folder, String jsonFile) throws Exception {
        // A null schema makes the schema inferred from the JSON content.
        jsonMapToAvroFile(context, folder, jsonFile, null);
    }

    /**
     * Convert Json map (with provided Schema) to AVRO file + row
     */
    public void jsonMapToAvroFile(MqlInterpreterContext context, String folder, String jsonFile, MqlSchema mqlSchema)
            throws Exception {
        jsonMapToAvroFile(context, folder, jsonFile, mqlSchema, AvroUtils.getDefaultAvroConfig(),
                AvroUtils.getDefaultAvroConfig());
    }

    /**
     * Convert Json map (with provided Schema + AVRO configuration) to AVRO file + row
     */
    public void jsonMapToAvroFile(MqlInterpreterContext context, String folder, String jsonFile, MqlSchema mqlSchema,
            AvroConfig avroConfigIn, AvroConfig avroConfigOut) throws Exception {
        // Read JSON file
        String json = readJsonFile(folder, jsonFile);

        // Convert JSON to Avro
        MqlDatum avroDatum = toAvroDatum(jsonFile, mqlSchema, json, avroConfigIn, avroConfigOut);

        // Write AVRO file
        Map<?, ?> avroMap = (Map<?, ?>) avroDatum.getValue();
        // A single converted map is wrapped in a list for the shared map writer.
        List<Object> avroMaps = new ArrayList<>();
        avroMaps.add(avroMap);
        // Unlike the record case, the Avro schema comes from the mqlSchema argument, converted
        // with the output configuration, because a Java Map does not carry its own Avro schema.
        Schema avroSchema = AvroSchemaUtils.toAvroSchema(mqlSchema, context, avroConfigOut);
        // The file is named after the input, for example "target/settings.avro" for jsonFile
        // "settings".
        writeMapAvroFile(jsonFile, avroSchema, avroMaps);
    }

    /**
     * Convert Json array to AVRO file + rows
     */
    public void jsonArrayToAvroFile(String folder, String jsonFile) throws Exception {
        jsonArrayToAvroFile(folder, jsonFile, null);
    }

    /**
     * Convert Json array (with provided Schema) to AVRO file + rows
     */
    public void jsonArrayToAvroFile(String folder, String jsonFile, MqlSchema mqlSchema) throws Exception {
        jsonArrayToAvroFile(folder, jsonFile, mqlSchema, AvroUtils.getDefaultAvroConfig(),
                AvroUtils.getDefaultAvroConfig());
    }

    /**
     * Convert Json array (with provided Schema + AVRO configuration) to AVRO file + rows
     */
    public void jsonArrayToAvroFile(String folder, String jsonFile, MqlSchema mqlSchema, AvroConfig avroConfigIn,
            AvroConfig avroConfigOut) throws Exception {
        // Read JSON file
        String json = readJsonFile(folder, jsonFile);

        // Convert JSON to Avro
        MqlDatum avroDatum = toAvroDatum(jsonFile, mqlSchema, json, avroConfigIn, avroConfigOut);

        // Write AVRO file
        GenericArray<?> array = (GenericArray<?>) avroDatum.getValue();
        // The array's element type decides which writer is used; items are written as separate
        // rows of one file.
        Schema arraySchema = array.getSchema();
        Schema itemSchema = arraySchema.getElementType();

        // Record items go through the record writer, with the element schema as the file schema.
        if (itemSchema.getType() == Schema.Type.RECORD) {
            writeRecordAvroFile(jsonFile, itemSchema, array);

        } else if (itemSchema.getType() == Schema.Type.MAP) {
            // Map items go through the map writer; for any other element type, such as primitives,
            // no file is written.
            writeMapAvroFile(jsonFile, itemSchema, array);
        }
    }

    /**
     * Write Avro file for the Avro schema, and the list of Avro records derived from the JSON file
     */
    protected void writeRecordAvroFile(String filename, Schema recordSchema, List<?> records) throws Exception {
        // The filename is the bare input name, so "orders" becomes "target/orders.avro".
        String avroFilePath = TARGET + SLASH + filename + AVRO_EXTENSION;

        File avroFile = new File(avroFilePath);
        // The datum writer and the file header share the same schema, so every appended record
        // must conform to recordSchema.
        DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<>(recordSchema);
        DataFileWriter<GenericRecord> dataFileWriter = new DataFileWriter<>(datumWriter);

        // create writes the file header and must come before any append; an existing file at the
        // path is replaced.
        dataFileWriter.create(recordSchema, avroFile);
        for (int i = 0; i < records.size(); i++) {
            // Each element must be a GenericRecord; any other element type throws
            // ClassCastException here.
            GenericRecord record = (GenericRecord) records.get(i);
            dataFileWriter.append(record);
        }

        // close flushes the buffered data blocks to disk; without it the file can be left
        // incomplete.
        dataFileWriter.close();
    }

    /**
     * Write Avro file for the Avro schema, and the list of Avro maps derived from the JSON file
     */
    protected void writeMapAvroFile(String filename, Schema mapSchema, List<?> maps) throws Exception {
        // Same naming rule as records, so a record file and a map file with the same input name
        // overwrite each other.
        String avroFilePath = TARGET + SLASH + filename + AVRO_EXTENSION;
        File avroFile = new File(avroFilePath);

        // A GenericDatumWriter with a MAP schema writes java.util.Map values, writing each entry's
        // key and value.
        DatumWriter<LinkedHashMap<?, ?>> datumWriter = new GenericDatumWriter<LinkedHashMap<?, ?>>(mapSchema);
        DataFileWriter<LinkedHashMap<?, ?>> dataFileWriter = new DataFileWriter<LinkedHashMap<?, ?>>(datumWriter);
        dataFileWriter.create(mapSchema, avroFile);
        for (int i = 0; i < maps.size(); i++) {
            // Elements must be LinkedHashMap instances; any other Map implementation throws
            // ClassCastException here.
            LinkedHashMap<?, ?> map = (LinkedHashMap<?, ?>) maps.get(i);
            dataFileWriter.append(map);
        }

        // Closing flushes the last block; the writer is not reused afterwards.
        dataFileWriter.close();
    }

    /**
     * Convert JSON object to Avro Generic Record or Map or Avro primitive
     */
    public Object toAvro(String inputName, String json) {
        // Uses an inferred schema and default configurations for both input and output.
        return toAvro(inputName, null, json, AvroUtils.getDefaultAvroConfig(), AvroUtils.getDefaultAvroConfig());
    }

    /**
     * Convert JSON object to Avro Generic Record or Map or Avro primitive (provide MQL Schema, MQL source/sink configuration)
     */
    public Object toAvro(String inputName, MqlSchema inputMqlSchema, String json, AvroConfig avroConfigIn,
            AvroConfig avroConfigOut) {
        // The returned value is a GenericRecord, Map, GenericArray or primitive, depending on the
        // JSON shape and the schema.
        MqlDatum avroDatum = toAvroDatum(inputName, inputMqlSchema, json, avroConfigIn, avroConfigOut);
        return avroDatum.getValue();
    }

    /**
     * Convert JSON object to Avro MqlDatum
     */
    public MqlDatum toAvroDatum(String inputName, String json) {
        return toAvroDatum(inputName, null, json, AvroUtils.getDefaultAvroConfig(), AvroUtils.getDefaultAvroConfig());
    }

    /**
     * Convert JSON object to Avro MqlDatum (provide MQL Schema, MQL source/sink configuration)
     */
    public MqlDatum toAvroDatum(String inputName, MqlSchema inputMqlSchema, String json, AvroConfig avroConfigIn,
            AvroConfig avroConfigOut) {

        // Two contexts are needed: the JSON one, with the input configuration, reads and adapts
        // JSON values; the Avro one, with the output configuration, supplies the datum builder
        // that creates Avro values.
        JsonMqlInterpreterContext jsonContext = MqlInterpreterContextFactory.createForJson();
        jsonContext.setAvroConfig(avroConfigIn);
        AvroMqlInterpreterContext avroContext = MqlInterpreterContextFactory.createForAvro();
        avroContext.setAvroConfig(avroConfigOut);

        MqlDatum jsonDatum = null;
        // With a schema, the JSON is validated against it; without one, the reader infers a schema
        // and applies the mandatoryFields setting.
        if (inputMqlSchema != null) {
            // JSON datum check against MQL Input schema
            JsonDatumChecker jsonChecker = new JsonDatumChecker(jsonContext, inputMqlSchema);
            jsonDatum = jsonChecker.checkJsonDatum(inputName, json);
        } else {
            JsonDatumReader jsonReader = new JsonDatumReader(jsonContext, avroConfigIn);
            jsonReader.setMandatoryFields(mandatoryFields);
            jsonDatum = jsonReader.readJsonDatum(inputName, json);
        }

        Object jsonValue = jsonDatum.getValue();
        // A provided schema wins over the one attached to the datum, so the visit below always
        // follows the caller's schema when there is one.
        MqlSchema mqlSchema = inputMqlSchema != null ? inputMqlSchema : jsonDatum.getMqlSchema();

        // The JSON tree is visited from its root, and each nested value yields its own Avro datum.
        MqlDatum avroDatum = visitJson(jsonValue, mqlSchema, jsonContext, avroContext);
        return avroDatum;
    }

    /**
     * Get the Avro Schema of the Avro object converted from JSON object
     */
    public Schema toAvroSchema(String inputName, String json) {
        return toAvroSchema(inputName, null, json, AvroUtils.getDefaultAvroConfig(), AvroUtils.getDefaultAvroConfig());
    }

    /**
     * Get the Avro Schema of the Avro object converted from JSON object (provide MQL schema and MQL source/sink
     * configuration)
     */
    public Schema toAvroSchema(String inputName, MqlSchema mqlSchema, String json, AvroConfig avroConfigIn,
            AvroConfig avroConfigOut) {
        MqlDatum avroDatum = toAvroDatum(inputName, mqlSchema, json, avroConfigIn, avroConfigOut);
        // The full conversion runs, and the MQL schema of the resulting datum is turned into an
        // Avro Schema.
        return avroDatum.getMqlSchema().getSchema(Schema.class);
    }

    /**
     * Get the Avro Schema of the MQL-processed datum Avro object
     */
    public Schema getOutputAvroSchema(String folder, String input, String inputName, String script) throws Exception {
        // With no input schema, the JSON schema is inferred, and the default Avro configuration is
        // used.
        return getOutputAvroSchema(folder, input, inputName, null, script, AvroUtils.getDefaultAvroConfig());
    }

    /**
     * Get the Avro Schema of the MQL-processed datum Avro object (provide input Avro schema)
     */
    public Schema getOutputAvroSchema(String folder, String input, String inputName, Schema inputSchema, String script,
            AvroConfig avroConfig) throws Exception {

        // One JSON context serves reading, parsing and function building, so all of them share the
        // same expression-language context and configuration.
        JsonMqlInterpreterContext context = MqlInterpreterContextFactory.createForJson();
        context.setAvroConfig(avroConfig);

        // Read JSON file
        String json = readJsonFile(folder, input);

        // Read JSON to JSON record datum
        MqlDatum inputDatum = null;
        // Without an input schema, the reader infers the schema; the mandatoryFields flag is not
        // applied on this path.
        if (inputSchema == null) {
            JsonDatumReader reader = new JsonDatumReader(context, context.getAvroConfig());
            inputDatum = reader.readJsonDatum(input, json);
        } else {
            // The given Avro schema is converted to MQL with the default configuration, not with
            // the avroConfig argument (see getMqlSchema).
            JsonDatumChecker checker = new JsonDatumChecker(context, getMqlSchema(inputSchema, context));
            inputDatum = checker.checkJsonDatum(input, json);
        }

        // Parse the MQL script
        ScriptNode scriptNode = parse(script, context);

        // Build the Main MQL function
        JsonMqlFunctionBuilder builder = new JsonMqlFunctionBuilder(context);
        // The input name is escaped the same way as record field names are escaped in
        // visitJsonRecord.
        builder.setInputName(DslEscapeUtils.escapeFieldName(inputName));
        // This can be null when the datum value is neither a JSON object nor an Avro container
        // (see getInputSchema).
        builder.setInputSchema(getInputSchema(inputDatum));
        // Build runs with no progress reporting; the result is cast to MainFunction, which the
        // output schema is read from.
        MainFunction function = (MainFunction) builder.build(scriptNode, new NullProgressMonitor());

        MqlSchema outputMqlSchema = function.getOutputMqlSchema();
        return outputMqlSchema.getSchema(Schema.class);
    }

    private MqlSchema getMqlSchema(Schema schema, MqlInterpreterContext context) {
        // This always uses the default Avro configuration, whatever configuration the caller
        // passed elsewhere.
        return AvroSchemaUtils.toMqlSchema(context, schema, AvroUtils.getDefaultAvroConfig());
    }

    private Schema getInputSchema(MqlDatum datum) {
        Object value = datum.getValue();
        // JSON objects carry an MQL schema, which is converted to Avro.
        if (value instanceof AbstractJsonObject) {
            AbstractJsonObject jsonObj = (AbstractJsonObject) value;
            return jsonObj.getMqlSchema().getSchema(Schema.class);
        } else if (value instanceof GenericContainer) {
            // Avro records, arrays and other containers already carry their Avro schema.
            return ((GenericContainer) value).getSchema();
        }
        // Any other value, such as a top-level primitive, gives no input schema.
        return null;

    }

    private ScriptNode parse(String script, MqlInterpreterContext context) throws MqlParserException {
        // A new parser and new factories are created on each call, so parses share no state.
        MqlParser parser = new MqlParser();
        // Functions and operators are bound to the context's expression-language context, so the
        // script resolves them the same way the builder later does.
        parser.setDslFunctions(getDslFunctions(context));
        parser.setCustomOperators(getCustomOperators(context));
        parser.setELNodeFactory(getELNodeFactory());
        parser.setMqlModelFactory(getMqlModelFactory());
        ScriptNode model = parser.parse(script);
        return model;
    }

    private DSLFunctions getDslFunctions(MqlInterpreterContext context) {
        return new ExprLangFunctions(context.getExprLangContext());
    }

    private CustomOperators getCustomOperators(MqlInterpreterContext context) {
        return new CustomOperatorsImpl(context.getExprLangContext());
    }

    private ELNodeFactory getELNodeFactory() {
        return new MqlELNodeFactory();
    }

    private MqlModelFactory getMqlModelFactory() {
        return new DefaultMqlModelFactory();
    }

    private String readFile(String path) throws IOException {
        // The whole file is loaded into memory and decoded as UTF-8.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, StandardCharsets.UTF_8);
    }

    /**
     * Read JSON file
     */
    public String readJsonFile(String useCaseName, String name) throws IOException {
        // For example, readJsonFile("orders", "item1") reads "src/test/data/orders/item1.json",
        // and a null folder reads "src/test/data/item1.json".
        String path = getDataFolder(useCaseName) + name + JSON_EXTENSION;
        return readFile(path);
    }

    private String getDataFolder(String useCaseFolder) {
        // A null folder means files sit directly under the data folder; otherwise the folder name
        // and a slash are appended.
        return useCaseFolder == null ? DATA_FOLDER : DATA_FOLDER + useCaseFolder + SLASH;
    }

    private MqlDatum visitJson(Object value, MqlSchema schema, MqlInterpreterContext jsonContext,
            MqlInterpreterContext avroContext) {
        // References are resolved first, so the type checks below see the real schema.
        MqlSchema mqlSchema = MqlSchemaUtils.unref(schema);

        // The dispatch depends on the runtime class of the JSON value, not on the schema; the
        // schema only picks the variant.
        if (value instanceof JsonRecord) {
            if (mqlSchema != null) {
                if (mqlSchema instanceof RecordMqlSchema) {
                    // A record schema maps the JSON object field by field.
                    return visitJsonRecord((JsonRecord) value, (RecordMqlSchema) mqlSchema, jsonContext, avroContext);

                } else if (MqlSchemaUtils.isMap(mqlSchema, true)) {
                    return visitJsonMap((JsonRecord) value, (ArrayMqlSchema) mqlSchema, jsonContext, avroContext);
                } else if (mqlSchema instanceof ChoiceMqlSchema) {
                    // For a choice, the alternative matching this object is picked first.
                    return visitJsonRecordAgainstChoice((JsonRecord) value, (ChoiceMqlSchema) mqlSchema, jsonContext,
                            avroContext);
                } else {
                    throw new IllegalArgumentException("Not valid schema for Json record");
                }
            } else {
                // JSON objects always need a schema, so a nested object whose field has no schema
                // entry fails here.
                throw new IllegalArgumentException("No schema for Json record");
            }
        } else if (value instanceof JsonArray) {
            // Unlike objects, arrays may arrive without a schema; a null array schema is passed
            // on, and items are then visited with no schema.
            ArrayMqlSchema arraySchema = null;
            if (mqlSchema != null) {
                if (mqlSchema instanceof ArrayMqlSchema) {
                    arraySchema = (ArrayMqlSchema) mqlSchema;
                } else if (mqlSchema instanceof ChoiceMqlSchema) {
                    return visitJsonArrayAgainstChoice((JsonArray) value, (ChoiceMqlSchema) mqlSchema, jsonContext,
                            avroContext);
                } else {
                    throw new IllegalArgumentException("Not valid schema for Json array");
                }
            }
            return visitJsonArray((JsonArray) value, arraySchema, jsonContext, avroContext);
        } else {
            // Primitives, including JSON null, end up here.
            MqlSchema valueSchema = null;
            if (mqlSchema != null) {
                MqlSchema.SchemaType schemaType = mqlSchema.getSchemaType();
                if (schemaType == MqlSchema.SchemaType.CHOICE) {
                    ValueSchemaChoiceResolver choiceResolver = new ValueSchemaChoiceResolver(new JsonMatcher());
                    // The resolver tests each alternative against the value with JSON matching
                    // rules and returns its index, or a negative number when none fits.
                    int altIndex = choiceResolver.resolveChoice((ChoiceMqlSchema) mqlSchema, value);
                    // A null JSON value that matches no alternative falls back to alternative 0;
                    // an unmatched non-null value keeps the choice type for the check below.
                    if (altIndex < 0 && value == null) {
                        // If Json value is null, use first alternative
                        altIndex = 0;
                    }
                    if (altIndex >= 0) {
                        valueSchema = ((ChoiceMqlSchema) mqlSchema).getAlternative(altIndex).getSchema();
                        // The type check below must look at the chosen alternative, not at the
                        // choice.
                        schemaType = valueSchema.getSchemaType();
                    }
                }

                // Only primitive or enum schemas are accepted here; a JSON scalar given a record,
                // array or map schema is rejected.
                if (schemaType.isPrimitive() || schemaType.isEnum()) {
                    // The resolved alternative is used when there is one; otherwise the schema
                    // itself is used.
                    valueSchema = valueSchema != null ? valueSchema : mqlSchema;
                } else {
                    throw new IllegalArgumentException("Not primitive or enum schema");
                }
            }
            // A null schema is allowed; visitJsonPrimitive then infers one from the value.
            return visitJsonPrimitive(value, valueSchema, jsonContext, avroContext);
        }
    }

    private MqlDatum visitJsonArrayAgainstChoice(JsonArray jsonArray, ChoiceMqlSchema choiceSchema,
            MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
        ValueSchemaChoiceResolver choiceResolver = new ValueSchemaChoiceResolver(new JsonMatcher());
        // The resolver picks the alternative matching this array.
        int altIndex = choiceResolver.resolveChoice(choiceSchema, jsonArray);
        if (altIndex >= 0) {
            // The chosen alternative is cast straight to ArrayMqlSchema, with no reference
            // resolution, unlike the record variant below.
            ArrayMqlSchema altSchema = (ArrayMqlSchema) choiceSchema.getAlternative(altIndex).getSchema();
            return visitJsonArray(jsonArray, altSchema, jsonContext, avroContext);
        } else {
            throw new IllegalArgumentException("Not valid schema for Json array");
        }
    }

    private MqlDatum visitJsonRecordAgainstChoice(JsonRecord jsonRecord, ChoiceMqlSchema choiceSchema,
            MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
        ValueSchemaChoiceResolver choiceResolver = new ValueSchemaChoiceResolver(new JsonMatcher());
        // The resolver picks the alternative matching this JSON object.
        int altIndex = choiceResolver.resolveChoice(choiceSchema, jsonRecord);
        if (altIndex >= 0) {
            MqlSchema altSchema = choiceSchema.getAlternative(altIndex).getSchema();
            // The alternative may be a reference, so it is resolved before testing whether it is a
            // map.
            altSchema = MqlSchemaUtils.unref(altSchema);
            if (MqlSchemaUtils.isMap(altSchema, true)) {
                return visitJsonMap(jsonRecord, (ArrayMqlSchema) altSchema, jsonContext, avroContext);
            } else {
                // Any alternative that is not a map is treated as a record schema.
                return visitJsonRecord(jsonRecord, (RecordMqlSchema) altSchema, jsonContext, avroContext);
            }
        } else {
            throw new IllegalArgumentException("Not valid schema for Json record");
        }
    }

    private MqlDatum visitJsonRecord(JsonRecord jsonRecord, RecordMqlSchema recordSchema,
            MqlInterpreterContext jsonContext, MqlInterpreterContext avroContext) {
        // The builder comes from the Avro context's datum configuration, so the output has the
        // Avro representation.
        MqlDatumBuilder avroDatumBuilder = avroContext.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.RecordDatumBuilder recordDatumBuilder = avroDatumBuilder.getRecordDatumBuilder(recordSchema,
                avroContext);

        // Fields are visited in the JSON object's field-set order, and each is added to the
        // builder in that order.
        for (Map.Entry<String, Object> entry : jsonRecord.fieldSet()) {
            String fieldName = entry.getKey();
            Object fieldValue = entry.getValue();
            // The schema is looked up by the raw JSON name, while the field is added under the
            // escaped name.
            MqlSchemaField mqlSchemaField = recordSchema != null ? recordSchema.getField(fieldName) : null;
            if (fieldValue == null) {
                // Fields whose value is null are skipped, so they are never added to the builder.
                continue;
            }
            // A field absent from the schema gets a null schema, so its primitive type is
            // inferred, while an object value fails in visitJson.
            MqlSchema fieldSchema = mqlSchemaField != null ? mqlSchemaField.getSchema() : null;
            MqlDatum fieldValueDatum = visitJson(fieldValue, fieldSchema, jsonContext, avroContext);
            recordDatumBuilder.addField(DslEscapeUtils.escapeFieldName(fieldName), fieldValueDatum, mqlSchemaField);
        }
        return recordDatumBuilder.build();
    }

    private MqlDatum visitJsonMap(JsonRecord jsonRecord, ArrayMqlSchema mapSchema, MqlInterpreterContext jsonContext,
            MqlInterpreterContext avroContext) {
        RecordMqlSchema mapEntryMqlSchema = (RecordMqlSchema) mapSchema.getItemSchema();
        // The value schema of the entry record applies to every map value.
        MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(mapEntryMqlSchema);

        MqlDatumBuilder avroDatumBuilder = avroContext.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder mapDatumBuilder = avroDatumBuilder.getMapDatumBuilder(mapSchema,
                avroContext);

        Set<Map.Entry<String, Object>> fieldSet = jsonRecord.fieldSet();
        for (Map.Entry<String, Object> entry : fieldSet) {
            // A fresh entry builder is created for each JSON field, producing one key/value record
            // per entry.
            MqlDatumBuilder.RecordDatumBuilder mapEntryBuilder = avroDatumBuilder
                    .getRecordDatumBuilder(mapEntryMqlSchema, avroContext);

            // Keys always use a copy of the shared string schema, whatever the JSON key looks
            // like.
            MqlDatum keyDatum = avroDatumBuilder.newSingleDatum(entry.getKey(), MqlSchemaConstants.STRING_SCHEMA.copy(),
                    avroContext);
            // For example, {"a":1,"b":2} yields the entry records {key:"a", value:1} and {key:"b",
            // value:2}, added in field-set order.
            mapEntryBuilder.addField("key", keyDatum, new MqlSchemaField("key"));

            // Unlike record fields, null map values are not skipped; they are visited as
            // primitives against the value schema.
            MqlDatum valueDatum = visitJson(entry.getValue(), valueSchema, jsonContext, avroContext);
            mapEntryBuilder.addField("value", valueDatum, new MqlSchemaField("value"));

            MqlDatum mapEntryDatum = mapEntryBuilder.build();
            mapDatumBuilder.addItem(mapEntryDatum);
        }
        return mapDatumBuilder.build();
    }

    private MqlDatum visitJsonArray(JsonArray jsonArray, ArrayMqlSchema arraySchema, MqlInterpreterContext jsonContext,
            MqlInterpreterContext avroContext) {
        // A null array schema gives a null item schema, so each item is inferred on its own.
        MqlSchema itemSchema = arraySchema != null ? arraySchema.getItemSchema() : null;

        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = avroContext.getDatumConfig().getMqlDatumBuilder()
                .getArrayDatumBuilder(arraySchema, avroContext);

        // Items keep their JSON order, and each item is converted recursively against the same
        // item schema.
        for (Object item : jsonArray.getItems()) {
            MqlDatum itemDatum = visitJson(item, itemSchema, jsonContext, avroContext);
            arrayDatumBuilder.addItem(itemDatum);
        }
        return arrayDatumBuilder.build();
    }

    private MqlDatum visitJsonPrimitive(Object jsonPrimitive, MqlSchema mqlSchema, MqlInterpreterContext jsonContext,
            MqlInterpreterContext avroContext) {
        // The JSON context adapts the raw JSON scalar to its MQL value first, guided by the schema
        // when one is given.
        Object mqlValue = jsonContext.adaptToMql(jsonPrimitive, mqlSchema);

        // Without a schema, the Avro context infers one from the adapted value, so the type
        // follows the JSON value; for example, a JSON string yields a string schema.
        MqlSchema primitiveSchema = mqlSchema != null ? mqlSchema : avroContext.getMqlSchemaForValue(mqlValue);

        return avroContext.getDatumConfig().getMqlDatumBuilder().newSingleDatum(mqlValue, primitiveSchema, avroContext);
    }

}
