/*
 * Parses JSON from a string, reader or byte stream into a tree of records, arrays and primitive
 * values, then walks that tree depth first to infer an MQL schema, storing each record's and
 * array's inferred schema on the node itself. The walk drives one InternalMqlSchemaBuilder through
 * paired enter and exit calls, so nesting in the builder follows nesting in the JSON. After the
 * walk, finalize gives empty arrays a null item schema and handles choice schemas according to the
 * builder mode. An Avro schema is then built from the result, and the parsed tree is returned as a
 * datum carrying the root schema.
 */
package org.talend.maplang.mql.interpreter.impl.datum.json;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.impl.datum.SingleMqlDatum;
import org.talend.maplang.mql.interpreter.impl.json.JsonArray;
import org.talend.maplang.mql.interpreter.impl.json.JsonRecord;
import org.talend.maplang.mql.interpreter.impl.json.parser.JSONParser;
import org.talend.maplang.mql.interpreter.impl.json.parser.ParseException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.CustomSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.InternalMqlSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaBuilderMode;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * This can be used to deserialize JSON data.
 *
 */
public class JsonDatumReader {

  /**
   * Used when a byte stream is read without an explicit encoding.
   */
  private final static String DEFAULT_ENCODING = "UTF-8";

  private MqlInterpreterContext context;

  private InternalMqlSchemaBuilder mqlSchemaBuilder;

  private AvroConfig avroConfig;

  /**
   * When false, the default, every field is entered into the builder as optional; it is read
   * during the walk, so it must be set before a read to affect that read.
   */
  private boolean mandatoryFields = false;

  public JsonDatumReader(MqlInterpreterContext context) {
    this(context, AvroUtils.getDefaultAvroConfig());
  }

  public JsonDatumReader(MqlInterpreterContext context, AvroConfig avroConfig) {
    this.context = context;
    this.avroConfig = avroConfig;
    // The builder lives as long as this reader, and getReadDatumMqlSchema returns its root schema.
    this.mqlSchemaBuilder = new InternalMqlSchemaBuilder(context);
  }

  /**
   * Finalize checks this mode: unless it is full, any choice schema in the inferred result makes
   * the read fail.
   */
  public void setMqlSchemaBuilderMode(MqlSchemaBuilderMode mode) {
    this.mqlSchemaBuilder.setMode(mode);
  }

  /**
   * @return the fields are mandatory
   */
  public boolean isMandatoryFields() {
    return mandatoryFields;
  }

  /**
   * @param mandatoryFields the mandatoryFields to set
   */
  public void setMandatoryFields(boolean mandatoryFields) {
    this.mandatoryFields = mandatoryFields;
  }


  public MqlDatum readJsonDatum(String name, String json) {
    JSONParser parser = new JSONParser(json);
    return parse(name, parser);
  }

  public MqlDatum readJsonDatum(String name, Reader reader) {
    JSONParser parser = new JSONParser(reader);
    return parse(name, parser);
  }

  public MqlDatum readJsonDatum(String name, InputStream inputStream) {
    return readJsonDatum(name, inputStream, DEFAULT_ENCODING);
  }

  public MqlDatum readJsonDatum(String name, InputStream inputStream, String encoding) {
    try {
      JSONParser parser = new JSONParser(inputStream, encoding);
      return parse(name, parser);
    } catch (UnsupportedEncodingException e) {
      // An unknown encoding name is rethrown unchecked, with the UnsupportedEncodingException as
      // its cause.
      throw new RuntimeException(e);
    }
  }

  private MqlDatum parse(String name, JSONParser parser) {

    parser.setCompatibleDslIntegers(true);

    // parse the json data
    Object object = null;
    try {
      object = parser.parse();
    } catch (ParseException e) {
      // Syntax errors become a JsonDatumException carrying the invalid-JSON message, with the
      // parser error kept as the cause.
      throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidJson"), e);
    }

    try {
      // visit the root
      visitObject(object);
    } catch (MqlSchemaException e) {
      // A schema conflict found during inference is reported as needing an input schema rather
      // than as bad JSON.
      throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.needInputSchema"), e);
    }

    // get the root schema
    MqlSchema rootMqlSchema = mqlSchemaBuilder.getRootMqlSchema();
    // Complete empty array item schemas and check choices.
    finalize(rootMqlSchema);

    // build an avro schema
    String originalNameProp = AvroUtils.getFirstOriginalNameProp(avroConfig.getOriginalNameProps());
    AvroSchemaBuilder builder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(), originalNameProp);
    // The context is cast to SchemaCache, so a context that does not implement it fails here with
    // ClassCastException; the value returned by buildSchema is not kept.
    CustomSchemaBuilder<Schema> avroSchemaBuilder = new CustomSchemaBuilder<>(context, builder, (SchemaCache) context);
    avroSchemaBuilder.buildSchema(rootMqlSchema);

