/*
 * Turns MQL text into a tree of model nodes for a whole script, or into expression nodes for a
 * lone path or expression. Each public entry point builds a fresh Parsing, which reads the whole
 * text into a token list once and then moves through it with one cursor, pos, by recursive
 * descent: script, then query, then the select and iteration clauses, then contents, then
 * expressions, then paths. The two node factories are read when a Parsing is made; the function
 * table, annotation table and custom operators are read from the enclosing parser while parsing.
 * All of them must therefore be set before parse, parsePath or parseExpression is called. The
 * first syntax or validation fault stops the parse with an MqlParserException built by error.
 */
package org.talend.maplang.mql.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.DefaultELNodeFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;
import org.talend.maplang.mql.parser.model.AbstractVariableNode;
import org.talend.maplang.mql.parser.model.ArrayItemNode;
import org.talend.maplang.mql.parser.model.ArrayNode;
import org.talend.maplang.mql.parser.model.AssignAllNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BaseQueryELNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignHolder;
import org.talend.maplang.mql.parser.model.DefaultMqlModelFactory;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByKeyNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;
import org.talend.maplang.mql.parser.model.HavingNode;
import org.talend.maplang.mql.parser.model.IndexVariableNode;
import org.talend.maplang.mql.parser.model.IterParam;
import org.talend.maplang.mql.parser.model.IterationNode;
import org.talend.maplang.mql.parser.model.JoinNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.LimitNode;
import org.talend.maplang.mql.parser.model.MqlModelFactory;
import org.talend.maplang.mql.parser.model.MqlNode;
import org.talend.maplang.mql.parser.model.MultiConditionAssignContentNode;
import org.talend.maplang.mql.parser.model.OffsetNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithCallNode;
import org.talend.maplang.mql.parser.model.ParameterizedWithNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.RecursionNode;
import org.talend.maplang.mql.parser.model.ScriptNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.maplang.mql.parser.model.SetNode;
import org.talend.maplang.mql.parser.model.UnnestNode;
import org.talend.maplang.mql.parser.model.WhereNode;
import org.talend.maplang.mql.parser.model.WithNode;
import org.talend.maplang.mql.parser.model.annotations.AnnotationType;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

/**
 * Parser of MQL scripts, paths and expressions: a hand-written lexer (MqlLexer) and a recursive
 * descent over its tokens. Every expression node is made by the configured ELNodeFactory, every
 * model node by the configured MqlModelFactory. Errors are MqlParserExceptions that give the line
 * and column of the fault.
 */
public class MqlParser {

    /**
     * Words that cannot start a path (write them between back-quotes to use them as a field name);
     * after a dot any word is a field name.
     */
    private static final Set<String> RESERVED_WORDS = new HashSet<>(Arrays.asList("select", "from", "unnest",
            "join", "where", "let", "set", "with", "group", "having", "order", "offset", "limit", "union", "if",
            "then", "else", "switch", "case", "default", "as", "on", "true", "false", "null"));

    /**
     * Symbols that, right after a parenthesized "(IF ...)", show it is an operand of a larger
     * expression and not a content of its own; "." and "[" are included so that "(IF ...).name"
     * and "(IF ...)[0]" are also reparsed as expressions.
     */
    private static final Set<String> OPERATOR_SYMBOLS = new HashSet<>(Arrays.asList("+", "-", "*", "/", "%", "==",
            "!=", "<", "<=", ">", ">=", "&&", "||", ".", "["));

    /**
     * When null, parseCall skips argument validation and every call is kept as written.
     */
    private DSLFunctions dslFunctions;

    /**
     * When null, checkAnnotation returns at once and checkParameter accepts every parameter, so
     * any annotation name or parameter is accepted.
     */
    private DsqlAnnotations dsqlAnnotations;

    /**
     * When null, customOperatorKeyword finds no keyword, so no word acts as a unary or binary
     * operator.
     */
    private CustomOperators customOperators;

    /**
     * When null, each Parsing falls back to a DefaultELNodeFactory.
     */
    private ELNodeFactory elNodeFactory;

    /**
     * When null, each Parsing falls back to a DefaultMqlModelFactory.
     */
    private MqlModelFactory mqlModelFactory;

    /**
     * Every collaborator is optional; each one left unset either turns off a check or is replaced
     * by a default when a parse starts.
     */
    public MqlParser() {
    }

    /**
     * The function table. The arguments of each call of a known function are checked by the function
     * when parsing; unknown functions are reported when the script is built.
     */
    public void setDslFunctions(DSLFunctions dslFunctions) {
        this.dslFunctions = dslFunctions;
    }

    /**
     * The known annotations; without them, annotations are not checked.
     */
    public void setDsqlAnnotations(DsqlAnnotations dsqlAnnotations) {
        this.dsqlAnnotations = dsqlAnnotations;
    }

    public void setCustomOperators(CustomOperators customOperators) {
        // Consulted during parsing by customOperatorKeyword, parseComparison and parseUnary; the
        // operator words it defines become operators only where those methods look for them.
        this.customOperators = customOperators;
    }

    public void setELNodeFactory(ELNodeFactory elNodeFactory) {
        // Captured in a final field when a Parsing is created, so a parse keeps the factory it
        // started with.
        this.elNodeFactory = elNodeFactory;
    }

    public void setMqlModelFactory(MqlModelFactory mqlModelFactory) {
        // Captured in a final field when a Parsing is created, like the ELNode factory.
        this.mqlModelFactory = mqlModelFactory;
    }

    /**
     * Parses a script. An empty script gives a ScriptNode with no query.
     */
    public ScriptNode parse(String script) {
        // A new Parsing per call gives each parse its own token list, cursor and set of
        // parameterized WITH names, so nothing carries over from one parse to the next.
        return new Parsing(script).parseScript();
    }

    /**
     * Parses a path with literal indexes only, and returns its HPATH node.
     */
    public ELNode parsePath(String path) {
        // Predicates are refused here: only integer or string indexes may appear between brackets.
        return new Parsing(path).parseWholePath();
    }

    /**
     * Parses an expression into a ROOT node, and passes it to the updater (if any) before returning
     * it.
     */
    public ELNode parseExpression(String expression, ParsingContextUpdater contextUpdater) {
        // The whole text must be consumed; trailing tokens throw before the updater ever sees the
        // tree.
        ELNode root = new Parsing(expression).parseWholeExpression();
        // A null updater is allowed and simply skipped.
        if (contextUpdater != null) {
            contextUpdater.update(root);
        }
        return root;
    }

    static MqlParserException error(DslContent dslContent, String message, int line, int column, int endLine,
            int endColumn) {
        // The range spans from the start of the faulty token to its end, so a tool can underline
        // the whole token.
        return new MqlParserException(message + " at line " + line + ", column " + column, dslContent,
                new Range(new Location(line, column), new Location(endLine, endColumn)));
    }

    /**
     * The state of one parse.
     */
    private final class Parsing {

        /**
         * A null input is replaced with an empty string, so the token list, substring calls and
         * DslContent always work on a real string.
         */
        private final String text;

        /**
         * One instance per parse, shared by every ROOT node and every exception, so all of them
         * refer to the same text.
         */
        private final DslContent dslContent;

        /**
         * The factory actually used: the configured one or the default.
         */
        private final ELNodeFactory nodes;

        /**
         * The model factory actually used: the configured one or the default.
         */
        private final MqlModelFactory models;

        /**
         * Built once in the constructor. peek(offset) clamps to its last token and next() never
         * moves past an EOF token, so reading beyond the end keeps returning that last token.
         */
        private final List<MqlToken> tokens;

        /**
         * Index of the next unread token. parseSimpleContent saves and restores it to backtrack,
         * and parsePathExpression and parseSetTarget use it to mark where an index expression
         * starts.
         */
        private int pos;

        /** lower-cased names of the parameterized WITHs of the root query */
        private final Set<String> parameterizedWithNames = new HashSet<>();

        /** the last field name of the path last parsed by parsePathExpression, or null */
        private MqlToken lastPathName;

        /**
         * Everything after construction works on tokens; only textOf and parseSubQuery go back to
         * token text and offsets.
         */
        Parsing(String text) {
            this.text = text != null ? text : "";
            this.dslContent = new DslContent(this.text);
            this.nodes = elNodeFactory != null ? elNodeFactory : new DefaultELNodeFactory();
            this.models = mqlModelFactory != null ? mqlModelFactory : new DefaultMqlModelFactory();
            // The text is tokenized here, before any grammar rule runs.
            this.tokens = new MqlLexer(this.text, dslContent).tokenize();
        }

        // ---------------------------------------------------------------------------------------
        // entry points

        ScriptNode parseScript() {
            // The DSL content is attached even to an empty script, so callers always get it back.
            ScriptNode scriptNode = models.createScriptNode();
            scriptNode.setDslContent(dslContent);
            // Taken before the annotations are read, so the script range starts at the first
            // annotation when there is one.
            MqlToken start = peek();
            // Root annotations may only appear at the very start, before any query clause.
            for (MqlAnnotationNode annotation : parseAnnotations(AnnotationType.ROOT)) {
                scriptNode.addAnnotation(annotation);
            }
            // A script of only annotations, or of nothing, gets no query node and no range.
            if (peek().kind != MqlToken.Kind.EOF) {
                // Only the exact script "SELECT *" sets the select-all flag; anything after the
                // "*" sends the text through the normal query parse instead.
                if (peek().isWord("select") && peek(1).is("*") && peek(2).kind == MqlToken.Kind.EOF) {
                    next();
                    next();
                    scriptNode.setSelectAll(true);
                } else {
                    // Names are gathered before the query is parsed, so a call that appears before
                    // its WITH, or inside a WITH body, still becomes a call of that WITH rather
                    // than a function call.
                    collectParameterizedWithNames();
                    scriptNode.setQueryNode(parseQuery(true));
                }
                // Any token left over after the query is reported as "Unexpected ...".
                expectEnd();
                // The range runs from the first token, annotations included, to the last token
                // read.
                scriptNode.setRange(rangeFrom(start));
            }
            return scriptNode;
        }

