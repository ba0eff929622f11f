package org.renvano.ignite.migrationtools.adapter.internal.sql;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.ListIterator;

import org.apache.calcite.config.Lex;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlDynamicParam;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlIntervalQualifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlNodeList;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.util.SqlVisitor;
import org.apache.ignite.internal.processors.query.calcite.sql.IgniteSqlConformance;
import org.apache.ignite.internal.processors.query.calcite.sql.generated.IgniteSqlParserImpl;
import org.jetbrains.annotations.Nullable;

/**
 * The purpose of this class is to receive a query and replace references to the table_name equivalently named as the
 * cache, to the real table name.
 */
public class QueryTransformer implements SqlVisitor<Object> {

    /**
     * Shared parser settings: Ignite's parser factory, Oracle lexical rules and Ignite
     * conformance.
     */
    public static final SqlParser.Config SQL_PARSER_CONFIGURATION = SqlParser.config()
            .withParserFactory(IgniteSqlParserImpl.FACTORY)
            .withLex(Lex.ORACLE)
            .withConformance(IgniteSqlConformance.INSTANCE);

    private final String tableName;
    private final String ai2Schema;
    private final String ai2CacheName;
    /**
     * The top is true where identifiers are column references and false inside a table reference.
     * The statement root starts in column context.
     */
    private final Deque<Boolean> ctxStack;
    private boolean hasRefTo_Key = false;
    private boolean hasRefTo_Val = false;

    public QueryTransformer(String tableName, String ai2Schema, String ai2CacheName) {
        this.tableName = tableName;
        this.ai2Schema = ai2Schema;
        this.ai2CacheName = ai2CacheName;
        this.ctxStack = new ArrayDeque<>();
        this.ctxStack.add(true);
    }

    public boolean hasRefTo_Key() {
        return hasRefTo_Key;
    }

    public boolean hasRefTo_Val() {
        return hasRefTo_Val;
    }

    @Override
    public Object visit(SqlCall call) {
        int operandCount = call.operandCount();
        SqlNode tableSubgraphRoot = null;

        SqlKind kind = call.getKind();
        if (SqlKind.SELECT.equals(kind)) {
            SqlSelect selectCall = (SqlSelect) call;
            tableSubgraphRoot = selectCall.getFrom();
            // The table operand is found below by identity. The count drops by one, so the last
            // operand of these four statement kinds is never visited or replaced.
            operandCount--;
        }
        else if (SqlKind.DELETE.equals(kind)) {
            SqlDelete casted = (SqlDelete) call;
            tableSubgraphRoot = casted.getTargetTable();
            operandCount--;
        }
        else if (SqlKind.INSERT.equals(kind)) {
            SqlInsert casted = (SqlInsert) call;
            tableSubgraphRoot = casted.getTargetTable();
            operandCount--;
        }
        else if (SqlKind.UPDATE.equals(kind)) {
            SqlUpdate casted = (SqlUpdate) call;
            tableSubgraphRoot = casted.getTargetTable();
            operandCount--;
        }

        for (int i = 0; i < operandCount; i++) {
            SqlNode op = call.getOperandList().get(i);

            if (op != null) {
                if (op == tableSubgraphRoot) {
                    // We are disabling replacing it if we get to the table reference to avoid unwanted replacement like
                    // SELECT * FROM com.foo.Test.Test WHERE Test.id = 3
                    this.ctxStack.push(false);
                    SqlNode node = (SqlNode) op.accept(this);
                    call.setOperand(i, node);
                    // Popping restores the enclosing context, so sibling operands such as WHERE
                    // are treated as column references again.
                    this.ctxStack.pop();
                }
                else {
                    SqlNode node = (SqlNode) op.accept(this);
                    call.setOperand(i, node);
                }
            }
        }
        return call;
    }

    @Override public Object visit(SqlNodeList list) {
        ListIterator<SqlNode> it = list.listIterator();

        while (it.hasNext()) {
            SqlNode node = it.next();

            SqlNode newNode = (SqlNode) node.accept(this);
            it.set(newNode);
        }

        return list;
    }

    @Override
    public Object visit(SqlIdentifier identifier) {
        SqlIdentifier ret = identifier;
        int headIdx = identifier.names.size() - 1;

        // In table context only the last name part can change. The schema is compared
        // case-sensitively and the name case-insensitively. With schema S and cache c, S.C and C
        // are renamed but T.C is not. Names with three or more parts are matched on the last part
        // alone.
        if (!this.ctxStack.element()) {
            @Nullable String schema = headIdx == 1 ? identifier.names.get(0) : null;
            String tableName = identifier.names.get(headIdx);

            if ((schema == null || this.ai2Schema.equals(schema))
                && tableName.equalsIgnoreCase(this.ai2CacheName)) {
                ret = identifier.setName(headIdx, this.tableName);
            }

        }
        else {
            // Replace the table qualifier of a column reference; the column name itself is kept.
            if (headIdx > 0) {
                this.ctxStack.push(false);
                // The qualifier, meaning every part but the column, is visited in table context.
                // For Test.id the qualifier Test is what gets visited.
                SqlIdentifier tableIdentifier = (SqlIdentifier) this.visit(identifier.getComponent(0, headIdx));
                this.ctxStack.pop();

                for (int i = 0; i < tableIdentifier.names.size(); i++) {
                    ret = identifier.setName(i, tableIdentifier.names.get(i));
                }
            }

            String colName = identifier.names.get(headIdx);
            // Flags only ever turn on and are never reset, so a reused instance keeps results from
            // earlier statements. Matching is exact and case-sensitive.
            this.hasRefTo_Key |= colName.equals("_KEY");
            this.hasRefTo_Val |= colName.equals("_VAL");
        }

        return ret;
    }

    @Override
    public Object visit(SqlLiteral literal) {
        // NOP
        return literal;
    }

    @Override
    public Object visit(SqlDataTypeSpec spec) {
        // NOP.
        return spec;
    }

    @Override
    public Object visit(SqlDynamicParam param) {
        // NOP: We will not replace parameters.
        return param;
    }

    @Override
    public Object visit(SqlIntervalQualifier qualifier) {
        return qualifier;
    }
}
