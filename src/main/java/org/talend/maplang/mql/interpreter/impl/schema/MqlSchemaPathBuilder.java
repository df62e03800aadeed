/*
 * Walks a schema tree depth first and stamps every node with its full path from the input name. It
 * uses a stack of path steps that each visit pushes and pops in pairs. Record fields add their
 * name, map entries add "entry" and choice alternatives add "@" plus their index, while array
 * items share their array's steps. For input "in" with a field items holding an array of records
 * with a field x, the array and its item record both get in.items, and x gets in.items.x.
 */
package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.List;
import java.util.Stack;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;

public class MqlSchemaPathBuilder {

  /**
   * The bottom entry is the input name, and the top is the innermost step of the node being
   * visited.
   */
  private Stack<SchemaPathStep> pathStepStack = new Stack<>();

  public void buildFullPaths(MqlSchema schema, String inputName) {

    pathStepStack.push(new SchemaPathStep(inputName));

    visitSchema(schema);

    pathStepStack.pop();
  }

  /**
   * Snapshots the current stack bottom first, so later pushes and pops don't change paths already
   * stored.
   */
  private SchemaPath buildSchemaPath() {

    return new SchemaPathImpl(pathStepStack.toArray(new SchemaPathStep[pathStepStack.size()]));

  }

  private void visitSchema(MqlSchema schema) {

    SchemaType schemaType = schema.getSchemaType();

    if (schemaType.isPrimitive()) {
      visitPrimitive(schema);
    } else {
      switch (schemaType) {
        case UNKNOWN:
          throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotBuildPathFromUnknownSchema"));
        case REF:
          visitRef((RefMqlSchema) schema);
          break;
        case ARRAY:
          // Arrays recognised as maps get the extra entry step; plain arrays add none.
          if (MqlSchemaUtils.isMap(schema, true)) {
            visitMap((ArrayMqlSchema) schema);
          } else {
            visitArray((ArrayMqlSchema) schema);
          }
          break;
        case RECORD:
          visitRecord((RecordMqlSchema) schema);
          break;
        case CHOICE:
          visitChoice((ChoiceMqlSchema) schema);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Only expanded references are descended into, so the walk stops at an unexpanded one after
   * setting its own path.
   */
  private void visitRef(RefMqlSchema schema) {
    schema.setFullPath(buildSchemaPath());
    if (schema.isExpanded()) {
      visitSchema(schema.getExpandedSchema());
    }
  }

  /**
   * The unchecked cast requires every primitive schema to extend AbstractMqlSchema.
   */
  private void visitPrimitive(MqlSchema schema) {
    ((AbstractMqlSchema) schema).setFullPath(buildSchemaPath());
  }

  private void visitArray(ArrayMqlSchema schema) {
    schema.setFullPath(buildSchemaPath());
    visitSchema(schema.getItemSchema());
  }

  private void visitMap(ArrayMqlSchema schema) {
    schema.setFullPath(buildSchemaPath());
    pathStepStack.push(new SchemaPathStep("entry", null));
    visitSchema(schema.getItemSchema());
    pathStepStack.pop();
  }

  private void visitRecord(RecordMqlSchema schema) {

    schema.setFullPath(buildSchemaPath());

    List<MqlSchemaField> fields = schema.getFields();

    for (MqlSchemaField field : fields) {
      visitField(field);
    }
  }

  private void visitField(MqlSchemaField field) {

    String fieldName = field.getName();
    // The escaped original name is kept beside the plain name, so path matching accepts either
    // spelling.
    String escapedName = null;
    if (field.hasOriginalName()) {
      escapedName = DslEscapeUtils.escapeFieldName(field.getOriginalName());
    }

    pathStepStack.push(new SchemaPathStep(fieldName, escapedName));

    visitSchema(field.getSchema());

    pathStepStack.pop();
  }

  private void visitChoice(ChoiceMqlSchema choiceSchema) {

    choiceSchema.setFullPath(buildSchemaPath());

    List<MqlSchema> choiceTypes = choiceSchema.getChoiceTypes();

    int altIndex = 0;

    for (MqlSchema altSchema : choiceTypes) {
      pathStepStack.push(new SchemaPathStep("@" + altIndex));
      visitSchema(altSchema);
      pathStepStack.pop();
      altIndex++;
    }
  }

}
