/*
 * Declares one visit method per kind of MQL function, so that an operation over the function tree
 * can be written once as a visitor instead of as type tests. A function's accept passes itself to
 * its own method, as MultiFromFunction does with visitMultiFrom and MultiOrderByFunction with
 * visitMultiOrderBy, and returns the visitor's result as it is.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

/**
 * Visitor of an MQL function tree: each function calls the method for its kind in accept.
 *
 * @param <T> the type of the result of a visit
 */
public interface MqlFunctionsVisitor<T> {

    T visitRoot(MainFunction mainFunction);

    T visitRecord(RecordFunction recordFunction);

    T visitAssign(AssignFunction assignFunction);

    T visitConditional(ConditionalFunction conditionalFunction);

    T visitExpression(ExpressionEvalFunction exprEvalFunction);

    T visitFrom(FromFunction fromFunction);

    T visitFromRecursive(FromRecursiveFunction fromRecursiveFunction);

    /**
     * FROM over several iteration parameters has its own method, apart from visitFrom, so a
     * visitor that handles FROM must implement both.
     */
    T visitMultiFrom(MultiFromFunction multiFromFunction);

    T visitUnnest(UnnestFunction unnestFunction);

    T visitUnnestRecursive(UnnestRecursiveFunction unnestRecursiveFunction);

    T visitMultiUnnest(MultiUnnestFunction multiUnnestFunction);

    /**
     * Takes the abstract join type, so every join subclass reaches this one method; a visitor that
     * must tell them apart has to test the argument itself.
     */
    T visitJoin(AbstractJoinFunction joinFunction);

    T visitIndex(IndexFunction indexFunction);

    /**
     * As with joins, all let subclasses arrive here under their abstract type.
     */
    T visitLet(AbstractLetFunction letFunction);

    T visitSet(AbstractSetFunction setFunction);

    T visitWhere(WhereFunction whereFunction);

    T visitOrderBy(OrderByFunction orderByFunction);

    T visitMultiOrderBy(MultiOrderByFunction multiOrderByFunction);

    T visitLimit(LimitFunction limitFunction);

    T visitOffset(OffsetFunction offsetFunction);

    T visitMapAndCollect(MapAndCollectFunction mapAndCollectFunction);

    T visitPartialAggregation(PartialAggregationCollectFunction partialAggFunction);

    T visitFullAggregation(FullAggregationCollectFunction fullAggFunction);

    T visitGroupBy(GroupByCollectFunction groupByFunction);

    T visitGroupByGroupAs(GroupByGroupAsCollectFunction groupByGroupAsFunction);

    T visitUnionAll(UnionAllFunction unionAllFunction);

    T visitArray(ArrayFunction arrayFunction);

    T visitWith(WithFunction withFunction);

    T visitIso(IsoFunction isoFunction);

}