        /**
         * Used by parsePath; the result is always an HPATH or an EXTERNAL path node carrying
         * predicates.
         */
        ELNode parseWholePath() {
            MqlToken start = peek();
            // Checked before parsePathExpression, because that method consumes its first token
            // without checking it.
            if (!startsPath(start)) {
                throw errorAt(start, "Path expected but found " + start.describe());
            }
            // Passing false makes any bracket index other than an integer or string literal an
            // error.
            ELNode path = parsePathExpression(false);
            expectEnd();
            // A bare variable comes back as a VARIABLE node; here it becomes an HPATH with the
            // same text, e.g. "$v" gives HPATH "$v".
            if (path.getType() != ELNodeType.HPATH) {
                path = newNode(ELNodeType.HPATH, path.getImage(), start);
            }
            return path;
        }

        /**
         * Used by parseExpression; the result is always a ROOT node holding one expression.
         */
        ELNode parseWholeExpression() {
            MqlToken start = peek();
            // An empty or blank text is an error here, unlike an empty script.
            if (start.kind == MqlToken.Kind.EOF) {
                throw errorAt(start, "Expression expected");
            }
            // IF and SWITCH are allowed at top level, since parseExpression handles them before
            // the operator levels.
            ELNode root = root(parseExpression());
            expectEnd();
            return root;
        }

        // ---------------------------------------------------------------------------------------
        // script and queries

        /**
         * The names of "WITH name(" found outside any bracket: the parameterized WITHs of the root
         * query, known before their bodies and the rest of the query are parsed.
         */
        private void collectParameterizedWithNames() {
            // Counts open brackets of all three kinds, so that a "WITH name(" inside a subquery,
            // block or array is not mistaken for a root WITH.
            int depth = 0;
            // Scans from the cursor, which sits after the root annotations, to the end of the
            // token list without moving pos.
            for (int i = pos; i < tokens.size(); i++) {
                MqlToken token = tokens.get(i);
                // The pattern needs WITH, a plain name and "(" in that order; "WITH $v = ..." is
                // an ordinary WITH and is not collected.
                if (token.is("(") || token.is("[") || token.is("{")) {
                    depth++;
                } else if (token.is(")") || token.is("]") || token.is("}")) {
                    depth--;
                } else if (depth == 0 && token.isWord("with") && i + 2 < tokens.size()
                        && tokens.get(i + 1).kind == MqlToken.Kind.NAME && tokens.get(i + 2).is("(")) {
                    // Stored lower-cased so parseCall matches calls case-insensitively, e.g. "WITH
                    // Total(x)" is found by a call written "total(1)".
                    parameterizedWithNames.add(tokens.get(i + 1).text.toLowerCase(Locale.ROOT));
                }
            }
        }

        /**
         * Reads any number of WITH and SET clauses, in any order, then one or more SELECTs joined
         * by UNION ALL.
         */
        private QueryNode parseQuery(boolean root) {
            QueryNode queryNode = models.createQueryNode();
            queryNode.setRoot(root);
            // The loop ends at the first token that is neither WITH nor SET followed by a
            // $variable, which must begin the select.
            while (true) {
                if (peek().isWord("with")) {
                    // A name followed by "(" marks a parameterized WITH; otherwise parseWith
                    // expects "$variable =".
                    if (peek(1).kind == MqlToken.Kind.NAME && peek(2).is("(")) {
                        // Subqueries are parsed with root false, so this is where a parameterized
                        // WITH inside a subquery is refused.
                        if (!root) {
                            throw errorAt(peek(1), "A parameterized WITH is only allowed in the main query");
                        }
                        queryNode.addParameterizedWithNode(parseParameterizedWith());
                    } else {
                        queryNode.addVarNode(parseWith());
                    }
                } else if (peek().isWord("set") && peek(1).kind == MqlToken.Kind.VARIABLE) {
                    queryNode.addVarNode(parseVariable());
                } else {
                    break;
                }
            }
            // At least one select is required; parseSelect fails at its SELECT keyword if none is
            // there.
            queryNode.addSelectNode(parseSelect());
            // UNION ALL joins selects only when the third token can start a select, e.g. "UNION
            // ALL SELECT ..." or "UNION ALL FROM ...". Otherwise the UNION is left for the caller,
            // such as parseArray, which reads it as an item separator.
            while (peek().isWord("union") && peek(1).isWord("all") && startsSelect(peek(2))) {
                next();
                next();
                queryNode.addSelectNode(parseSelect());
            }
            return queryNode;
        }

        /**
         * Called with the cursor on WITH, after parseQuery has seen a name and "(" behind it.
         */
        private ParameterizedWithNode parseParameterizedWith() {
            next(); // WITH
            ParameterizedWithNode withNode = models.createParameterizedWithNode();
            // The WITH name is kept exactly as written; only collectParameterizedWithNames
            // lower-cases it.
            withNode.setMethodName(next().text);
            expect("(");
            // An empty list "name()" is allowed.
            if (!peek().is(")")) {
                do {
                    MqlToken name = expectName("parameter name");
                    // Each parameter becomes an HPATH node holding its bare name.
                    withNode.addParameterNode(newNode(ELNodeType.HPATH, name.text, name));
                } while (accept(","));
            }
            expect(")");
            expect("=");
            parseContent(withNode);
            return withNode;
        }

        /**
         * Called with the cursor on WITH; the form is "WITH $variable = content".
         */
        private WithNode parseWith() {
            MqlToken start = next(); // WITH
            WithNode withNode = models.createWithNode();
            withNode.setVariable(expectVariable().text);
            expect("=");
            parseContent(withNode);
            // The range covers everything from WITH to the end of the content.
            withNode.setRange(rangeFrom(start));
            return withNode;
        }

        /**
         * The clause order is fixed: FROM, ORDER BY, OFFSET, LIMIT, then the SELECT keyword and
         * its content; a clause written out of order is not recognized at that spot.
         */
        private SelectNode parseSelect() {
            SelectNode selectNode = models.createSelectNode();
            // FROM is optional; without it, ORDER BY, OFFSET and LIMIT are refused by checkFrom.
            if (peek().isWord("from")) {
                selectNode.setFromNode(parseFrom());
            }
            // Both words are needed, so a lone "order" is left to be reported by
            // expectWord("select").
            if (peek().isWord("order") && peek(1).isWord("by")) {
                checkFrom(selectNode, "ORDER BY");
                next();
                next();
                do {
                    ELNode key = root(parseExpression());
                    // Each key sorts ascending unless it is followed by DESC; ASC is accepted and
                    // changes nothing.
                    boolean reversed = false;
                    if (peek().isWord("asc")) {
                        next();
                    } else if (peek().isWord("desc")) {
                        next();
                        reversed = true;
                    }
                    selectNode.addOrderByNode(models.createOrderByNode(key, reversed));
                } while (accept(","));
            }
            // OFFSET takes a full expression, e.g. "OFFSET $page * 10".
            if (peek().isWord("offset")) {
                checkFrom(selectNode, "OFFSET");
                next();
                OffsetNode offsetNode = models.createOffsetNode();
                offsetNode.setELNode(root(parseExpression()));
                selectNode.setOffsetNode(offsetNode);
            }
            // LIMIT also takes a full expression; its value is not checked when parsing.
            if (peek().isWord("limit")) {
                checkFrom(selectNode, "LIMIT");
                next();
                LimitNode limitNode = models.createLimitNode();
                limitNode.setELNode(root(parseExpression()));
                selectNode.setLimitNode(limitNode);
            }
            // The SELECT keyword is mandatory, even after FROM and the other clauses.
            expectWord("select");
            // ENTRY is a keyword only when a content start follows it: "SELECT entry {...}" sets
            // the map-entry flag, while "SELECT entry.name" keeps entry as a path, because "."
            // does not start an operand.
            if (peek().isWord("entry") && startsEntryContent(peek(1))) {
                next();
                selectNode.setMapEntry(true);
            }
            parseContent(selectNode);
            return selectNode;
        }

        private void checkFrom(SelectNode selectNode, String clause) {
            // Called with the cursor still on the clause keyword, so the error points at ORDER,
            // OFFSET or LIMIT.
            if (selectNode.getFromNode() == null) {
                throw errorAt(peek(), clause + " needs a FROM clause");
            }
        }

        // ---------------------------------------------------------------------------------------
        // iterations

