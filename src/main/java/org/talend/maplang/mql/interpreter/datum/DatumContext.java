package org.talend.maplang.mql.interpreter.datum;

import org.talend.maplang.common.ProgressMonitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.SeverityLevel;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.expr.ExprEvalContext;
import org.talend.maplang.mql.interpreter.expr.MqlExprValueFactory;
import org.talend.maplang.mql.interpreter.impl.InputSchemaContext;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;

/**
 * The part of the interpreter context that datums, adapters and expression evaluation need:
 * configurations, expression evaluation, global variables and status reporting.
 */
public interface DatumContext {

    DatumConfig getDatumConfig();

    SchemaConfig<?> getSchemaConfig();

    SchemaCache<?> getSchemaCache();

    MqlSchemaRegistry getMqlSchemaRegistry();

    ExprLangContext getExprLangContext();

    MqlExprValueFactory getMqlExprValueFactory();

    FastPathCache getFastPathCache();

    void setDslContent(DslContent dslContent);

    DslContent getDslContent();

    MqlSchema getMqlSchemaForValue(Object value);

    MqlSchema getMqlSchemaForAdapt(Object value, MqlSchema mqlSchema);

    Object adaptToMql(Object value, MqlSchema mqlSchema);

    Object adaptToMql(Object value, MqlSchema mqlSchema, boolean strict);

    Object adaptFromMql(Object value, MqlSchema mqlSchema);

    Object adaptFromMql(Object value, MqlSchema mqlSchema, boolean strict);

    Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext);

    Object evalExpr(ELNode exprNode, ExprEvalContext exprEvalContext, SeverityLevel severityLevel);

    boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext);

    boolean evalExprAsBoolean(ELNode exprNode, ExprEvalContext exprEvalContext, SeverityLevel severityLevel);

    void setGlobalVariable(String variable, Object value);

    void storeGlobalVariable(String variable, Object value);

    boolean isGlobalVariable(String variable);

    Object getGlobalVariableValue(String variable);

    MqlSchema getVariableSchema(String variable, InputSchemaContext inputSchemaContext);

    String[] getParameterizedWithParameters(String name);

    void logException(DSLException exception);

    void fatal(DSLException exception);

    void info(String message, boolean force);

    void warn(String message, Range range, boolean force);

    void setProgressMonitor(ProgressMonitor progressMonitor);

    ProgressMonitor getProgressMonitor();

}