    // The datum wraps the parsed tree itself, whose records and arrays already hold their schemas
    // from the walk.
    return new SingleMqlDatum(context, null, object, null, name, rootMqlSchema);
  }

  public MqlSchema getReadDatumMqlSchema() {
    return mqlSchemaBuilder.getRootMqlSchema();
  }

  public void visitObject(Object object) {
    if (object instanceof JsonRecord) {
      visitRecord((JsonRecord) object);
    } else if (object instanceof JsonArray) {
      visitArray((JsonArray) object);
    } else {
      // Everything that is neither a record nor an array, null included, is treated as a
      // primitive.
      visitPrimitive(object);
    }
  }

  private boolean isFieldOptional() {
    return !mandatoryFields;
  }

  private void visitRecord(JsonRecord record) {

    mqlSchemaBuilder.enterRecord();

    for (Map.Entry<String, Object> entry : record.fieldSet()) {
      String fieldName = entry.getKey();
      String escapedFieldName = DslEscapeUtils.escapeFieldName(fieldName);
      // A key that escaping leaves unchanged is entered with no second name; otherwise the escaped
      // form becomes the field name and the raw key is passed alongside it.
      if (escapedFieldName.equals(fieldName)) {
        mqlSchemaBuilder.enterField(fieldName, null, isFieldOptional());
      } else {
        mqlSchemaBuilder.enterField(escapedFieldName, fieldName, isFieldOptional());
      }
      visitObject(entry.getValue());
      // Each exitField matches the enterField above, so the schema built while visiting the value
      // is attached to this field.
      mqlSchemaBuilder.exitField();
    }

    RecordMqlSchema schema = mqlSchemaBuilder.exitRecord();
    record.setMqlSchema(schema);
  }

  private void visitArray(JsonArray array) {
    mqlSchemaBuilder.enterArray();
    for (int i = 0; i < array.size(); i++) {
      // All items are visited between enterArray and exitArray, so the single ArrayMqlSchema
      // returned describes every item; an empty array leaves its item schema null until finalize.
      visitObject(array.getItem(i));
    }
    ArrayMqlSchema schema = mqlSchemaBuilder.exitArray();
    array.setMqlSchema(schema);
  }

  private void visitPrimitive(Object value) {

    // convert the value to its internal representation
    Object convertedValue = convert(value);

    mqlSchemaBuilder.enterPrimitive(convertedValue);

    MqlSchema mqlSchema = mqlSchemaBuilder.exitPrimitive(convertedValue);

    // if type is decimal, then adapt the scale
    if (MqlSchemaUtils.isDecimal(mqlSchema)) {
      PrimitiveMqlSchema primMqlSchema = (PrimitiveMqlSchema) mqlSchema;
      // The scale comes from the raw parsed BigDecimal and only ever widens: a field holding 1.5
      // and then 2.125 gets scale 1, then max(1, 3) = 3.
      if (value instanceof BigDecimal) {
        BigDecimal decimal = (BigDecimal) value;
        int scale = (primMqlSchema.isScaleDefined()) //
            ? Math.max(primMqlSchema.getScale(), decimal.scale()) //
            : decimal.scale();
        primMqlSchema.setScale(scale);
      }
    }
  }

  private Object convert(Object value) {
    Object adaptedObject = context.adaptToMql(value, null);
    return adaptedObject;
  }

  /**
   * Recurses through array items, record fields and choice alternatives, filling in what the walk
   * could not infer.
   */
  private void finalize(MqlSchema schema) {
    MqlSchema.SchemaType schemaType = schema.getSchemaType();
    switch (schemaType) {
      case ARRAY: {
        ArrayMqlSchema arrayMqlSchema = (ArrayMqlSchema) schema;
        MqlSchema itemSchema = arrayMqlSchema.getItemSchema();
        if (itemSchema == null) {
          // A copy is used so that each empty array gets its own null schema instance instead of
          // sharing the constant.
          arrayMqlSchema.setItemSchema(MqlSchemaConstants.NULL_SCHEMA.copy());
        } else {
          finalize(itemSchema);
        }
        break;
      }
      case RECORD: {
        RecordMqlSchema recordMqlSchema = (RecordMqlSchema) schema;
        List<MqlSchemaField> fields = recordMqlSchema.getFields();
        if (fields.isEmpty()) {
          break;
        }
        for (MqlSchemaField field : fields) {
          MqlSchema fieldSchema = field.getSchema();
          finalize(fieldSchema);
        }
        break;
      }
      case CHOICE:
        // In full mode the alternatives are descended into like any other schema.
        if (mqlSchemaBuilder.getMode().isFull()) {
          ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) schema;
          List<MqlSchemaAlternative> alternatives = choiceMqlSchema.getAlternatives();
          for (MqlSchemaAlternative alternative : alternatives) {
            MqlSchema altSchema = alternative.getSchema();
            finalize(altSchema);
          }
        } else {
          // Outside full mode a choice is rejected with the same message as unparsable JSON.
          throw new JsonDatumException(Messages.getMessage("JsonMqlDatum.invalidJson"));
        }
        break;
      default:
        break;
    }
  }
}