        private FromNode parseFrom() {
            // The parts are read in this order: sources, RECURSIVE, INDEX, variables and WHERE,
            // then an UNNEST chain, one JOIN and one GROUP BY.
            next(); // FROM
            FromNode fromNode = models.createFromNode();
            // Several comma-separated sources are allowed after FROM.
            fromNode.setIterParam(parseSources(true));
            // RECURSIVE comes right after the sources; parseRecursion refuses it when there is
            // more than one.
            if (peek().isWord("recursive")) {
                fromNode.setRecursionNode(parseRecursion(fromNode.getIterParam()));
            }
            parseIterationClauses(fromNode);
            // UNNESTs form a chain instead of a list: "FROM a UNNEST b UNNEST c" puts b on the
            // FROM node and c on b.
            UnnestNode lastUnnestNode = null;
            while (peek().isWord("unnest")) {
                UnnestNode unnestNode = parseUnnest();
                if (lastUnnestNode == null) {
                    fromNode.setUnnestNode(unnestNode);
                } else {
                    lastUnnestNode.setUnnestNode(unnestNode);
                }
                lastUnnestNode = unnestNode;
            }
            // Matches either "JOIN" or "LEFT OUTER"; parseJoin then requires the JOIN keyword.
            if (peek().isWord("join") || (peek().isWord("left") && peek(1).isWord("outer"))) {
                fromNode.setJoinNode(parseJoin());
            }
            // GROUP BY comes last in the FROM part, after any JOIN.
            if (peek().isWord("group") && peek(1).isWord("by")) {
                fromNode.setGroupByNode(parseGroupBy());
            }
            return fromNode;
        }

        /**
         * Called with the cursor on UNNEST; it accepts the same iteration clauses as FROM, but no
         * JOIN or GROUP BY.
         */
        private UnnestNode parseUnnest() {
            next(); // UNNEST
            UnnestNode unnestNode = models.createUnnestNode();
            // Several sources are allowed here too, separated by commas.
            unnestNode.setIterParam(parseSources(true));
            if (peek().isWord("recursive")) {
                unnestNode.setRecursionNode(parseRecursion(unnestNode.getIterParam()));
            }
            parseIterationClauses(unnestNode);
            return unnestNode;
        }

        /**
         * Only one JOIN per FROM is read; its condition follows ON, then any variables and a
         * WHERE.
         */
        private JoinNode parseJoin() {
            JoinNode joinNode = models.createJoinNode();
            // parseFrom already saw OUTER behind LEFT, so both tokens are skipped without a check.
            if (peek().isWord("left")) {
                next();
                next(); // OUTER
                joinNode.setLeftOuter(true);
            }
            expectWord("join");
            // A join takes exactly one source, so a comma after it is not part of the join.
            joinNode.setIterParam(parseSources(false));
            // INDEX must come before ON.
            if (peek().isWord("index") && peek(1).kind == MqlToken.Kind.VARIABLE) {
                joinNode.setIndexVariableNode(parseIndex());
            }
            // ON is mandatory; a join without a condition throws here.
            expectWord("on");
            ExpressionNode condition = models.createExpressionNode();
            condition.setELNode(root(parseExpression()));
            joinNode.setJoinConditionNode(condition);
            // Variables and WHERE after ON belong to the join and are filtered with it.
            parseVariablesAndWhere(joinNode);
            return joinNode;
        }

        /**
         * [ INDEX ] { var } [ WHERE expression { var } ]
         */
        private void parseIterationClauses(IterationNode iterationNode) {
            // INDEX counts as the keyword only when a $variable follows it.
            if (peek().isWord("index") && peek(1).kind == MqlToken.Kind.VARIABLE) {
                iterationNode.setIndexVariableNode(parseIndex());
            }
            // No WHERE is required; when it is absent, the variables alone end the clauses.
            parseVariablesAndWhere(iterationNode);
        }

        private void parseVariablesAndWhere(IterationNode iterationNode) {
            // Variables read before WHERE become ordinary var nodes; those read after it become
            // post-where nodes, keeping their order relative to the filter.
            while (startsVariable()) {
                iterationNode.addVarNode(parseVariable());
            }
            // At most one WHERE per iteration.
            if (acceptWord("where")) {
                WhereNode whereNode = models.createWhereNode();
                whereNode.setELNode(root(parseExpression()));
                iterationNode.setWhereNode(whereNode);
                // Variables here are only read once a WHERE has been accepted.
                while (startsVariable()) {
                    iterationNode.addPostWhereVarNode(parseVariable());
                }
            }
        }

        /**
         * source { "," source }, source = expression [ AS name ].
         */
        private IterParam parseSources(boolean several) {
            // Builds a singly linked list of sources through setNext and returns its head; the
            // list is never empty, since the loop body runs once before the comma check.
            IterParam first = null;
            IterParam last = null;
            do {
                // Each source is wrapped in its own ROOT node.
                ELNode source = root(parseExpression());
                // The first child of that ROOT is the source expression itself.
                ELNode expression = source.getChild(0);
                // Only a plain path or a bare variable gives a source path: "FROM a.b" gives "a.b"
                // and "FROM $v" gives "$v", while a function call or a path with a predicate
                // (EXTERNAL) gives null.
                String sourceHPath = expression.getType() == ELNodeType.HPATH
                        || expression.getType() == ELNodeType.VARIABLE ? expression.getImage() : null;
                String alias = null;
                if (acceptWord("as")) {
                    alias = expectName("alias").text;
                }
                // The alias is null when AS is missing.
                IterParam iterParam = models.createIterParam(source, sourceHPath, alias);
                // The first source becomes the head; each later source is linked after the
                // previous one.
                if (first == null) {
                    first = iterParam;
                } else {
                    last.setNext(iterParam);
                }
                last = iterParam;
            } while (several && accept(","));
            return first;
        }

        /**
         * RECURSIVE [ ON ] path [ DEPTH $d ] [ PARENT $p ], after a single source: the recursive
         * functions read one source path.
         */
        private RecursionNode parseRecursion(IterParam sources) {
            // hasNext being true means the FROM or UNNEST listed more than one source.
            if (sources.hasNext()) {
                throw errorAt(peek(), "RECURSIVE follows a single source; read the other sources with UNNEST");
            }
            next(); // RECURSIVE
            RecursionNode recursionNode = models.createRecursionNode();
            // ON is optional and only sets a flag on the node.
            if (acceptWord("on")) {
                recursionNode.setRecursiveOn(true);
            }
            // Kept so that both error messages point at the first token of the recursive path.
            MqlToken start = peek();
            if (!startsPath(start)) {
                throw errorAt(start, "Recursive path expected but found " + start.describe());
            }
            // Predicates are refused, so only literal indexes may appear in the recursive path.
            ELNode path = parsePathExpression(false);
            // A bare "$v" comes back as a VARIABLE node and is refused; a path such as
            // "$v.children" is an HPATH and is accepted.
            if (path.getType() != ELNodeType.HPATH) {
                throw errorAt(start, "Recursive path expected but found " + start.describe());
            }
            recursionNode.setSourceHPath(path.getImage());
            // DEPTH and PARENT are each optional, but DEPTH must come before PARENT, and each
            // counts only when a $variable follows it.
            if (peek().isWord("depth") && peek(1).kind == MqlToken.Kind.VARIABLE) {
                next();
                recursionNode.setDepthVariable(next().text);
            }
            // Checked after DEPTH, so "PARENT $p DEPTH $d" leaves DEPTH unread for the caller.
            if (peek().isWord("parent") && peek(1).kind == MqlToken.Kind.VARIABLE) {
                next();
                recursionNode.setParentVariable(next().text);
            }
            return recursionNode;
        }

        /**
         * INDEX $i [ = start ]
         */
        private IndexVariableNode parseIndex() {
            // Callers have already checked that a $variable follows INDEX, so the next token is
            // taken as the variable without a check.
            next(); // INDEX
            // The index variable name is stored with its "$", as the token text.
            IndexVariableNode indexVariableNode = models.createIndexVariableNode(next().text);
            // An optional start value, e.g. "INDEX $i = 1", is parsed as a full expression.
            if (accept("=")) {
                indexVariableNode.setELNode(root(parseExpression()));
            }
            return indexVariableNode;
        }

        /**
         * GROUP BY key { , key } [ GROUP AS name ] { var } [ HAVING expression ]
         */
        private GroupByNode parseGroupBy() {
            // Called after parseFrom has seen both GROUP and BY.
            next(); // GROUP
            next(); // BY
            GroupByNode groupByNode = models.createGroupByNode();
            // One or more keys, each with an optional AS alias.
            do {
                GroupByKeyNode keyNode = models.createGroupByKeyNode();
                keyNode.setELNode(root(parseExpression()));
                if (acceptWord("as")) {
                    keyNode.setAlias(expectName("alias").text);
                }
                groupByNode.addGroupByKey(keyNode);
            } while (accept(","));
            // "GROUP AS name" comes only after the last key; a GROUP not followed by AS is left
            // unread.
            if (peek().isWord("group") && peek(1).isWord("as")) {
                next();
                next();
                groupByNode.setGroupAs(expectName("group name").text);
            }
            // Variables after the keys belong to the group, and the HAVING filter comes after
            // them.
            while (startsVariable()) {
                groupByNode.addVarNode(parseVariable());
            }
            // HAVING is optional and comes last.
            if (acceptWord("having")) {
                HavingNode havingNode = models.createHavingNode();
                havingNode.setELNode(root(parseExpression()));
                groupByNode.setHavingNode(havingNode);
            }
            return groupByNode;
        }

        // ---------------------------------------------------------------------------------------
        // variables

        private boolean startsVariable() {
            // LET or SET counts as a variable clause only when a $variable follows it.
            return (peek().isWord("let") || peek().isWord("set")) && peek(1).kind == MqlToken.Kind.VARIABLE;
        }

