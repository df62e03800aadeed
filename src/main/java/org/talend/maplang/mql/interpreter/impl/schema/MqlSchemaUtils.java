/*
 * Static helpers that classify, combine and convert MqlSchema trees for the MQL interpreter.
 * Predicates test a schema's SchemaType, look inside choice alternatives, recognise key/value
 * records as map entries and walk records, arrays and choices for unknown parts. Merge helpers
 * pick a result schema for arithmetic, min/max and array literals, widening numeric types in one
 * fixed precedence and tracking BigDecimal scale, or building a choice when types differ. Other
 * helpers translate between schemas, ExprValueType values and Java runtime values, filter and rank
 * choice alternatives, and re-encode decimal bytes to a target Avro schema. The class keeps no
 * mutable state of its own.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.impl.avro.AvroUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class MqlSchemaUtils {

   public static final String MAP_ENTRY = "entry";

   /**
    * Field names given to records built by buildMapEntrySchema; isMapEntryKey and isMapEntryValue
    * match them ignoring case.
    */
   public static final String MAP_ENTRY_KEY = "key";

   public static final String MAP_ENTRY_VALUE = "value";

   public static boolean isRecord(MqlSchema schema) {
      return schema.getSchemaType() == MqlSchema.SchemaType.RECORD;
   }

   public static boolean isArray(MqlSchema schema) {
      return schema.getSchemaType() == MqlSchema.SchemaType.ARRAY;
   }

   /**
    * A map is an array whose item schema is a map-entry record; non-strict mode checks only that
    * shape, while strict mode also requires the ArrayMqlSchema's own map-entries flag, so a plain
    * array of key/value records is a map only when strict is false.
    */
   public static boolean isMap(MqlSchema schema, boolean strict) {
      return schema.getSchemaType() == MqlSchema.SchemaType.ARRAY && schema.getItemSchema() != null && isMapEntry(
            schema.getItemSchema()) && (!strict || ((ArrayMqlSchema) schema).isMapEntries());
   }

   public static boolean isArrayNotMap(MqlSchema schema) {
      return isArray(schema) && !isMap(schema, true);
   }

   /**
    * Only a record with exactly one key field of primitive type and exactly one value field
    * qualifies. For example {Key:string, VALUE:int} is an entry, while {key:string} lacks a value,
    * {key:record, value:int} has a non-primitive key, and any third field returns false.
    */
   public static boolean isMapEntry(MqlSchema schema) {
      if (schema.getSchemaType() == MqlSchema.SchemaType.RECORD) {
         RecordMqlSchema recordSchema = (RecordMqlSchema) schema;
         boolean hasKey = false;
         boolean hasValue = false;
         for (MqlSchemaField field : recordSchema.getFields()) {

            // A second field named key fails this test because hasKey is already set, then fails
            // the value test and lands in the else branch.
            if (isMapEntryKey(field) && !hasKey) {
               hasKey = true;
               if (!field.getSchema().getSchemaType().isPrimitive()) {
                  return false;
               }
            } else if (isMapEntryValue(field) && !hasValue) {
               hasValue = true;
            } else {
               return false;
            }
         }
         return hasKey && hasValue;
      }
      return false;
   }

   public static boolean isMapEntryKey(MqlSchemaField field) {
      return field.getName().toLowerCase().equals(MAP_ENTRY_KEY);
   }

   public static boolean isMapEntryValue(MqlSchemaField field) {
      return field.getName().toLowerCase().equals(MAP_ENTRY_VALUE);
   }

   /**
    * The key is always a string schema copied from the shared constant; the value schema is
    * attached as given.
    */
   public static RecordMqlSchema buildMapEntrySchema(MqlSchema valueSchema) {
      RecordMqlSchema mapEntrySchema = new RecordMqlSchema();

      MqlSchemaField keyField = new MqlSchemaField(MAP_ENTRY_KEY);
      keyField.setSchema(MqlSchemaConstants.STRING_SCHEMA.copy());
      mapEntrySchema.addField(keyField);

      MqlSchemaField valueField = new MqlSchemaField(MAP_ENTRY_VALUE);
      valueField.setSchema(valueSchema);
      mapEntrySchema.addField(valueField);
      
      return mapEntrySchema;
   }

   /**
    * The new array shares the map's item schema object; no map-entries flag is set on it here.
    */
   public static ArrayMqlSchema getMapEntriesSchema(ArrayMqlSchema mapSchema) {
      ArrayMqlSchema entriesSchema = new ArrayMqlSchema();
      entriesSchema.setItemSchema(mapSchema.getItemSchema());
      return entriesSchema;
   }

   /**
    * Accepts either an entry record or an array of entries under the non-strict map test; the
    * array case recurses once into its item record. Anything else throws.
    */
   public static MqlSchema getValueSchema(MqlSchema schema) {
      if (isMapEntry(schema)) {
         return ((RecordMqlSchema) schema).getField("value").getSchema();
      } else if (isMap(schema, false)) {
         ArrayMqlSchema arraySchema = (ArrayMqlSchema) schema;
         return getValueSchema(arraySchema.getItemSchema());
      }
      throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidMapEntry", schema));
   }

   /**
    * Non-arrays throw. A strict map yields the schema of its entries' value field; any other
    * array, including a non-strict map, yields its item schema unchanged.
    */
   public static MqlSchema getItemOrValueSchema(MqlSchema schema) {
      if (schema.getSchemaType() != MqlSchema.SchemaType.ARRAY) {
         throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
      }
      ArrayMqlSchema arraySchema = (ArrayMqlSchema) schema;
      return isMap(arraySchema, true) ? getValueSchema(arraySchema) : arraySchema.getItemSchema();
   }

   public static boolean isChoice(MqlSchema schema) {
      return schema.getSchemaType() == MqlSchema.SchemaType.CHOICE;
   }

   /**
    * Every alternative must be primitive; a choice with no alternatives passes the loop and
    * returns true.
    */
   public static boolean isChoiceOfPrimitive(MqlSchema schema) {
      if (isChoice(schema)) {
         ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) schema;
         for (MqlSchemaAlternative alternative : choiceMqlSchema.getAlternatives()) {
            if (!isPrimitive(alternative.getSchema())) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Same as isChoiceOfPrimitive, but enum alternatives are accepted too.
    */
   public static boolean isChoiceOfPrimitiveOrEnum(MqlSchema schema) {
      if (isChoice(schema)) {
         ChoiceMqlSchema choiceMqlSchema = (ChoiceMqlSchema) schema;
         for (MqlSchemaAlternative alternative : choiceMqlSchema.getAlternatives()) {
            if (!isPrimitive(alternative.getSchema()) && !isEnum(alternative.getSchema())) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * True only when some alternative is a reference whose id equals refId; the reference is
    * compared by id, not followed.
    */
   public static boolean hasRefAlternative(ChoiceMqlSchema choice, final String refId) {
      return choice.getAlternatives().stream().anyMatch(
            a -> a.getSchema().isRef() && ((RefMqlSchema) a.getSchema()).getRefId().equals(refId));
   }

   /**
    * The null check lets schemas with no type answer false instead of failing.
    */
   public static boolean isPrimitive(MqlSchema schema) {
      return schema.getSchemaType() != null && schema.getSchemaType().isPrimitive();
   }

   public static boolean isEnum(MqlSchema schema) {
      return schema.getSchemaType() != null && schema.getSchemaType().isEnum();
   }

   public static boolean isNumeric(MqlSchema schema) {
      return isDecimal(schema) || isDouble(schema) || isFloat(schema) || isInteger(schema) || isLong(schema);
   }

   /**
    * Unlike isNumeric, each has* test also looks inside a choice, so choice(STRING, LONG) has a
    * numeric type but is not numeric.
    */
   public static boolean hasNumeric(MqlSchema schema) {
      return hasDecimal(schema) || hasDouble(schema) || hasFloat(schema) || hasInteger(schema) || hasLong(schema);
   }

   public static boolean isDecimal(MqlSchema schema) {
      return isOfType(schema, MqlSchema.SchemaType.DECIMAL);
   }

   public static boolean hasDecimal(MqlSchema schema) {
      return hasType(schema, MqlSchema.SchemaType.DECIMAL);
   }

   public static boolean isDouble(MqlSchema schema) {
      return isOfType(schema, MqlSchema.SchemaType.DOUBLE);
   }

   public static boolean hasDouble(MqlSchema schema) {
      return hasType(schema, MqlSchema.SchemaType.DOUBLE);
   }

   public static boolean isFloat(MqlSchema schema) {
      return isOfType(schema, MqlSchema.SchemaType.FLOAT);
   }

   public static boolean hasFloat(MqlSchema schema) {
      return hasType(schema, MqlSchema.SchemaType.FLOAT);
   }

   public static boolean isLong(MqlSchema schema) {
      return isOfType(schema, MqlSchema.SchemaType.LONG);
   }

   public static boolean hasLong(MqlSchema schema) {
      return hasType(schema, MqlSchema.SchemaType.LONG);
   }

   public static boolean isInteger(MqlSchema schema) {
      return isOfType(schema, MqlSchema.SchemaType.INTEGER);
   }

   public static boolean hasInteger(MqlSchema schema) {
      return hasType(schema, MqlSchema.SchemaType.INTEGER);
   }

   public static boolean isString(MqlSchema schema) {
      return isOfType(schema, MqlSchema.SchemaType.STRING);
   }

   public static boolean isUnknown(MqlSchema schema) {
      return schema.getSchemaType() == MqlSchema.SchemaType.UNKNOWN;
   }

   public static boolean isNullOrUnknown(MqlSchema schema) {
      return schema == null || isUnknown(schema);
   }

   public static boolean isUnknownArray(MqlSchema schema) {
      // The cast runs only after isUnknown has passed, because && stops at the first false.
      return isUnknown(schema) && ((UnknownMqlSchema) schema).isUnknownArray();
   }

   public static boolean isUnknownMap(MqlSchema schema) {
      return isUnknown(schema) && ((UnknownMqlSchema) schema).isUnknownMap();
   }

   /**
    * Walks records, arrays and choices depth first and stops at the first UNKNOWN; references and
    * every other type answer false without being followed.
    */
   public static boolean hasUnknown(MqlSchema schema) {
      switch (schema.getSchemaType()) {
      case UNKNOWN:
         return true;
      case RECORD:
         return hasUnknown((RecordMqlSchema) schema);
      case ARRAY:
         return hasUnknown((ArrayMqlSchema) schema);
      case CHOICE:
         return hasUnknown((ChoiceMqlSchema) schema);
      default:
         break;
      }
      return false;
   }

   private static boolean hasUnknown(RecordMqlSchema recordSchema) {
      for (MqlSchemaField field : recordSchema.getFields()) {
         if (hasUnknown(field.getSchema())) {
            return true;
         }
      }
      return false;
   }

   private static boolean hasUnknown(ArrayMqlSchema arraySchema) {
      return hasUnknown(arraySchema.getItemSchema());
   }

   private static boolean hasUnknown(ChoiceMqlSchema choiceSchema) {
      for (MqlSchemaAlternative alt : choiceSchema.getAlternatives()) {
         if (hasUnknown(alt.getSchema())) {
            return true;
         }
      }
      return false;
   }

   public static boolean isRef(MqlSchema schema) {
      return schema != null && schema.getSchemaType() == MqlSchema.SchemaType.REF;
   }

   public static MqlSchema getReferencedSchema(RefMqlSchema schema) {
      return getReferencedSchema(schema, false);
   }

   public static MqlSchema getReferencedSchema(RefMqlSchema schema, boolean expand) {
      return schema.getRefSchema(expand);
   }

   public static MqlSchema unref(MqlSchema schema) {
      return unref(schema, false);
   }

   /**
    * Non-references, and null, are returned as they are, since isRef answers false for null.
    */
   public static MqlSchema unref(MqlSchema schema, boolean expand) {
      return isRef(schema) ? getReferencedSchema((RefMqlSchema) schema, expand) : schema;
   }

   public static boolean isOfType(MqlSchema schema, MqlSchema.SchemaType type) {
      return schema.getSchemaType() == type;
   }

   /**
    * A choice counts when any of its alternatives has the type, e.g. choice(INTEGER, DOUBLE) has
    * DOUBLE but is not of type DOUBLE.
    */
   public static boolean hasType(MqlSchema schema, MqlSchema.SchemaType type) {
      return isOfType(schema, type) || (isChoice(schema) && ((ChoiceMqlSchema) schema).hasType(type));
   }
   
   /**
    * Compares only SchemaType values, so two records with different fields still match.
    */
   public static boolean isOneOfSchemaType(MqlSchema mqlSchema, MqlSchema... mqlSchemas) {
      return Arrays.stream(mqlSchemas).anyMatch(s -> s.getSchemaType() == mqlSchema.getSchemaType());
   }

   public static final MqlSchema choiceOf(MqlSchema... types) {
      return new ChoiceMqlSchema(types);
   }

   /**
    * An existing choice is returned as the same object, not a copy.
    */
   public static final MqlSchema convertToChoice(MqlSchema schema) {
      if (schema.getSchemaType() == MqlSchema.SchemaType.CHOICE) {
         return schema;
      }
      return new ChoiceMqlSchema(schema);
   }

   /**
    * Two decimals merge into one decimal: with both scales defined the larger wins (scale 2 and 4
    * give 4), otherwise the scale is left undefined. Equal schemas return the first. Any other
    * pair becomes a choice; when schema1 is already a choice, that same object receives schema2,
    * so callers see it modified.
    */
   public static final MqlSchema convertToChoiceIfNeededAndAppend(MqlSchema schema1, MqlSchema schema2) {
      if (isDecimal(schema1) && isDecimal(schema2)) {
         // merge the scale to be the max of the 2 BigDecimals
         if (((PrimitiveMqlSchema) schema1).isScaleDefined() && ((PrimitiveMqlSchema) schema2).isScaleDefined()) {
            return MqlSchemaConstants.createDecimalSchema(maxScale(schema1, schema2));
         } else {
            return MqlSchemaConstants.createDecimalSchema();
         }
      } else if (schema1.equals(schema2)) {
         return schema1;
      } else {
         // convert to a choice of the 2 types
         ChoiceMqlSchema choice = (ChoiceMqlSchema) convertToChoice(schema1);
         if (!choice.hasSchema(schema2)) {
            choice.addSchema(schema2);
         }
         return choice;
      }
   }

   /**
    * Returns null when the choice has no alternatives or only NULL ones.
    */
   public static final MqlSchemaAlternative getFirstNotNullAlternative(ChoiceMqlSchema choiceMqlSchema) {
      for (MqlSchemaAlternative alternative : choiceMqlSchema.getAlternatives()) {
         if (alternative.getSchema().getSchemaType() != MqlSchema.SchemaType.NULL) {
            return alternative;
         }
      }
      return null;
   }

   /*
    * Function to merge different schema for an arithmetic operation, taking the most precise numeric type found.
    * Returns null when no numeric type is found, unless both schemas are unknown.
    */
   private static MqlSchema mergeNumericSchema(MqlSchema schema1, MqlSchema schema2) {
      // The first test that succeeds fixes the result, so precedence is decimal, double, float,
      // long, integer; e.g. choice(INTEGER, DOUBLE) with LONG gives DOUBLE because hasDouble looks
      // into the choice.
      if (hasDecimal(schema1) || hasDecimal(schema2)) {
         return MqlSchemaConstants.createDecimalSchema();
      } else if (hasDouble(schema1) || hasDouble(schema2)) {
         return MqlSchemaConstants.DOUBLE_SCHEMA;
      } else if (hasFloat(schema1) || hasFloat(schema2)) {
         return MqlSchemaConstants.FLOAT_SCHEMA;
      } else if (hasLong(schema1) || hasLong(schema2)) {
         return MqlSchemaConstants.LONG_SCHEMA;
      } else if (hasInteger(schema1) || hasInteger(schema2)) {
         return MqlSchemaConstants.INTEGER_SCHEMA;
      } else if (isUnknown(schema1) && isUnknown(schema2)) {
         return MqlSchemaConstants.getUnknownSchema();
      }
      return null;
   }

   /*
    * Function to merge different schema for an arithmetic operation with divide. Divide is slightly different than
    * other operations: long operands give a Double and integer operands give a Float.
    * 
    * Returns null when no numeric type is found, unless both schemas are unknown.
    */
   private static MqlSchema mergeNumericSchemaForDivide(MqlSchema schema1, MqlSchema schema2) {
      if (hasDecimal(schema1) || hasDecimal(schema2)) {
         return MqlSchemaConstants.createDecimalSchema();
      } else if (hasDouble(schema1) || hasDouble(schema2)) {
         return MqlSchemaConstants.DOUBLE_SCHEMA;
      } else if (hasFloat(schema1) || hasFloat(schema2)) {
         // at this point both could not be Double;
         return MqlSchemaConstants.FLOAT_SCHEMA;
      } else if (hasLong(schema1) || hasLong(schema2)) {
         // at this point both could not be Float neither;
         return MqlSchemaConstants.DOUBLE_SCHEMA;
      } else if (hasInteger(schema1) || hasInteger(schema2)) {
         return MqlSchemaConstants.FLOAT_SCHEMA;
      } else if (isUnknown(schema1) && isUnknown(schema2)) {
         return MqlSchemaConstants.getUnknownSchema();
      }
      return null;
   }

   /**
    * MIN and MAX operator also rely on Most numeric, but is different than Simple arithmetic op
    */
   public static MqlSchema minMaxOp(MqlSchema schema1, MqlSchema schema2) {
      // Non-numeric operands, such as two strings, yield INTEGER here instead of the null that
      // arithmeticOp rejects.
      MqlSchema mergedSchema = mergeNumericSchema(schema1, schema2);
      // the default merged type when there are no numeric operand is INTEGER
      if (mergedSchema == null) {
         mergedSchema = MqlSchemaConstants.INTEGER_SCHEMA;
      }
      // just take the same operation as addition (+) to calculate the scale of Big Decimal
      updateScale(mergedSchema, ELNodeType.PLUS, schema1, schema2);
      return mergedSchema;
   }

   /**
    * The MIN and MAX type of two or more schemas: each one in turn is combined with the type of
    * those before it.
    */
   public static MqlSchema minMaxOp(MqlSchema... schemas) {
      // Needs at least two schemas; fewer makes the index schemas[1] throw. Three schemas INTEGER,
      // LONG, DOUBLE fold to LONG, then DOUBLE.
      MqlSchema mergedSchema = minMaxOp(schemas[0], schemas[1]);
      for (int i = 2; i < schemas.length; i++) {
         mergedSchema = minMaxOp(mergedSchema, schemas[i]);
      }
      return mergedSchema;
   }

   /**
    * Picks the widened type for the operator, throws when neither operand is numeric nor both
    * unknown, then fixes a decimal result's scale. For example MULTIPLY of decimal(2) and
    * decimal(3) gives decimal(5), PLUS gives decimal(3), and DIVIDE of two LONGs gives DOUBLE.
    */
   public static MqlSchema arithmeticOp(ELNodeType opType, MqlSchema schema1, MqlSchema schema2) {
      MqlSchema mergedSchema = null;
      if (opType == ELNodeType.DIVIDE) {
         mergedSchema = mergeNumericSchemaForDivide(schema1, schema2);
      } else {
         mergedSchema = mergeNumericSchema(schema1, schema2);
      }
      if (mergedSchema == null) {
         throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidArithmeticOp"));
      }
      updateScale(mergedSchema, opType, schema1, schema2);
      return mergedSchema;
   }

   /**
    * Integer.MAX_VALUE stands for an undefined scale; setScale skips that value, so the result
    * keeps no scale when neither side defines one.
    */
   private static int maxScale(MqlSchema schema1, MqlSchema schema2) {
      PrimitiveMqlSchema primSchema1 = (PrimitiveMqlSchema) schema1;
      PrimitiveMqlSchema primSchema2 = (PrimitiveMqlSchema) schema2;
      if (primSchema1.isScaleDefined() && primSchema2.isScaleDefined()) {
         return Math.max(primSchema1.getScale(), primSchema2.getScale());
      } else if (primSchema1.isScaleDefined()) {
         return primSchema1.getScale();
      } else if (primSchema2.isScaleDefined()) {
         return primSchema2.getScale();
      }
      return Integer.MAX_VALUE;
   }

   /**
    * Multiplication adds scales, e.g. 2 and 3 give 5; with one scale defined that one is used, and
    * with none the undefined marker is returned.
    */
   private static int addScales(MqlSchema schema1, MqlSchema schema2) {
      PrimitiveMqlSchema primSchema1 = (PrimitiveMqlSchema) schema1;
      PrimitiveMqlSchema primSchema2 = (PrimitiveMqlSchema) schema2;
      if (primSchema1.isScaleDefined() && primSchema2.isScaleDefined()) {
         return primSchema1.getScale() + primSchema2.getScale();
      } else if (primSchema1.isScaleDefined()) {
         return primSchema1.getScale();
      } else if (primSchema2.isScaleDefined()) {
         return primSchema2.getScale();
      }
      return Integer.MAX_VALUE;
   }

   /**
    * Only a decimal result is touched, and mergedSchema is decimal only when it comes from
    * createDecimalSchema, never from one of the other constant fields. An operand that is a choice
    * holding a decimal is not a decimal here, so its scale is ignored.
    */
   private static void updateScale(MqlSchema mergedSchema, ELNodeType opType, MqlSchema schema1, MqlSchema schema2) {
      // set the scale to be the max of the 2 BigDecimals
      if (isDecimal(mergedSchema)) {
         // Scale rules depend on the operator only when both operands are plain decimals; with one
         // decimal side its scale is copied.
         if (isDecimal(schema1) && isDecimal(schema2)) {
            // meaning both are Decimals but the operation could have returned other types
            int mergedScale = 0;
            switch (opType) {
            case PLUS:
            case MINUS:
            case MODULO:
               // The result scale is the larger operand scale.
               mergedScale = maxScale(schema1, schema2);
               break;
            case MULTIPLY:
               mergedScale = addScales(schema1, schema2);
               break;
            case DIVIDE:
               mergedScale = Integer.MAX_VALUE;// the default undefined scale
               break;
            default:
               mergedScale = maxScale(schema1, schema2);
               break;
            }
            setScale(mergedSchema, mergedScale);
         } else if (isDecimal(schema1)) {
            int scale = getScale(schema1);
            if (ELNodeType.DIVIDE.equals(opType)) {
               scale = Integer.MAX_VALUE;
            }
            setScale(mergedSchema, scale);
         } else if (isDecimal(schema2)) {
            int scale = getScale(schema2);
            if (ELNodeType.DIVIDE.equals(opType)) {
               scale = Integer.MAX_VALUE;
            }
            setScale(mergedSchema, scale);
         } ;
      }
   }

   /**
    * Leaving the scale unset is how an undefined scale is expressed; the cast assumes a primitive
    * schema.
    */
   private static void setScale(MqlSchema schema, int scale) {
      if (scale != Integer.MAX_VALUE) {
         ((PrimitiveMqlSchema) schema).setScale(scale);
      }
   }

   /**
    * Returns the undefined marker so the caller's setScale call becomes a no-op.
    */
   private static int getScale(MqlSchema schema) {
      PrimitiveMqlSchema primMqlSchema = (PrimitiveMqlSchema) schema;
      if (primMqlSchema.isScaleDefined()) {
         return primMqlSchema.getScale();
      }
      return Integer.MAX_VALUE;
   }

   /**
    * Type-level variant with the same precedence as mergeNumericSchema, but with no divide rule
    * and no unknown case; any pair without a numeric type throws.
    */
   public static MqlSchema.SchemaType arithmeticOp(final MqlSchema.SchemaType type1, final MqlSchema.SchemaType type2) {
      if (type1.isDecimal() || type2.isDecimal()) {
         return MqlSchema.SchemaType.DECIMAL;
      } else if (type1.isDouble() || type2.isDouble()) {
         return MqlSchema.SchemaType.DOUBLE;
      } else if (type1.isFloat() || type2.isFloat()) {
         return MqlSchema.SchemaType.FLOAT;
      } else if (type1.isLong() || type2.isLong()) {
         return MqlSchema.SchemaType.LONG;
      } else if (type1.isInteger() || type2.isInteger()) {
         return MqlSchema.SchemaType.INTEGER;
      }
      throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidArithmeticOp"));
   }

   /**
    * One type maps to its schema; several types map each one through this method and wrap them in
    * a choice in the given order. Unsupported single types throw.
    */
   public static final MqlSchema get(ExprValueType... types) {
      if (types.length == 1) {
         switch (types[0]) {
         case BOOLEAN:
            return MqlSchemaConstants.BOOLEAN_SCHEMA;
         case BYTES:
            return MqlSchemaConstants.BYTES_SCHEMA;
         case DATE:
            return MqlSchemaConstants.DATE_SCHEMA;
         case DATETIME:
            return MqlSchemaConstants.DATETIME_SCHEMA;
         case BIGDECIMAL:
            // Decimal gets its schema from createDecimalSchema rather than from a constant field.
            return MqlSchemaConstants.createDecimalSchema();
         case DOUBLE:
            return MqlSchemaConstants.DOUBLE_SCHEMA;
         case FLOAT:
            return MqlSchemaConstants.FLOAT_SCHEMA;
         case INTEGER:
            return MqlSchemaConstants.INTEGER_SCHEMA;
         case LONG:
            return MqlSchemaConstants.LONG_SCHEMA;
         case NULL:
            return MqlSchemaConstants.NULL_SCHEMA;
         case STRING:
            return MqlSchemaConstants.STRING_SCHEMA;
         case TIME:
            return MqlSchemaConstants.TIME_SCHEMA;
         default:
            break;
         }
         throw new MqlSchemaException(
               Messages.getMessage("MqlSchema.unsupportedPrimitiveType", types[0]));
      }
      // An empty argument list also reaches this path and builds a choice from an empty array.
      MqlSchema[] choiceTypes = new MqlSchema[types.length];
      for (int i = 0; i < types.length; i++) {
         choiceTypes[i] = get(types[i]);
      }
      return choiceOf(choiceTypes);
   }

   /**
    * Returns the appropriate ExprValueType for the given MqlSchema.
    * 
    * @param mqlSchema    schema
    * @return             corresponding ExprValueType
    */
   public static final ExprValueType getExprValueType(MqlSchema mqlSchema) {
      MqlSchema.SchemaType schemaType = mqlSchema.getSchemaType();
      switch (schemaType) {
      case BOOLEAN:
         return ExprValueType.BOOLEAN;
      case BYTES:
         return ExprValueType.BYTES;
      case DATE:
         return ExprValueType.DATE;
      case DATETIME:
         return ExprValueType.DATETIME;
      case DECIMAL:
         return ExprValueType.BIGDECIMAL;
      case DOUBLE:
         return ExprValueType.DOUBLE;
      case FLOAT:
         return ExprValueType.FLOAT;
      case INTEGER:
         return ExprValueType.INTEGER;
      case LONG:
         return ExprValueType.LONG;
      case NULL:
         return ExprValueType.NULL;
      case STRING:
         return ExprValueType.STRING;
      case TIME:
         return ExprValueType.TIME;
      // Types with no value counterpart, such as records, arrays or choices, throw.
      default:
         throw new MqlSchemaException(Messages.getMessage("MqlSchema.noValueTypeForSchema", schemaType));
      }

   }

   /*
    * Returns the corresponding SchemaType of the given primitive value.
    */
   public static final MqlSchema.SchemaType getTypeFromValue(Object value) {
      // Only these Java classes are recognised; anything else, including collections and
      // ByteBuffer, throws.
      if (value == null) {
         return MqlSchema.SchemaType.NULL;
      } else if (value instanceof Boolean) {
         return MqlSchema.SchemaType.BOOLEAN;
      } else if (value instanceof Long) {
         return MqlSchema.SchemaType.LONG;
      } else if (value instanceof Integer) {
         return MqlSchema.SchemaType.INTEGER;
      } else if (value instanceof BigDecimal) {
         return MqlSchema.SchemaType.DECIMAL;
      } else if (value instanceof Double) {
         return MqlSchema.SchemaType.DOUBLE;
      } else if (value instanceof Float) {
         return MqlSchema.SchemaType.FLOAT;
      } else if (value instanceof String) {
         return MqlSchema.SchemaType.STRING;
      } else if (value instanceof OffsetDateTime) {
         return MqlSchema.SchemaType.DATETIME;
      } else if (value instanceof LocalDate) {
         return MqlSchema.SchemaType.DATE;
      } else if (value instanceof LocalTime) {
         return MqlSchema.SchemaType.TIME;
      } else if (value instanceof byte[]) {
         return MqlSchema.SchemaType.BYTES;
      }

      throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupportedPrimitiveValue", value));
   }

   /**
    * Maps a runtime value to its schema through getTypeFromValue, which throws first for
    * unsupported values. A BigDecimal keeps its own scale, so new BigDecimal("1.50") yields a
    * decimal schema with scale 2.
    */
   public static final MqlSchema getMqlSchemaFromValue(Object value) {
      MqlSchema.SchemaType type = getTypeFromValue(value);
      switch (type) {
      case UNKNOWN:
         return MqlSchemaConstants.getUnknownSchema();
      case BOOLEAN:
         return MqlSchemaConstants.BOOLEAN_SCHEMA;
      case BYTES:
         return MqlSchemaConstants.BYTES_SCHEMA;
      case DATE:
         return MqlSchemaConstants.DATE_SCHEMA;
      case DATETIME:
         return MqlSchemaConstants.DATETIME_SCHEMA;
      case DECIMAL:
         BigDecimal bigDecimalValue = (BigDecimal) value;
         return MqlSchemaConstants.createDecimalSchema(bigDecimalValue.scale());
      case DOUBLE:
         return MqlSchemaConstants.DOUBLE_SCHEMA;
      case FLOAT:
         return MqlSchemaConstants.FLOAT_SCHEMA;
      case INTEGER:
         return MqlSchemaConstants.INTEGER_SCHEMA;
      case LONG:
         return MqlSchemaConstants.LONG_SCHEMA;
      case NULL:
         return MqlSchemaConstants.NULL_SCHEMA;
      case STRING:
         return MqlSchemaConstants.STRING_SCHEMA;
      case TIME:
         return MqlSchemaConstants.TIME_SCHEMA;
      default:
         break;

      }
      throw new MqlSchemaException(Messages.getMessage("MqlSchema.unsupportedPrimitiveValue", value));
   }

   /**
    * Every argument must be primitive or the call throws. Duplicates, as judged by equals and
    * hashCode, collapse, so a single distinct schema is returned as is; otherwise the choice
    * follows HashSet iteration order, not argument order.
    */
   public static MqlSchema mergePrimitives(MqlSchema... schemas) {
      Set<MqlSchema> primitiveSchemas = new HashSet<>();
      for (MqlSchema schema : schemas) {
         if (!isPrimitive(schema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalid"));
         }
         primitiveSchemas.add(schema);
      }
      if (primitiveSchemas.size() == 1) {
         return primitiveSchemas.iterator().next();
      }
      return choiceOf(primitiveSchemas.toArray(new MqlSchema[primitiveSchemas.size()]));
   }

   /**
    * Arguments alternate field name and field schema; a trailing odd argument is ignored, and a
    * wrong type in either position throws ClassCastException.
    */
   public static RecordMqlSchema buildRecordMqlSchema(Object... args) {
      RecordMqlSchema recordMqlSchema = new RecordMqlSchema();
      int size = args.length;
      for (int i = 0; i < size / 2; i++) {
         recordMqlSchema.addField((String) args[i * 2], (MqlSchema) args[i * 2 + 1]);
      }
      return recordMqlSchema;
   }

   /**
    * Folds each argument into the item schema through convertToChoiceIfNeededAndAppend, so
    * INTEGER, STRING, INTEGER gives choice(INTEGER, STRING). With no arguments the item schema
    * stays null.
    */
   public static ArrayMqlSchema buildArrayMqlSchema(MqlSchema... argSchemas) {
      ArrayMqlSchema arraySchema = new ArrayMqlSchema();
      MqlSchema itemSchema = null;
      for (MqlSchema argSchema : argSchemas) {
         if (itemSchema == null) {
            itemSchema = argSchema;
         } else {
            // convert to a choice if types are different
            itemSchema = convertToChoiceIfNeededAndAppend(itemSchema, argSchema);
         }
      }
      arraySchema.setItemSchema(itemSchema);
      return arraySchema;
   }

   public static ArrayMqlSchema buildArraySchemaFromELNodes(ELNode... nodes) {
      ArrayMqlSchema arraySchema = new ArrayMqlSchema();
      MqlSchema itemSchema = buildArrayItemSchemaFromELNodes(nodes);
      arraySchema.setItemSchema(itemSchema);
      return arraySchema;
   }

   /**
    * Nodes that carry no MQL schema are skipped; if none do, the result is null.
    */
   public static MqlSchema buildArrayItemSchemaFromELNodes(ELNode... nodes) {
      MqlSchema itemSchema = null;
      for (ELNode node : nodes) {
         if (node instanceof ELNodeWithMqlSchema) {
            MqlSchema argSchema = ((ELNodeWithMqlSchema) node).getMqlSchema();
            if (itemSchema == null) {
               itemSchema = argSchema;
            } else {
               // convert to a choice if types are different
               itemSchema = convertToChoiceIfNeededAndAppend(itemSchema, argSchema);
            }
         }
      }
      return itemSchema;
   }

   public static ChoiceMqlSchema filterAlternatives(ChoiceMqlSchema choiceMqlSchema, Predicate<MqlSchema> predicate) {
      return filterAlternatives(choiceMqlSchema, predicate, false, false);
   }

   public static ChoiceMqlSchema filterAlternativesUnref(ChoiceMqlSchema choiceMqlSchema, Predicate<MqlSchema> predicate,
         boolean expand) {
      return filterAlternatives(choiceMqlSchema, predicate, true, expand);
   }

   /**
    * With unref set, references are resolved before the predicate sees them, and the resolved
    * schemas go into the result. Returns null rather than an empty choice when nothing matches.
    */
   private static ChoiceMqlSchema filterAlternatives(ChoiceMqlSchema choiceMqlSchema, Predicate<MqlSchema> predicate,
         boolean unref, boolean expand) {
      Stream<MqlSchema> stream = choiceMqlSchema.getAlternatives().stream().map(alt -> alt.getSchema());
      if (unref) {
         stream = stream.map(s -> unref(s, expand));
      }
      List<MqlSchema> schemaList = stream.filter(predicate).collect(Collectors.toList());
      if (!schemaList.isEmpty()) {
         ChoiceMqlSchema resultSchema = new ChoiceMqlSchema();
         for (MqlSchema schema : schemaList) {
            resultSchema.addSchema(schema);
         }
         return resultSchema;
      }
      return null;
   }

   public static boolean hasSingleFilteredAlternative(ChoiceMqlSchema choiceMqlSchema, Predicate<MqlSchema> predicate) {
      return hasSingleFilteredAlternative(choiceMqlSchema, predicate, false, false);
   }

   public static boolean hasSingleFilteredAlternativeUnref(ChoiceMqlSchema choiceMqlSchema, Predicate<MqlSchema> predicate,
         boolean expand) {
      return hasSingleFilteredAlternative(choiceMqlSchema, predicate, true, expand);
   }

   /**
    * True only when exactly one alternative passes the predicate, after optional unreferencing.
    */
   private static boolean hasSingleFilteredAlternative(ChoiceMqlSchema choiceMqlSchema, Predicate<MqlSchema> predicate,
         boolean unref, boolean expand) {
      Stream<MqlSchema> stream = choiceMqlSchema.getAlternatives().stream().map(alt -> alt.getSchema());
      if (unref) {
         stream = stream.map(s -> unref(s, expand));
      }
      return stream.filter(predicate).count() == 1;
   }

   public static int getAlternativeIndex(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema) {
      return getAlternativeIndex(choiceMqlSchema, valueMqlSchema, false);
   }

   /**
    * Two passes over the choice types: first with the default compatibility rules, then with
    * primitive compatibility switched on, so an exact match anywhere wins over a primitive one
    * earlier in the list. Returns -1 when neither pass matches.
    */
   public static int getAlternativeIndex(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema,
         boolean checkValueAgainstChoice) {
      MqlSchemaCompatibility schemaCompatibility = new MqlSchemaCompatibility();
      schemaCompatibility.setCheckValueAgainstChoice(checkValueAgainstChoice);

      List<MqlSchema> choiceTypes = choiceMqlSchema.getChoiceTypes();
      for (int i = 0; i < choiceTypes.size(); i++) {
         if (schemaCompatibility.areCompatible(choiceTypes.get(i), valueMqlSchema)) {
            return i;
         }
      }
      // check with compatible from primitive type
      schemaCompatibility.setPrimitiveAreCompatible(true);
      for (int i = 0; i < choiceTypes.size(); i++) {
         if (schemaCompatibility.areCompatible(choiceTypes.get(i), valueMqlSchema)) {
            return i;
         }
      }
      // index not found
      return -1;
   }

   /**
    * Keeps the alternatives whose schema is not a reference, in their original order.
    */
   public static List<MqlSchemaAlternative> getNoRefAlternatives(ChoiceMqlSchema choice) {
      return choice.getAlternatives().stream().filter(a -> !isRef(a.getSchema())).collect(Collectors.toList());
   }

   public static List<MqlSchemaAlternative> getRefAlternatives(ChoiceMqlSchema choice) {
      return choice.getAlternatives().stream().filter(a -> isRef(a.getSchema())).collect(Collectors.toList());
   }

   /**
    * Both schemas must be decimal; otherwise the value passes through. A BigDecimal is encoded
    * with the field's Avro schema, and a ByteBuffer is first decoded with the value's schema and
    * then re-encoded with the field's, so the bytes take on the field's scale.
    */
   public static Object decimalToBytesWithFieldSchema(Object value, MqlSchema valueMqlSchema, MqlSchema fieldMqlSchema) {
      if (isDecimal(valueMqlSchema) && isDecimal(fieldMqlSchema)) {
         if (value instanceof BigDecimal) {
            return AvroUtils.decimalToBytes((BigDecimal) value, fieldMqlSchema.getSchema(Schema.class));
         }
         else if (value instanceof ByteBuffer) {
            BigDecimal bigDecimal = AvroUtils.bytesToDecimal((ByteBuffer) value, valueMqlSchema.getSchema(Schema.class));
            return AvroUtils.decimalToBytes(bigDecimal, fieldMqlSchema.getSchema(Schema.class));
         }
      }
      return value;
   }

   /**
    * Returns the schema itself when its type matches, the matching alternative when it is a
    * choice, and null otherwise or for a null schema.
    */
   public static MqlSchema getSchemaWithType(MqlSchema mqlSchema, MqlSchema.SchemaType type) {
      if (mqlSchema != null) {
         if (mqlSchema.getSchemaType().equals(type)) {
            return mqlSchema;
         } else if (isChoice(mqlSchema)) {
            return ((ChoiceMqlSchema) mqlSchema).getAlternativeSchemaWithType(type);
         }
      }
      return null;
   }

   /**
    * Equal schemas match at once; otherwise references are resolved one side at a time without
    * expansion and compared again, so chains of references are followed until both sides match or
    * neither is a reference.
    */
   public static boolean areSchemaEquivalent(MqlSchema schema1, MqlSchema schema2) {
      if (schema1.equals(schema2)) {
         return true;
      } else if (isRef(schema1)) {
         // unref
         MqlSchema refedSchema1 = getReferencedSchema((RefMqlSchema) schema1);
         return areSchemaEquivalent(refedSchema1, schema2);
      } else if (isRef(schema2)) {
         // unref
         MqlSchema refedSchema2 = getReferencedSchema((RefMqlSchema) schema2);
         return areSchemaEquivalent(schema1, refedSchema2);
      }
      return false;
   }

   /**
    * Try to find the best alternative using the following order:
    * <ol>
    * <li>check if exact type available</li>
    * <li>check if compatible numeric type available</li>
    * <li>return the string alternative</li>
    * </ol>
    * <p>
    * Compatible numerics are:
    * <ul>
    * <li>DECIMAL: DOUBLE, FLOAT, LONG, INTEGER</li>
    * <li>DOUBLE: DECIMAL, FLOAT, LONG, INTEGER</li>
    * <li>FLOAT: DECIMAL, DOUBLE, INTEGER, LONG</li>
    * <li>LONG: DECIMAL, DOUBLE, INTEGER, FLOAT</li>
    * <li>INTEGER: LONG, DECIMAL, DOUBLE, FLOAT</li>
    * </ul>
    * 
    * @param choiceMqlSchema the choice
    * @param schema          the schema to look for
    * @return the best alternative
    */
   public static MqlSchemaAlternative getBestAlternative(ChoiceMqlSchema choiceMqlSchema, MqlSchema schema) {
      // An exact type wins; otherwise numeric types try their listed fallbacks in order, then
      // STRING. For example INTEGER against choice(STRING, DOUBLE) skips LONG and DECIMAL and
      // returns the DOUBLE alternative, while BOOLEAN against the same choice returns STRING; null
      // comes back when no string alternative exists.
      if (choiceMqlSchema.hasType(schema.getSchemaType())) {
         return choiceMqlSchema.getAlternativeWithType(schema.getSchemaType());
      } else {
         MqlSchemaAlternative alternative = null;
         switch (schema.getSchemaType()) {
         case DECIMAL:
            alternative = getAlternative(choiceMqlSchema, MqlSchema.SchemaType.DOUBLE, MqlSchema.SchemaType.FLOAT,
                  MqlSchema.SchemaType.LONG, MqlSchema.SchemaType.INTEGER);
            break;
         case DOUBLE:
            alternative = getAlternative(choiceMqlSchema, MqlSchema.SchemaType.DECIMAL, MqlSchema.SchemaType.FLOAT,
                  MqlSchema.SchemaType.LONG, MqlSchema.SchemaType.INTEGER);
            break;
         case FLOAT:
            alternative = getAlternative(choiceMqlSchema, MqlSchema.SchemaType.DECIMAL, MqlSchema.SchemaType.DOUBLE,
                  MqlSchema.SchemaType.INTEGER, MqlSchema.SchemaType.LONG);
            break;
         case INTEGER:
            alternative = getAlternative(choiceMqlSchema, MqlSchema.SchemaType.LONG, MqlSchema.SchemaType.DECIMAL,
                  MqlSchema.SchemaType.DOUBLE, MqlSchema.SchemaType.FLOAT);
            break;
         case LONG:
            alternative = getAlternative(choiceMqlSchema, MqlSchema.SchemaType.DECIMAL, MqlSchema.SchemaType.DOUBLE,
                  MqlSchema.SchemaType.INTEGER, MqlSchema.SchemaType.FLOAT);
            break;
         default:
            break;
         }
         if (alternative == null) {
            alternative = getAlternative(choiceMqlSchema, MqlSchema.SchemaType.STRING);
         }
         return alternative;
      }
   }

   /**
    * Returns the alternative for the first listed type the choice holds, so argument order sets
    * priority; null when none is present.
    */
   private static MqlSchemaAlternative getAlternative(ChoiceMqlSchema choiceMqlSchema, MqlSchema.SchemaType... types) {
      for (MqlSchema.SchemaType type : types) {
         if (choiceMqlSchema.hasType(type)) {
            return choiceMqlSchema.getAlternativeWithType(type);
         }
      }
      return null;
   }

}
