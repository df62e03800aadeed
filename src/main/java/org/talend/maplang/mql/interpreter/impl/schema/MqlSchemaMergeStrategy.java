/*
 * Merges two schemas into one new schema, written through an InternalMqlSchemaBuilder; the public
 * entry point returns null when the two can't be combined. Schemas of the same type are merged by
 * structure. Arrays merge by their item schemas, records by their fields when enough names are
 * shared, choices by adding new alternatives, references when their ids are equal, and primitives
 * by rebuilding the type. Schemas of different types, or structural failures, become a choice
 * schema only when createChoice is set. Array and record merges write into a scratch builder first
 * and replay its root into the caller's builder only on success, because a failed merge can leave
 * a half-built record behind.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

public class MqlSchemaMergeStrategy {

  /**
   * Minimum share of common fields, measured over the union of both records' field names, for two
   * records to be merged. At 0.5, records sharing 2 of 4 distinct names still merge.
   */
  private static final float DEFAULT_COMMON_FIELDS_LIMIT = 0.5f;

  private MqlInterpreterContext context;

  public MqlSchemaMergeStrategy(MqlInterpreterContext context) {
    this.context = context;
  }

  /**
   * Read on every record merge, so a call to setCommonFieldsLimit affects every merge started
   * afterwards, nested records included.
   */
  private float commonFieldsLimit = DEFAULT_COMMON_FIELDS_LIMIT;

  public void setCommonFieldsLimit(float commonFieldsLimit) {
    this.commonFieldsLimit = commonFieldsLimit;
  }

  public MqlSchema merge(MqlSchema schema1, MqlSchema schema2) {
    return merge(schema1, schema2, false);
  }

  /**
   * With createChoice true, every branch of the protected merge ends in true or throws on an
   * unknown type, so null is returned only when createChoice is false.
   */
  public MqlSchema merge(MqlSchema schema1, MqlSchema schema2, boolean createChoice) {
    InternalMqlSchemaBuilder mqlSchemaBuilder = new InternalMqlSchemaBuilder(context);
    boolean merged = merge(schema1, schema2, mqlSchemaBuilder, createChoice);
    return merged ? mqlSchemaBuilder.getRootMqlSchema() : null;
  }

  /**
   * Returns whether a merged schema was written into mqlSchemaBuilder. On false nothing has been
   * written there, which lets mergeInChoice and mergeRecord discard the attempt.
   */
  protected boolean merge(MqlSchema schema1,
          MqlSchema schema2,
          InternalMqlSchemaBuilder mqlSchemaBuilder,
          boolean createChoice) {

    SchemaType schemaType1 = schema1.getSchemaType();
    SchemaType schemaType2 = schema2.getSchemaType();

    // Unknown schemas are rejected before types are compared, so an unknown schema paired with a
    // choice throws rather than becoming an alternative.
    if (schemaType1.isUnknown() || schemaType2.isUnknown()) {
      throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotMergeUnknownSchema"));
    }

    // A choice on either side absorbs the other schema; only two non-choice schemas of different
    // types get a fresh two-alternative choice.
    if (schemaType1 != schemaType2) {
      if (createChoice) {
        if (schemaType1 == SchemaType.CHOICE) {
          mergeInChoice((ChoiceMqlSchema) schema1, schema2, mqlSchemaBuilder);
        } else if (schemaType2 == SchemaType.CHOICE) {
          mergeInChoice((ChoiceMqlSchema) schema2, schema1, mqlSchemaBuilder);
        } else {
          createChoice(schema1, schema2, mqlSchemaBuilder);
        }
        return true;
      } else {
        return false;
      }
    }

    boolean merged = false;

    switch (schemaType1) {

      case ARRAY:
        // A fresh builder for each attempt means that if the item merge fails, the partial array
        // is discarded and createChoice can still write cleanly to the caller's builder.
        InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);
        merged = mergeArray((ArrayMqlSchema) schema1,
                (ArrayMqlSchema) schema2,
                builder,
                createChoice);
        if (merged) {
          mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
        } else if (createChoice) {
          merged = createChoice(schema1, schema2, mqlSchemaBuilder);
        }
        break;

      case RECORD:
        // Same isolation as for arrays: mergeRecord can return false after enterRecord without a
        // matching exitRecord, so that failed output stays in this throwaway builder.
        builder = new InternalMqlSchemaBuilder(context);
        merged = mergeRecord((RecordMqlSchema) schema1,
                (RecordMqlSchema) schema2,
                builder,
                createChoice);
        if (merged) {
          mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
        } else if (createChoice) {
          merged = createChoice(schema1, schema2, mqlSchemaBuilder);
        }
        break;

      // No scratch builder is needed here because mergeChoice always returns true.
      case CHOICE:
        merged = mergeChoice((ChoiceMqlSchema) schema1,
                (ChoiceMqlSchema) schema2,
                mqlSchemaBuilder);
        break;

      case REF:
        RefMqlSchema ref1 = (RefMqlSchema) schema1;
        RefMqlSchema ref2 = (RefMqlSchema) schema2;
        MqlSchema mergedSchema = null;
        // References merge only when they carry the same id, and the first reference is replayed
        // unchanged.
        if (ref1.getRefId().equals(ref2.getRefId())) {
          merged = true;
          mergedSchema = ref1;
        }
        if (merged) {
          mqlSchemaBuilder.visitSchema(mergedSchema);
        } else if (createChoice) {
          merged = createChoice(schema1, schema2, mqlSchemaBuilder);
        }
        break;

      // Every remaining type is handled as a primitive. The merged schema is rebuilt from the
      // shared type rather than copied from either input, so only the decimal scale is carried
      // over below.
      default: // Primitive types

        mqlSchemaBuilder.enterPrimitive(schemaType1);
        MqlSchema mqlSchema = mqlSchemaBuilder.exitPrimitive(schemaType1);

        // Special case for decimal and scales
        if (MqlSchemaUtils.isDecimal(mqlSchema)) {
          PrimitiveMqlSchema primMqlSchema = (PrimitiveMqlSchema) mqlSchema;
          PrimitiveMqlSchema primMqlSchema1 = (PrimitiveMqlSchema) schema1;
          PrimitiveMqlSchema primMqlSchema2 = (PrimitiveMqlSchema) schema2;

          // Integer.MAX_VALUE marks that neither side defines a scale, which leaves the new
          // schema's scale unset. When both are set the larger wins, e.g. scales 2 and 4 give 4; a
          // single defined scale is taken as is.
          int scale = Integer.MAX_VALUE;
          if (primMqlSchema1.isScaleDefined() && primMqlSchema2.isScaleDefined()) {
            scale = Math.max(primMqlSchema1.getScale(), primMqlSchema2.getScale());
          } else if (primMqlSchema1.isScaleDefined()) {
            scale = primMqlSchema1.getScale();
          } else if (primMqlSchema2.isScaleDefined()) {
            scale = primMqlSchema2.getScale();
          }

          if (scale != Integer.MAX_VALUE) {
            primMqlSchema.setScale(scale);
          }
        }

        merged = true;

        break;
    }

    return merged;
  }

  /**
   * Wraps the two schemas unchanged as alternatives 0 and 1 of a new choice, and always returns
   * true.
   */
  protected boolean createChoice(MqlSchema schema1,
    MqlSchema schema2,
    InternalMqlSchemaBuilder mqlSchemaBuilder) {

    mqlSchemaBuilder.enterChoice();

    mqlSchemaBuilder.enterAlternative(0);
    mqlSchemaBuilder.visitSchema(schema1);
    mqlSchemaBuilder.exitAlternative();

    mqlSchemaBuilder.enterAlternative(1);
    mqlSchemaBuilder.visitSchema(schema2);
    mqlSchemaBuilder.exitAlternative();

    mqlSchemaBuilder.exitChoice();

    return true;
  }

  /**
   * Merges schema into the first alternative it merges with without creating nested choices, and
   * copies the other alternatives unchanged at their indexes. If no alternative accepts it, schema
   * is appended as the new last alternative. Returns the index that now holds the schema: for
   * alternatives [int, string] and a string it is 1; for a boolean that merges with neither, a
   * third alternative is added and 2 is returned.
   */
  public int mergeInChoice(ChoiceMqlSchema choice,
          MqlSchema schema,
          InternalMqlSchemaBuilder mqlSchemaBuilder) {

    List<MqlSchemaAlternative> alternatives = choice.getAlternatives();

    boolean found = false;
    int alternativeIndex = -1;

    mqlSchemaBuilder.enterChoice();

    for (int i = 0; i < alternatives.size(); i++) {

      MqlSchemaAlternative alternative = alternatives.get(i);

      MqlSchema altSchema = alternative.getSchema();

      // Once one alternative has absorbed the schema, later alternatives are only copied, even if
      // they would also merge.
      if (!found) {
        InternalMqlSchemaBuilder altBuilder = new InternalMqlSchemaBuilder(context);
        boolean merged = merge(alternative.getSchema(), schema, altBuilder, false);
        if (merged) {
          altSchema = altBuilder.getRootMqlSchema();
          found = true;
          alternativeIndex = i;
        }
      }

      mqlSchemaBuilder.enterAlternative(i);
      mqlSchemaBuilder.visitSchema(altSchema);
      mqlSchemaBuilder.exitAlternative();
    }

    if (!found) {

      alternativeIndex = alternatives.size();

      mqlSchemaBuilder.enterAlternative(alternativeIndex);
      mqlSchemaBuilder.visitSchema(schema);
      mqlSchemaBuilder.exitAlternative();
    }

    mqlSchemaBuilder.exitChoice();

    return alternativeIndex;
  }

  protected boolean mergeRecord(
          RecordMqlSchema schema1,
          RecordMqlSchema schema2,
          InternalMqlSchemaBuilder mqlSchemaBuilder,
          boolean createChoice) {

    List<MqlSchemaField> fields1 = schema1.getFields();
    List<MqlSchemaField> fields2 = schema2.getFields();

    // total ends as the size of the union of names: schema1's fields plus those of schema2 missing
    // from schema1. E.g. {a,b,c} and {b,c,d} give common 2, total 4 and p 0.5, which meets the
    // default limit.
    int total = fields1.size();
    List<String> commonFields = new ArrayList<>();

    for (MqlSchemaField field2 : fields2) {
      if (schema1.hasField(field2.getName(), field2.getOriginalName())) {
        commonFields.add(field2.getName());
      } else {
        total++;
      }
    }

    int common = commonFields.size();
    // Two empty records give 0/0, which is NaN; NaN < limit is false, so they merge into an empty
    // record.
    float p = ((float) common) / total;

    if (p < commonFieldsLimit) {
      return false;
    }

    // Common fields are written first, in schema2's order, and each is merged recursively. One
    // failed field merge, possible only with createChoice false, rejects the whole record. Fields
    // found on one side only follow, schema1's and then schema2's.
    mqlSchemaBuilder.enterRecord();

    // Conflicts may be solved using a choice
    for (String commonField : commonFields) {

      MqlSchemaField field1 = schema1.getField(commonField);
      MqlSchema fieldSchema1 = field1.getSchema();
      MqlSchemaField field2 = schema2.getField(commonField);
      MqlSchema fieldSchema2 = field2.getSchema();

      InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);
      boolean merged = merge(fieldSchema1,
              fieldSchema2,
              builder,
              createChoice);
      if (merged) {
        // The merged field keeps schema1's original name and is optional if either side was
        // optional.
        mqlSchemaBuilder.enterField(commonField, field1.getOriginalName(),
          field1.isOptional() || field2.isOptional());
        mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());
        mqlSchemaBuilder.exitField();
      } else {
        return false;
      }
    }

    // Add fields only present in schema1
    populateNoCommonFields(fields1, commonFields, mqlSchemaBuilder);

    // Add fields only present in schema2
    populateNoCommonFields(fields2, commonFields, mqlSchemaBuilder);

    mqlSchemaBuilder.exitRecord();

    return true;
  }

  /**
   * Copies each field whose name is not in commonFields, matching by name only and keeping the
   * field's own optional flag.
   */
  protected void populateNoCommonFields(List<MqlSchemaField> fields,
    List<String> commonFields,
    InternalMqlSchemaBuilder mqlSchemaBuilder) {

    for (MqlSchemaField field : fields) {
      if (!commonFields.contains(field.getName())) {

        mqlSchemaBuilder.enterField(field.getName(), field.getOriginalName(),  field.isOptional());
        mqlSchemaBuilder.visitSchema(field.getSchema());
        mqlSchemaBuilder.exitField();
      }
    }
  }

  /**
   * The array is entered on the given builder before the item merge, so on failure that builder
   * holds an unfinished array; this is why merge passes a scratch builder.
   */
  protected boolean mergeArray(ArrayMqlSchema schema1,
                               ArrayMqlSchema schema2,
                               InternalMqlSchemaBuilder mqlSchemaBuilder,
                               boolean createChoice) {

    mqlSchemaBuilder.enterArray();

    boolean merged = merge(
            schema1.getItemSchema(),
            schema2.getItemSchema(),
            mqlSchemaBuilder, createChoice);

    mqlSchemaBuilder.exitArray();

    return merged;
  }

  /**
   * Always succeeds. Every alternative of choice1 is copied at indexes 0 to n-1, then each
   * alternative of choice2 that is compatible with none of choice1's is appended at n, n+1 and so
   * on. A compatible alternative of choice2 is dropped, not merged, so choice1's version stays as
   * it is. If string is compatible only with string, [int, string] and [string, boolean] give
   * [int, string, boolean].
   */
  protected boolean mergeChoice(ChoiceMqlSchema choice1, ChoiceMqlSchema choice2,
          InternalMqlSchemaBuilder mqlSchemaBuilder) {

    InternalMqlSchemaBuilder builder = new InternalMqlSchemaBuilder(context);

    MqlSchemaCompatibility schemaCompat = new MqlSchemaCompatibility();

    List<MqlSchemaAlternative> alternatives1 = choice1.getAlternatives();
    builder.enterChoice();

    int i;
    int altIndex = 0;

    for (i = 0; i < alternatives1.size(); i++, altIndex++) {
      MqlSchemaAlternative alternative1 = alternatives1.get(i);
      MqlSchema altSchema1 = alternative1.getSchema();
      builder.enterAlternative(i);
      builder.visitSchema(altSchema1);
      builder.exitAlternative();
    }

    altIndex = alternatives1.size();

    List<MqlSchemaAlternative> alternatives2 = choice2.getAlternatives();

    for (i = 0; i < alternatives2.size(); i++) {

      boolean found = false;

      MqlSchemaAlternative alternative2 = alternatives2.get(i);
      MqlSchema altSchema2 = alternative2.getSchema();

      for (int j = 0; j < alternatives1.size(); j++) {

        MqlSchemaAlternative alternative1 = alternatives1.get(j);
        MqlSchema altSchema1 = alternative1.getSchema();

        if (schemaCompat.areCompatible(altSchema1, altSchema2)) // Can be merged
        {
          found = true;
          break;
        }
      }

      if (!found) {
        builder.enterAlternative(altIndex);
        builder.visitSchema(altSchema2);
        builder.exitAlternative();
        altIndex++;
      }
    }

    builder.exitChoice();

    mqlSchemaBuilder.visitSchema(builder.getRootMqlSchema());

    return true;
  }

}