        /**
         * LET $v = expression | SET target = expression
         */
        private AbstractVariableNode parseVariable() {
            // The cursor is on the LET or SET keyword, which starts the node range.
            MqlToken start = next();
            AbstractVariableNode variableNode;
            // LET takes only a plain $variable; SET may add an index with parseSetTarget.
            if (start.isWord("let")) {
                variableNode = models.createLetNode();
                variableNode.setVariable(expectVariable().text);
            } else {
                // SET records both the variable name and a path node for its target.
                SetNode setNode = models.createSetNode();
                MqlToken variable = expectVariable();
                setNode.setVariable(variable.text);
                // The target path gets any bracket that follows the variable, before the "=" is
                // expected.
                setNode.setHpathNodeWithPredicates(parseSetTarget(variable));
                variableNode = setNode;
            }
            // The "=" is required for both LET and SET.
            expect("=");
            variableNode.setELNode(root(parseExpression()));
            // The range runs from the keyword to the end of the value expression.
            variableNode.setRange(rangeFrom(start));
            return variableNode;
        }

        /**
         * The SET target after its variable: $v | $v[integer] | $v[expression]
         */
        private HPathNodeWithPredicates parseSetTarget(MqlToken variable) {
            // Without a bracket, the target is an EXTERNAL node named after the variable with a
            // single VARIABLE child, and no path fragments or predicates.
            if (!peek().is("[")) {
                // The EXTERNAL node is ranged on the variable token alone.
                HPathNodeWithPredicates target = nodes.create(ELNodeType.EXTERNAL, variable.text,
                        HPathNodeWithPredicates.class);
                target.setRange(range(variable, variable));
                target.addChild(newNode(ELNodeType.VARIABLE, variable.text, variable));
                return target;
            }
            // Skips the "[" that was just checked.
            next(); // [
            // Marks the first token inside the brackets, so the image can be rebuilt from tokens.
            int indexStart = pos;
            ELNode predicate = null;
            // A lone integer literal keeps the target a literal path; anything else becomes a
            // predicate.
            if (peek().kind == MqlToken.Kind.INTEGER && peek(1).is("]")) {
                next();
            } else {
                // A predicate is any full expression, wrapped in a ROOT node.
                predicate = root(parseExpression());
            }
            // Built before the "]" is consumed, from the tokens between the brackets: "$v[$i + 1]"
            // gives the image "$v[$i+1]", because textOf drops blanks next to symbols.
            String image = variable.text + "[" + textOf(indexStart, pos) + "]";
            // The closing bracket is required after either kind of index.
            expect("]");
            HPathNodeWithPredicates target = nodes.create(ELNodeType.EXTERNAL, image, HPathNodeWithPredicates.class);
            target.setRange(rangeFrom(variable));
            target.addChild(newNode(ELNodeType.HPATH, image, variable));
            // With a predicate, the fragment is the bare variable and the predicate follows it;
            // with a literal, the whole image such as "$v[2]" is one fragment.
            if (predicate != null) {
                target.addPathFragment(variable.text);
                target.addPredicate(predicate);
            } else {
                // A literal index stays inside the path fragment instead of being a predicate.
                target.addPathFragment(image);
            }
            return target;
        }

        // ---------------------------------------------------------------------------------------
        // contents

        /**
         * IF expression THEN content { ELSE IF expression THEN content } [ ELSE content ] | content
         */
        private void parseContent(ConditionalAssignHolder holder) {
            // IF chain: each branch holds a condition and a simple content, and a final ELSE, if
            // present, becomes the holder's plain content.
            if (peek().isWord("if")) {
                // The loop runs once per IF, including each IF that follows an ELSE.
                do {
                    next(); // IF
                    // Branch conditions are full expressions, wrapped in a ROOT node.
                    ELNode condition = root(parseExpression());
                    expectWord("then");
                    ConditionalAssignContentNode branch = models.createConditionalAssignContentNode();
                    branch.setConditionNode(condition);
                    // A branch body cannot itself be an unparenthesized IF chain;
                    // parseSimpleContent only handles the "(IF ...)" form.
                    parseSimpleContent(branch);
                    holder.addConditionalAssignContentNode(branch);
                } while (acceptElseIf());
                // Without ELSE, the holder keeps only its conditional branches and gets no plain
                // content.
                if (acceptWord("else")) {
                    AssignContentNode elseContent = models.createAssignContentNode();
                    parseSimpleContent(elseContent);
                    holder.setAssignContentNode(elseContent);
                }
            } else {
                // Content with no IF: exactly one simple content, stored as the holder's plain
                // content.
                AssignContentNode content = models.createAssignContentNode();
                parseSimpleContent(content);
                holder.setAssignContentNode(content);
            }
        }

        /**
         * block | array | query | "(" IF chain ")" | expression
         */
        private void parseSimpleContent(AssignContentNode content) {
            // The first token decides the content kind: "{" gives a block, "[" gives an array, a
            // query keyword gives a subquery, and anything else gives an expression.
            MqlToken token = peek();
            // A block is checked first, so "{" never reaches the expression parser here.
            if (token.is("{")) {
                content.setBlockNode(parseBlock());
            } else if (token.is("[")) {
                content.setArrayNode(parseArray());
            } else if (startsQuery(pos)) {
                content.setSubQueryNode(parseQuery(false));
            } else {
                // "(IF" may begin a multi-condition content or just a parenthesized IF expression;
                // the content form is tried first.
                if (token.is("(") && peek(1).isWord("if")) {
                    // Saves the cursor so the whole "(IF ...)" can be reparsed as an expression.
                    int start = pos;
                    next();
                    MultiConditionAssignContentNode multiCondition = models.createMultiConditionAssignContentNode();
                    parseContent(multiCondition);
                    expect(")");
                    // The content form is kept only when no operator follows the ")": "(IF a THEN
                    // 1 ELSE 2)" before "," or "}" stays a multi-condition content, while "(IF a
                    // THEN 1 ELSE 2) + 1" rewinds the cursor and throws away the nodes built so
                    // far.
                    if (!continuesExpression(peek())) {
                        content.setMultiCondAssignContentNode(multiCondition);
                        return;
                    }
                    // "(IF ...) + x": an expression after all
                    pos = start;
                }
                // Reached for every other token, and after a rewind, when parsePrimary reads "(IF
                // ..." as an IF_THEN_ELSE expression.
                ExpressionNode expressionNode = models.createExpressionNode();
                expressionNode.setELNode(root(parseExpression()));
                content.setExpressionNode(expressionNode);
            }
        }

        private BlockNode parseBlock() {
            // Items are separated by commas with no trailing comma: after a comma, "}" is reported
            // as "Block item expected".
            MqlToken start = expect("{");
            BlockNode blockNode = models.createBlockNode();
            // An empty block "{}" is allowed.
            if (!peek().is("}")) {
                do {
                    blockNode.addMqlNode(parseBlockItem());
                } while (accept(","));
            }
            // The closing brace is required after the last item.
            expect("}");
            blockNode.setRange(rangeFrom(start));
            return blockNode;
        }

        /**
         * "*" | { annotation } name "=" content | path | var
         */
        private MqlNode parseBlockItem() {
            MqlToken start = peek();
            // "*" is an item of its own, ranged on that single token.
            if (start.is("*")) {
                next();
                AssignAllNode assignAllNode = models.createAssignAllNode();
                assignAllNode.setRange(rangeFrom(start));
                return assignAllNode;
            }
            // Variables are checked before annotations, so an annotation in front of LET or SET
            // falls through to the "Assignment expected" error.
            if (startsVariable()) {
                return parseVariable();
            }
            // Annotations found here get the block-assignment type before checkAnnotation
            // validates them.
            List<MqlAnnotationNode> annotations = parseAnnotations(AnnotationType.BLOCK_ASSIGN);
            MqlToken name = peek();
            AssignNode assignNode = models.createAssignNode();
            // The "name = content" form needs a plain or back-quoted name directly followed by
            // "=".
            if ((name.kind == MqlToken.Kind.NAME || name.kind == MqlToken.Kind.QUOTED_NAME) && peek(1).is("=")) {
                next();
                next();
                assignNode.setTargetFieldName(name.text);
                assignNode.setTargetFieldRange(range(name, name));
                parseContent(assignNode);
            } else if (annotations.isEmpty() && startsPath(name) && !isReserved(name)) {
                ELNode path = parsePathExpression(true);
                // lastPathName is null when no name segment follows a variable head, e.g. "$v" or
                // "$v[0]"; "$v.x" gives the field "x".
                if (lastPathName == null) {
                    throw errorAt(name, "Field name expected in " + path.getImage());
                }
                assignNode.setTargetFieldName(lastPathName.text);
                assignNode.setTargetFieldRange(range(lastPathName, lastPathName));
                ExpressionNode expressionNode = models.createExpressionNode();
                // The path becomes the whole value: a plain expression content with no conditions.
                expressionNode.setELNode(root(path));
                AssignContentNode content = models.createAssignContentNode();
                content.setExpressionNode(expressionNode);
                assignNode.setAssignContentNode(content);
            } else {
                throw errorAt(name, (annotations.isEmpty() ? "Block item" : "Assignment") + " expected but found "
                        + name.describe());
            }
            // Annotations are attached after the assignment is built, and only in the two
            // assignment forms.
            for (MqlAnnotationNode annotation : annotations) {
                assignNode.addAnnotation(annotation);
            }
            // The range starts at the first annotation, or at the name when there is none.
            assignNode.setRange(rangeFrom(start));
            return assignNode;
        }

        /**
         * "[" [ content { ( "," | UNION ALL | UNION ALL ENTRY ) content } ] "]"
         */
        private ArrayNode parseArray() {
            // Items are full contents, so they may be blocks, arrays, subqueries, IF chains or
            // expressions.
            expect("[");
            ArrayNode arrayNode = models.createArrayNode();
            // Stays null until the first separator is read; an array with zero or one item gets
            // NONE.
            ArrayNode.MergeType mergeType = null;
            if (!peek().is("]")) {
                // Reads items until a token after an item is neither "," nor "UNION ALL".
                while (true) {
                    ArrayItemNode itemNode = models.createArrayItemNode();
                    parseContent(itemNode);
                    arrayNode.addItemNode(itemNode);
                    // Taken before the separator is consumed, so a mixing error points at its
                    // first token.
                    MqlToken separator = peek();
                    ArrayNode.MergeType separatorType;
                    // A comma means the items are kept as they are.
                    if (accept(",")) {
                        separatorType = ArrayNode.MergeType.NONE;
                    } else if (separator.isWord("union") && peek(1).isWord("all")) {
                        // UNION and ALL are consumed together; parseQuery has not taken them,
                        // because what follows does not start a select.
                        next();
                        next();
                        separatorType = ArrayNode.MergeType.UNION_ALL;
                        // ENTRY is read as a keyword only when a content start follows it.
                        if (peek().isWord("entry") && startsEntryContent(peek(1))) {
                            next();
                            separatorType = ArrayNode.MergeType.UNION_ALL_ENTRY;
                        }
                    } else {
                        break;
                    }
                    // Every separator must be of the same kind: "[a, b UNION ALL c]" fails at the
                    // UNION.
                    if (mergeType != null && mergeType != separatorType) {
                        throw errorAt(separator, "The items of an array must all be separated the same way");
                    }
                    mergeType = separatorType;
                }
            }
            expect("]");
            // The merge type found, or NONE for an empty or single-item array.
            arrayNode.setMergeType(mergeType != null ? mergeType : ArrayNode.MergeType.NONE);
            return arrayNode;
        }

        // ---------------------------------------------------------------------------------------
        // annotations

        /**
         * { "@" name [ "(" name ":" expression { "," name ":" expression } ")" ] }
         */
        private List<MqlAnnotationNode> parseAnnotations(AnnotationType type) {
            // Returns an empty list when the cursor is not on "@".
            List<MqlAnnotationNode> annotations = new ArrayList<>();
            // Names seen so far, lower-cased, so that "@Foo @foo" counts as a repeat.
            Set<String> names = new HashSet<>();
            // Annotations follow one another with no separator.
            while (peek().is("@")) {
                MqlToken start = next();
                MqlToken name = expectName("annotation name");
                MqlAnnotationNode annotation = models.createMqlAnnotationNode();
                annotation.setName(name.text);
                annotation.setType(type);
                // The parameter list is optional, and "()" is accepted.
                if (accept("(")) {
                    // Parameters take the form "name: expression", separated by commas.
                    if (!peek().is(")")) {
                        do {
                            MqlToken parameterName = expectName("parameter name");
                            expect(":");
                            MqlAnnotationParamNode parameter = models.createMqlAnnotationParamNode();
                            parameter.setName(parameterName.text);
                            parameter.setELNode(root(parseExpression()));
                            // Each parameter is checked as soon as it is read, before the
                            // annotation itself is checked.
                            checkParameter(annotation, parameter, parameterName);
                            annotation.addParameter(parameter);
                        } while (accept(","));
                    }
                    expect(")");
                }
                // The range covers "@", the name and any parameter list.
                annotation.setRange(rangeFrom(start));
                // add returns false for a name already seen, so repeated is true from the second
                // use on.
                checkAnnotation(annotation, name, !names.add(name.text.toLowerCase(Locale.ROOT)));
                annotations.add(annotation);
            }
            return annotations;
        }

        /**
         * Parameter names are checked as written: the annotation handlers look them up by their
         * lower-case names, so a name in another case is unknown.
         */
        private void checkParameter(MqlAnnotationNode annotation, MqlAnnotationParamNode parameter,
                MqlToken parameterName) {
            // The name is used exactly as written, with no lower-casing.
            String name = parameter.getName();
            // Parameters of unknown annotations pass here; checkAnnotation reports those
            // annotations later. The enabled parameter is accepted for every defined annotation,
            // and any other parameter must be all lower-case and supported, so "Mode" fails even
            // when "mode" is supported.
            if (dsqlAnnotations != null && dsqlAnnotations.isDefinedAnnotation(annotation.getName())
                    && !DsqlAnnotations.ENABLED_PARAMETER.equals(name)
                    && !(name.equals(name.toLowerCase(Locale.ROOT))
                            && dsqlAnnotations.isSupportedParameter(annotation.getName(), name))) {
                // The error points at the parameter name token.
                throw errorAt(parameterName, "Unknown parameter '" + parameter.getName() + "' of annotation @"
                        + annotation.getName());
            }
        }

        private void checkAnnotation(MqlAnnotationNode annotation, MqlToken name, boolean repeated) {
            // With no annotation table, every annotation is accepted as written.
            if (dsqlAnnotations == null) {
                return;
            }
            String annotationName = annotation.getName();
            // The checks run in order: known name, allowed type, singleton repeat, then mandatory
            // parameters; the first one that fails throws.
            if (!dsqlAnnotations.isDefinedAnnotation(annotationName)) {
                throw errorAt(name, "Unknown annotation @" + annotationName);
            }
            // The message names the place from the annotation type: a script for ROOT, an
            // assignment for anything else.
            if (!dsqlAnnotations.isAnnotationOfType(annotationName, annotation.getType())) {
                throw errorAt(name, "Annotation @" + annotationName + " is not allowed "
                        + (annotation.getType() == AnnotationType.ROOT ? "on a script" : "on an assignment"));
            }
            // A singleton annotation may appear only once in one list of annotations.
            if (repeated && dsqlAnnotations.isSingletonAnnotation(annotationName)) {
                throw errorAt(name, "Annotation @" + annotationName + " is given more than once");
            }
            // A null result means the annotation has no mandatory parameters.
            String[] mandatoryParameters = dsqlAnnotations.getMandatoryAnnotationParameters(annotationName);
            if (mandatoryParameters != null) {
                for (String mandatoryParameter : mandatoryParameters) {
                    // Mandatory parameters match any case here, unlike the exact-case check in
                    // checkParameter.
                    if (annotation.getParameters().stream()
                            .noneMatch(p -> p.getName().equalsIgnoreCase(mandatoryParameter))) {
                        throw errorAt(name, "Annotation @" + annotationName + " needs the parameter '"
                                + mandatoryParameter + "'");
                    }
                }
            }
        }

        // ---------------------------------------------------------------------------------------
        // expressions

        private ELNode root(ELNode expression) {
            // Each ROOT node carries the shared DSL content and holds exactly one child
            // expression.
            ELNode root = nodes.create(dslContent);
            root.addChild(expression);
            // The ROOT node takes the child's full range, so it has no position of its own.
            root.setRange(expression.getFullRange());
            return root;
        }

        /**
         * IF … THEN … | SWITCH (…) { … } | or
         */
        private ELNode parseExpression() {
            // Precedence, from loosest to tightest: IF and SWITCH, "||", "&&", "!", a comparison
            // or binary custom operator, "+ -", "* / %", unary "-" or a unary custom operator,
            // then a primary. IF and SWITCH can only start an expression, so as an operand they
            // must be put in parentheses.
            if (peek().isWord("if")) {
                return parseIfThenElse();
            }
            // SWITCH counts only when "(" follows it.
            if (peek().isWord("switch") && peek(1).is("(")) {
                return parseSwitch();
            }
            return parseOr();
        }

        private ELNode parseIfThenElse() {
            MqlToken start = peek();
            ELNode ifThenElse = nodes.create(ELNodeType.IF_THEN_ELSE);
            // The children alternate CONDITION and THEN, with an optional ELSE at the end: "IF a
            // THEN 1 ELSE IF b THEN 2 ELSE 3" gives CONDITION a, THEN 1, CONDITION b, THEN 2, ELSE
            // 3.
            do {
                next(); // IF
                // A THEN value is a full expression, so in "IF a THEN IF b THEN 1 ELSE 2" the ELSE
                // goes to the inner IF.
                ifThenElse.addChild(wrap(ELNodeType.CONDITION, parseExpression()));
                expectWord("then");
                ifThenElse.addChild(wrap(ELNodeType.THEN, parseExpression()));
            } while (acceptElseIf());
            // Without ELSE, the node has only condition and then pairs.
            if (acceptWord("else")) {
                ifThenElse.addChild(wrap(ELNodeType.ELSE, parseExpression()));
            }
            ifThenElse.setRange(rangeFrom(start));
            return ifThenElse;
        }

        /**
         * SWITCH "(" expression ")" "{" { CASE expression ":" statements } [ DEFAULT ":" statements ] "}"
         */
        private ELNode parseSwitch() {
            // The children are the CONDITION for the selector, then one CASE per case in order,
            // then DEFAULT if present.
            MqlToken start = next(); // SWITCH
            ELNode switchNode = nodes.create(ELNodeType.SWITCH);
            expect("(");
            // The selector is wrapped in a CONDITION node, like an IF condition.
            switchNode.addChild(wrap(ELNodeType.CONDITION, parseExpression()));
            expect(")");
            expect("{");
            // Cases must come before DEFAULT; a CASE written after DEFAULT makes expect("}") fail.
            while (peek().isWord("case")) {
                MqlToken caseStart = next();
                ELNode caseNode = nodes.create(ELNodeType.CASE);
                // Each CASE node holds its value expression first, then a BLOCK of its statements.
                caseNode.addChild(parseExpression());
                expect(":");
                // The statements run up to the next CASE, DEFAULT or "}".
                caseNode.addChild(parseStatements());
                caseNode.setRange(rangeFrom(caseStart));
                switchNode.addChild(caseNode);
            }
            // DEFAULT holds only a BLOCK, with no value.
            if (peek().isWord("default")) {
                MqlToken defaultStart = next();
                ELNode defaultNode = nodes.create(ELNodeType.DEFAULT);
                expect(":");
                defaultNode.addChild(parseStatements());
                defaultNode.setRange(rangeFrom(defaultStart));
                switchNode.addChild(defaultNode);
            }
            // The closing brace ends the SWITCH; nothing else may follow the last case or the
            // DEFAULT.
            expect("}");
            switchNode.setRange(rangeFrom(start));
            return switchNode;
        }

        /**
         * The statements of a case, up to the next CASE, DEFAULT or "}", each one optionally followed
         * by ";": expressions and assignments "target = expression".
         */
        private ELNode parseStatements() {
            // Kept so that the block range can be set only when at least one token was read.
            MqlToken start = peek();
            ELNode block = nodes.create(ELNodeType.BLOCK);
            // An empty case body, as in "CASE 1: CASE 2: ...", gives an empty BLOCK.
            while (!peek().isWord("case") && !peek().isWord("default") && !peek().is("}")) {
                MqlToken statementStart = peek();
                // Each statement is parsed as a full expression first, then checked for a
                // following "=".
                ELNode statement = parseExpression();
                // Only a plain path or bare variable followed by "=" becomes an assignment, e.g.
                // "$x = 1" gives ASSIGNMENT($x, 1). For any other left side the "=" stays unread.
                if ((statement.getType() == ELNodeType.HPATH || statement.getType() == ELNodeType.VARIABLE)
                        && accept("=")) {
                    ELNode assignment = nodes.create(ELNodeType.ASSIGNMENT);
                    assignment.addChild(statement);
                    assignment.addChild(parseExpression());
                    assignment.setRange(rangeFrom(statementStart));
                    statement = assignment;
                }
                block.addChild(statement);
                // The ";" after a statement is optional.
                accept(";");
            }
            // previous() is the token before start when nothing was read, and that token ends at
            // or before start, so an empty block keeps no range.
            if (previous().end > start.start) {
                block.setRange(rangeFrom(start));
            }
            return block;
        }

        /**
         * The wrapper takes the full range of its single child.
         */
        private ELNode wrap(ELNodeType type, ELNode expression) {
            ELNode wrapper = nodes.create(type);
            wrapper.addChild(expression);
            wrapper.setRange(expression.getFullRange());
            return wrapper;
        }

        private ELNode parseOr() {
            MqlToken start = peek();
            ELNode first = parseAnd();
            // A single operand is returned as it is, with no OR node around it.
            if (!peek().is("||")) {
                return first;
            }
            // The OR node is flat: "a || b || c" gives one OR with three children.
            ELNode or = nodes.create(ELNodeType.OR);
            or.addChild(first);
            // Each operand is parsed at the AND level, so "&&" binds tighter than "||".
            while (accept("||")) {
                or.addChild(parseAnd());
            }
            or.setRange(rangeFrom(start));
            return or;
        }

        private ELNode parseAnd() {
            MqlToken start = peek();
            ELNode first = parseNot();
            // As with OR, a single operand is returned unwrapped.
            if (!peek().is("&&")) {
                return first;
            }
            // The AND node is flat, with one child per operand.
            ELNode and = nodes.create(ELNodeType.AND);
            and.addChild(first);
            while (accept("&&")) {
                and.addChild(parseNot());
            }
            and.setRange(rangeFrom(start));
            return and;
        }

        private ELNode parseNot() {
            MqlToken start = peek();
            // "!" applies to the whole comparison after it: "!a == b" gives NOT(a == b), and "!!a"
            // gives NOT(NOT(a)).
            if (accept("!")) {
                ELNode not = nodes.create(ELNodeType.NOT);
                // The recursion lets any number of "!" be stacked.
                not.addChild(parseNot());
                not.setRange(rangeFrom(start));
                return not;
            }
            return parseComparison();
        }

        /**
         * additive [ compOp additive | customOperator additive [ word additive ] ]
         */
        private ELNode parseComparison() {
            // A comparison is not chained: "a < b < c" parses "a < b" and leaves "< c" for the
            // caller.
            MqlToken start = peek();
            ELNode left = parseAdditive();
            MqlToken operator = peek();
            ELNodeType type = comparisonType(operator);
            // A comparison symbol is checked before the custom operators.
            if (type != null) {
                next();
                return binary(type, left, parseAdditive(), start);
            }
            // A binary custom operator with keyword K and function F turns "x K y" into the call
            // F(x, y).
            String keyword = customOperatorKeyword(operator, false);
            if (keyword != null) {
                next();
                // The call is named after the operator's function, not after the keyword as
                // written.
                ELNode call = nodes.create(ELNodeType.FUNCTION_CALL, customOperators.getFunctionName(keyword));
                call.addChild(left);
                call.addChild(parseAdditive());
                // The first word is the keyword just read; a second word, if any, brings a third
                // operand.
                List<String> words = customOperators.getOperators(keyword);
                // Only a BINARY_TERNARY operator with at least two words reads the third operand:
                // "x K y W z" gives F(x, y, z). If W is missing, F(x, y) is kept.
                if (customOperators.getKind(keyword) == CustomOperators.OperatorKind.BINARY_TERNARY
                        && words != null && words.size() > 1 && acceptWord(words.get(1))) {
                    call.addChild(parseAdditive());
                }
                call.setRange(rangeFrom(start));
                return call;
            }
            return left;
        }

        private ELNodeType comparisonType(MqlToken token) {
            // Only SYMBOL tokens can be comparison operators; any other token gives null.
            if (token.kind != MqlToken.Kind.SYMBOL) {
                return null;
            }
            switch (token.text) {
                case "==":
                    return ELNodeType.EQUAL;
                case "!=":
                    return ELNodeType.NOT_EQUAL;
                case "<":
                    return ELNodeType.LOWER;
                case "<=":
                    return ELNodeType.LOWER_OR_EQUAL;
                case ">":
                    return ELNodeType.GREATER;
                case ">=":
                    return ELNodeType.GREATER_OR_EQUAL;
                default:
                    return null;
            }
        }

        private ELNode parseAdditive() {
            MqlToken start = peek();
            ELNode left = parseMultiplicative();
            // Left-associative: "a - b + c" gives PLUS(MINUS(a, b), c), and every nested node's
            // range starts at a.
            while (peek().is("+") || peek().is("-")) {
                // The operator token is consumed here, before the right operand is parsed.
                ELNodeType type = next().is("+") ? ELNodeType.PLUS : ELNodeType.MINUS;
                left = binary(type, left, parseMultiplicative(), start);
            }
            return left;
        }

        private ELNode parseMultiplicative() {
            MqlToken start = peek();
            ELNode left = parseUnary();
            // Left-associative in the same way as the additive level, and binds tighter.
            while (peek().is("*") || peek().is("/") || peek().is("%")) {
                String symbol = next().text;
                // "%" is the only symbol left after "*" and "/", so it gives MODULO.
                ELNodeType type = symbol.equals("*") ? ELNodeType.MULTIPLY
                        : symbol.equals("/") ? ELNodeType.DIVIDE : ELNodeType.MODULO;
                left = binary(type, left, parseUnary(), start);
            }
            return left;
        }

        /**
         * The range runs from the start token to the last token read, which is the end of the
         * right operand.
         */
        private ELNode binary(ELNodeType type, ELNode left, ELNode right, MqlToken start) {
            ELNode node = nodes.create(type);
            node.addChild(left);
            node.addChild(right);
            // Every binary node gets its range from the leftmost operand's first token.
            node.setRange(rangeFrom(start));
            return node;
        }

        /**
         * "-" unary | customUnaryOperator unary | primary
         */
        private ELNode parseUnary() {
            MqlToken start = peek();
            // The operand is parsed recursively, so a literal at any depth is folded first: "-5"
            // gives INTEGER_LITERAL "-5", and "--5" gives "5".
            if (accept("-")) {
                ELNode operand = parseUnary();
                // Only numeric literals are folded; every other operand becomes a subtraction from
                // zero.
                if (isNumericLiteral(operand)) {
                    String image = operand.getImage();
                    // The sign is switched in the literal's text, and the node's range starts at
                    // the "-".
                    return newNode(operand.getType(), image.startsWith("-") ? image.substring(1) : "-" + image,
                            start);
                }
                // "-x" becomes MINUS(0, x), with the zero ranged on the "-" token alone.
                ELNode zero = newNode(ELNodeType.INTEGER_LITERAL, "0", start);
                zero.setRange(range(start, start));
                // The MINUS node starts at the "-" token, like a folded literal.
                return binary(ELNodeType.MINUS, zero, operand, start);
            }
            // Only a keyword of a UNARY operator is returned here.
            String keyword = customOperatorKeyword(start, true);
            // It acts as an operator only when an operand follows and that operand does not start
            // with "(": "K x" gives F(x), while "K(x)" is left to parsePrimary as a call.
            if (keyword != null && startsOperand(peek(1)) && !peek(1).is("(")) {
                next();
                ELNode call = nodes.create(ELNodeType.FUNCTION_CALL, customOperators.getFunctionName(keyword));
                call.addChild(parseUnary());
                call.setRange(rangeFrom(start));
                return call;
            }
            return parsePrimary();
        }

        private boolean isNumericLiteral(ELNode node) {
            // Lists the literal types that unary minus folds into a signed literal.
            switch (node.getType()) {
                case INTEGER_LITERAL:
                case LONG_LITERAL:
                case DECIMAL_LITERAL:
                case FLOAT_LITERAL:
                case DOUBLE_LITERAL:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The keyword of the custom operator the token stands for (unary or binary), or null.
         */
        private String customOperatorKeyword(MqlToken token, boolean unary) {
            // A null operator table or any token other than a plain NAME never gives a keyword, so
            // back-quoted names and symbols are never operators.
            if (customOperators == null || token.kind != MqlToken.Kind.NAME) {
                return null;
            }
            // Keywords match case-insensitively, and the first match decides.
            for (String keyword : customOperators.getKeywords()) {
                if (keyword.equalsIgnoreCase(token.text)) {
                    CustomOperators.OperatorKind kind = customOperators.getKind(keyword);
                    // A keyword of the wrong kind gives null here, with no further keyword tried.
                    return (kind == CustomOperators.OperatorKind.UNARY) == unary ? keyword : null;
                }
            }
            return null;
        }

        private ELNode parsePrimary() {
            MqlToken token = peek();
            // The token kind decides the primary: a literal, a word, a quoted name or variable, or
            // one of the symbols "#", "(" and "[".
            switch (token.kind) {
                case INTEGER:
                    return literal(ELNodeType.INTEGER_LITERAL);
                case LONG:
                    return literal(ELNodeType.LONG_LITERAL);
                case DECIMAL:
                    return literal(ELNodeType.DECIMAL_LITERAL);
                case FLOAT:
                    return literal(ELNodeType.FLOAT_LITERAL);
                case DOUBLE:
                    return literal(ELNodeType.DOUBLE_LITERAL);
                case STRING:
                    return literal(ELNodeType.STRING_LITERAL);
                case NAME:
                    // true, false and null match in any case, and the node image is lower-cased:
                    // "TRUE" gives BOOLEAN_LITERAL "true".
                    String word = token.text.toLowerCase(Locale.ROOT);
                    // These words are reserved, but are checked before the reserved-word error.
                    if (word.equals("true") || word.equals("false")) {
                        next();
                        return newNode(ELNodeType.BOOLEAN_LITERAL, word, token);
                    }
                    if (word.equals("null")) {
                        next();
                        return newNode(ELNodeType.NULL_LITERAL, word, token);
                    }
                    // Any other reserved word cannot begin an operand.
                    if (isReserved(token)) {
                        throw errorAt(token, "Expression expected but found the keyword " + token.describe());
                    }
                    // A name directly followed by "(" is a call; otherwise it starts a path.
                    if (peek(1).is("(")) {
                        return parseCall();
                    }
                    return parsePathExpression(true);
                case QUOTED_NAME:
                case VARIABLE:
                    return parsePathExpression(true);
                case SYMBOL:
                    // "#" starts an output path, e.g. "#out.a".
                    if (token.is("#")) {
                        return parsePathExpression(true);
                    }
                    if (token.is("(")) {
                        // "(" followed by FROM, SELECT, WITH or SET is a subquery; otherwise it is
                        // a grouped expression.
                        if (startsQuery(pos + 1)) {
                            return parseSubQuery();
                        }
                        // A grouped expression gets no node of its own; the inner node is
                        // returned, and its range leaves out the parentheses.
                        next();
                        ELNode expression = parseExpression();
                        expect(")");
                        return expression;
                    }
                    // An array literal holds plain expressions, not contents.
                    if (token.is("[")) {
                        next();
                        // "[]" gives an empty ARRAY node.
                        ELNode array = nodes.create(ELNodeType.ARRAY);
                        if (!peek().is("]")) {
                            do {
                                array.addChild(parseExpression());
                            } while (accept(","));
                        }
                        expect("]");
                        array.setRange(rangeFrom(token));
                        return array;
                    }
                    // Any other symbol falls through to the error below.
                    break;
                default:
                    break;
            }
            // Reached for EOF, for unhandled symbols and for any other token kind.
            throw errorAt(token, "Expression expected but found " + token.describe());
        }

        private ELNode literal(ELNodeType type) {
            // The literal's image is the token text as the tokenizer produced it.
            MqlToken token = next();
            return newNode(type, token.text, token);
        }

        /**
         * name "(" [ expression { "," expression } ] ")": a call of a parameterized WITH of the root
         * query, or else of a function.
         */
        private ELNode parseCall() {
            // Called with the cursor on the name, after parsePrimary has seen a "(" behind it.
            MqlToken name = next();
            ELNode call;
            // A name found among the root query's parameterized WITHs becomes an EXTERNAL call
            // node, whatever its case.
            if (parameterizedWithNames.contains(name.text.toLowerCase(Locale.ROOT))) {
                call = nodes.create(ELNodeType.EXTERNAL, name.text, ParameterizedWithCallNode.class);
            } else {
                // Every other name becomes a FUNCTION_CALL, known to the function table or not.
                call = nodes.create(ELNodeType.FUNCTION_CALL, name.text);
            }
            expect("(");
            // "name()" with no arguments is allowed.
            if (!peek().is(")")) {
                do {
                    call.addChild(parseExpression());
                } while (accept(","));
            }
            expect(")");
            call.setRange(rangeFrom(name));
            // Only FUNCTION_CALL nodes are validated, and only when a function table is set; calls
            // of parameterized WITHs are not checked here.
            if (dslFunctions != null && call.getType() == ELNodeType.FUNCTION_CALL) {
                try {
                    dslFunctions.validateArguments(name.text, dslContent, call.getChildren().toArray(new ELNode[0]));
                } catch (DSLException e) {
                    // The validation message is rethrown at the call's name token, so it gets a
                    // line and column.
                    throw errorAt(name, e.getMessage());
                }
            }
            return call;
        }

        /**
         * "(" query ")"
         */
        private ELNode parseSubQuery() {
            // Called with the cursor on "(", after parsePrimary has seen a query keyword right
            // after it.
            MqlToken open = next();
            MqlToken first = peek();
            // parseQuery is called with root false, so a parameterized WITH is refused inside.
            QueryNode queryNode = parseQuery(false);
            // The image is the exact source text from the first query token to the last one read,
            // blanks included, unlike the images built by textOf.
            String image = text.substring(first.start, previous().end);
            // The closing parenthesis is consumed only after the image is taken, so it stays out
            // of the image.
            expect(")");
            BaseQueryELNode subQuery = nodes.create(ELNodeType.EXTERNAL, image, BaseQueryELNode.class);
            subQuery.setQueryNode(queryNode);
            // The range includes both parentheses.
            subQuery.setRange(rangeFrom(open));
            return subQuery;
        }

        /**
         * A path: head { "." name | "." "@" integer | "[" index "]" } where head is a name, a
         * back-quoted name, a $variable or "#" name (output path). An index that is an integer or
         * string literal stays in the path text; any other index is a predicate and gives an
         * HPathNodeWithPredicates (only when predicates are allowed).
         */
        private ELNode parsePathExpression(boolean predicatesAllowed) {
            // The first token is consumed without a check; callers make sure it starts a path.
            MqlToken start = next();
            // image holds the whole path text; fragment holds only the text since the last
            // predicate, which is what the path node splits on.
            StringBuilder image = new StringBuilder();
            StringBuilder fragment = new StringBuilder();
            List<ELNode> predicates = new ArrayList<>();
            List<String> fragments = new ArrayList<>();
            MqlToken lastName = null;
            MqlToken head = start;
            // A "#" head is joined to the name after it, so "#out" is one head with image "#out".
            if (start.is("#")) {
                head = expectName("output field name");
                image.append(start.text);
                fragment.append(start.text);
            }
            image.append(head.text);
            fragment.append(head.text);
            // A variable head is not a field name, so lastName stays null until a name segment
            // follows it.
            if (head.kind != MqlToken.Kind.VARIABLE) {
                lastName = head;
            }
            while (true) {
                // After a dot, any name or back-quoted name is accepted, reserved words included.
                if (accept(".")) {
                    MqlToken segment = peek();
                    String segmentText;
                    // A name segment updates lastName, which parseBlockItem later reads as the
                    // assigned field.
                    if (segment.kind == MqlToken.Kind.NAME || segment.kind == MqlToken.Kind.QUOTED_NAME) {
                        next();
                        segmentText = "." + segment.text;
                        lastName = segment;
                    } else if (segment.is("@") && peek(1).kind == MqlToken.Kind.INTEGER) {
                        // ".@" followed by an integer is kept as text such as ".@2"; it does not
                        // change lastName.
                        next();
                        segmentText = ".@" + next().text;
                    } else {
                        // Anything else after "." throws, so a path cannot end with a dot.
                        throw errorAt(segment, "Field name expected after '.' but found " + segment.describe());
                    }
                    image.append(segmentText);
                    fragment.append(segmentText);
                } else if (peek().is("[")) {
                    // Kept so that the "only literal indexes" error points at the "[".
                    MqlToken open = next();
                    MqlToken index = peek();
                    // An integer or string literal alone in brackets stays in the path text, e.g.
                    // a[0] or a['k'].
                    if ((index.kind == MqlToken.Kind.INTEGER || index.kind == MqlToken.Kind.STRING)
                            && peek(1).is("]")) {
                        next();
                        next();
                        image.append('[').append(index.text).append(']');
                        fragment.append('[').append(index.text).append(']');
                    } else {
                        // Thrown when a path with a predicate comes from parsePath, a RECURSIVE
                        // path or an output path read without predicates.
                        if (!predicatesAllowed) {
                            throw errorAt(open, "Only integer or string indexes are allowed in this path");
                        }
                        // For "a.b[$i > 1].c", the fragments become "a.b" then ".c", the predicate
                        // is ROOT($i > 1), and the image is "a.b[$i>1].c".
                        int indexStart = pos;
                        ELNode predicate = root(parseExpression());
                        // The image is rebuilt with textOf before the "]" is read, so blanks
                        // between symbols are dropped.
                        image.append('[').append(textOf(indexStart, pos)).append(']');
                        expect("]");
                        // The fragment before a predicate is closed and a new, empty fragment
                        // starts after it.
                        fragments.add(fragment.toString());
                        fragment.setLength(0);
                        predicates.add(predicate);
                    }
                } else {
                    break;
                }
            }
            // Set on every call, so it always refers to the path parsed last.
            lastPathName = lastName;
            String path = image.toString();
            // With no predicate, the result is a plain node and the fragments are not used.
            if (predicates.isEmpty()) {
                // head == previous() means no segment followed the variable: "$v" gives VARIABLE,
                // while "$v.a" or "$v[0]" gives HPATH.
                if (head.kind == MqlToken.Kind.VARIABLE && head == previous()) {
                    return newNode(ELNodeType.VARIABLE, path, start);
                }
                return newNode(ELNodeType.HPATH, path, start);
            }
            // With predicates, the result is an EXTERNAL node holding fragments, predicates and an
            // HPATH child.
            HPathNodeWithPredicates pathNode = nodes.create(ELNodeType.EXTERNAL, path, HPathNodeWithPredicates.class);
            // Fragments and predicates are added in pairs, each fragment before the predicate that
            // follows it.
            for (int i = 0; i < predicates.size(); i++) {
                pathNode.addPathFragment(fragments.get(i));
                pathNode.addPredicate(predicates.get(i));
            }
            // A trailing fragment is added only when text follows the last predicate: "a[$i>0]"
            // has the single fragment "a".
            if (fragment.length() > 0) {
                pathNode.addPathFragment(fragment.toString());
            }
            // The HPATH child has the full image, predicates included.
            pathNode.addChild(newNode(ELNodeType.HPATH, path, start));
            pathNode.setRange(rangeFrom(start));
            return pathNode;
        }

        // ---------------------------------------------------------------------------------------
        // token helpers

        private ELNode newNode(ELNodeType type, String image, MqlToken start) {
            // The range runs from the start token to the last token read.
            ELNode node = nodes.create(type, image);
            node.setRange(rangeFrom(start));
            return node;
        }

        private MqlToken peek() {
            // Never out of bounds, because next() does not move pos past an EOF token.
            return tokens.get(pos);
        }

        private MqlToken peek(int offset) {
            // Clamped to the last token, so looking ahead past the end returns it again.
            return tokens.get(Math.min(pos + offset, tokens.size() - 1));
        }

        private MqlToken previous() {
            // Clamped to the first token, so it can be called before anything has been read.
            return tokens.get(Math.max(pos - 1, 0));
        }

        private MqlToken next() {
            MqlToken token = tokens.get(pos);
            // The cursor stops on EOF, so calling next() again there keeps returning EOF.
            if (token.kind != MqlToken.Kind.EOF) {
                pos++;
            }
            return token;
        }

        private boolean accept(String symbol) {
            // Consumes the token only when it matches; otherwise the cursor stays where it is.
            if (peek().is(symbol)) {
                next();
                return true;
            }
            return false;
        }

        private boolean acceptWord(String keyword) {
            // The same as accept, but for keywords, compared through isWord.
            if (peek().isWord(keyword)) {
                next();
                return true;
            }
            return false;
        }

        /** skips the ELSE of "ELSE IF", leaving the IF */
        private boolean acceptElseIf() {
            if (peek().isWord("else") && peek(1).isWord("if")) {
                next();
                return true;
            }
            return false;
        }

        private MqlToken expect(String symbol) {
            // Error messages quote the symbol and describe the token actually found.
            if (!peek().is(symbol)) {
                throw errorAt(peek(), "'" + symbol + "' expected but found " + peek().describe());
            }
            return next();
        }

        private MqlToken expectWord(String keyword) {
            if (!peek().isWord(keyword)) {
                // The keyword is upper-cased in the message, e.g. "THEN expected but found ...".
                throw errorAt(peek(), keyword.toUpperCase(Locale.ROOT) + " expected but found " + peek().describe());
            }
            return next();
        }

        private MqlToken expectName(String what) {
            MqlToken token = peek();
            // Plain and back-quoted names are both accepted.
            if (token.kind != MqlToken.Kind.NAME && token.kind != MqlToken.Kind.QUOTED_NAME) {
                throw errorAt(token, "A " + what + " expected but found " + token.describe());
            }
            return next();
        }

        private MqlToken expectVariable() {
            MqlToken token = peek();
            // Only a VARIABLE token is accepted.
            if (token.kind != MqlToken.Kind.VARIABLE) {
                throw errorAt(token, "A $variable expected but found " + token.describe());
            }
            return next();
        }

        private void expectEnd() {
            // Used at the end of every entry point, so no trailing token is ever ignored.
            if (peek().kind != MqlToken.Kind.EOF) {
                throw errorAt(peek(), "Unexpected " + peek().describe());
            }
        }

        private boolean isReserved(MqlToken token) {
            // Only plain NAME tokens can be reserved, compared lower-cased; a back-quoted name is
            // never reserved.
            return token.kind == MqlToken.Kind.NAME && RESERVED_WORDS.contains(token.text.toLowerCase(Locale.ROOT));
        }

        private boolean startsPath(MqlToken token) {
            // A path may start with a plain name, a back-quoted name, a $variable or "#".
            return token.kind == MqlToken.Kind.NAME || token.kind == MqlToken.Kind.QUOTED_NAME
                    || token.kind == MqlToken.Kind.VARIABLE || token.is("#");
        }

        /** FROM, SELECT, WITH or SET */
        private boolean startsQuery(int index) {
            // The index is clamped like peek(offset), so looking past the end checks the final
            // token.
            MqlToken token = tokens.get(Math.min(index, tokens.size() - 1));
            return token.isWord("from") || token.isWord("select") || token.isWord("with") || token.isWord("set");
        }

        private boolean startsSelect(MqlToken token) {
            // Used after UNION ALL; it includes the select-only clauses ORDER, OFFSET and LIMIT,
            // but not WITH or SET.
            return token.isWord("from") || token.isWord("select") || token.isWord("order") || token.isWord("offset")
                    || token.isWord("limit");
        }

        /** a token that can begin an operand of an operator */
        private boolean startsOperand(MqlToken token) {
            // Every token kind other than EOF and SYMBOL, such as names, literals and variables,
            // counts as an operand start; of the symbols, only "(", "[", "!" and "#" do.
            switch (token.kind) {
                case EOF:
                    return false;
                case SYMBOL:
                    return token.is("(") || token.is("[") || token.is("!") || token.is("#");
                default:
                    return true;
            }
        }

        /** after ENTRY: a token that begins the content, so that ENTRY is the keyword, not a path */
        private boolean startsEntryContent(MqlToken token) {
            // "entry {" or "entry $x" makes ENTRY the keyword, while "entry.x" or "entry ," leaves
            // it a path.
            return token.is("{") || (startsOperand(token) && !token.is("!"));
        }

        /** a token that continues an expression after an operand */
        private boolean continuesExpression(MqlToken token) {
            // For example "(IF ...) == 1" continues because "==" is listed, and "(IF ...) K y"
            // continues when K is a binary custom operator.
            return (token.kind == MqlToken.Kind.SYMBOL && OPERATOR_SYMBOLS.contains(token.text))
                    || customOperatorKeyword(token, false) != null;
        }

        /**
         * The text of the tokens [from, to), blanks dropped except between two words.
         */
        private String textOf(int from, int to) {
            // Rebuilds text from tokens, used for the images of index expressions.
            StringBuilder buf = new StringBuilder();
            for (int i = from; i < to; i++) {
                MqlToken token = tokens.get(i);
                // A blank is kept only between two non-symbol tokens that had space between them
                // in the source: "$i > 1" gives "$i>1", while "x K y" with a custom operator word
                // keeps both blanks.
                if (i > from && token.kind != MqlToken.Kind.SYMBOL && tokens.get(i - 1).kind != MqlToken.Kind.SYMBOL
                        && tokens.get(i - 1).end < token.start) {
                    buf.append(' ');
                }
                buf.append(token.text);
            }
            return buf.toString();
        }

        private Range range(MqlToken first, MqlToken last) {
            // Covers from the start of the first token to the end of the last.
            return new Range(new Location(first.line, first.column), new Location(last.endLine, last.endColumn));
        }

        private Range rangeFrom(MqlToken first) {
            // The range ends at the last token read, so call it after a construct has been fully
            // read.
            return range(first, previous());
        }

        private MqlParserException errorAt(MqlToken token, String message) {
            // Every parse error points at the token it is given, not at the place the fault began.
            return error(dslContent, message, token.line, token.column, token.endLine, token.endColumn);
        }
    }
}
