package org.renvano.ignite.migrationtools.adapter.internal.sql;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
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
import org.apache.calcite.sql.SqlOrderBy;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.util.SqlVisitor;
import org.apache.ignite.internal.processors.query.calcite.sql.IgniteSqlConformance;
import org.apache.ignite.internal.processors.query.calcite.sql.generated.IgniteSqlParserImpl;
import org.jetbrains.annotations.Nullable;

/**
 * Rewrites table references to the cache in a parsed query to the target table name and records
 * references to the {@code _KEY} and {@code _VAL} columns.
 */
public class QueryTransformer  implements SqlVisitor<Object> {
  public static final SqlParser.Config SQL_PARSER_CONFIGURATION = SqlParser.config()
    .withParserFactory(IgniteSqlParserImpl.FACTORY)
    .withLex(Lex.ORACLE)
    .withConformance(IgniteSqlConformance.INSTANCE);

  private final String tableName;
  private final String ai2Schema;
  private final String ai2TableName;

  private final Deque<Boolean> ctxStack;

  private boolean hasRefTo_Key = false;
  private boolean hasRefTo_Val = false;

  public QueryTransformer(String tableName, String ai2Schema, String ai2TableName) {
    this.tableName = tableName;
    this.ai2Schema = ai2Schema;
    this.ai2TableName = ai2TableName;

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
    // The operand that holds the table reference (FROM or target table) is visited in the table context,
    // and the last operand of these calls is left untouched.
    int operandCount = call.operandCount();
    SqlNode tableSubgraphRoot = null;

    SqlKind kind = call.getKind();
    if (SqlKind.SELECT.equals(kind)) {
      tableSubgraphRoot = ((SqlSelect) call).getFrom();
      operandCount--;
    } else if (SqlKind.DELETE.equals(kind)) {
      tableSubgraphRoot = ((SqlDelete) call).getTargetTable();
      operandCount--;
    } else if (SqlKind.INSERT.equals(kind)) {
      tableSubgraphRoot = ((SqlInsert) call).getTargetTable();
      operandCount--;
    } else if (SqlKind.UPDATE.equals(kind)) {
      tableSubgraphRoot = ((SqlUpdate) call).getTargetTable();
      operandCount--;
    }

    List<SqlNode> transformedNodes = new ArrayList<>(operandCount);

    for (int i = 0; i < operandCount; i++) {
      SqlNode op = call.getOperandList().get(i);
      SqlNode transformedNode;
      if (op == null) {
        transformedNode = null;
      } else if (op == tableSubgraphRoot) {
        this.ctxStack.push(false);
        transformedNode = (SqlNode) op.accept(this);
        this.ctxStack.pop();
      } else {
        transformedNode = (SqlNode) op.accept(this);
      }
      transformedNodes.add(transformedNode);
    }

    if (call instanceof SqlOrderBy) {
      // Return a new node built from the transformed operands.
      return new SqlOrderBy(call.getParserPosition(), transformedNodes.get(0), (SqlNodeList) transformedNodes.get(1), transformedNodes.get(2), transformedNodes.get(3));
    } else {
      // In-place transformation is fine
      for (int i = 0; i < operandCount; i++) {
        call.setOperand(i, transformedNodes.get(i));
      }
      return call;
    }
  }

  @Override
  public Object visit(SqlNodeList list) {
    // Replaces each element in place and returns the same list.
    for (ListIterator<SqlNode> it = list.listIterator(); it.hasNext(); ) {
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

    if (!this.ctxStack.element()) {
      @Nullable String schema = headIdx == 1 ? identifier.names.get(0) : null;
      String refTableName = identifier.names.get(headIdx);

      if (
        (schema == null || this.ai2Schema.equals(schema)) &&
          refTableName.equalsIgnoreCase(this.ai2TableName)
      ) {
        // The Ignite 2 schema does not exist in Ignite 3: the table is named alone, in the default schema.
        ret = new SqlIdentifier(this.tableName, identifier.getParserPosition());
      }
    } else {
      if (headIdx > 0) {
        // In this case we have a table name so we need to make sure that we visit it in the table subgraph.
        this.ctxStack.push(false);
        SqlIdentifier tableIdentifier = (SqlIdentifier) this.visit(identifier.getComponent(0, headIdx));
        this.ctxStack.pop();

        for (int i = 0; i < tableIdentifier.names.size(); i++) {
          ret = identifier.setName(i, tableIdentifier.names.get(i));
        }
      }

      String colName = identifier.names.get(headIdx);
      this.hasRefTo_Key |= colName.equals("_KEY");
      this.hasRefTo_Val |= colName.equals("_VAL");
    }

    return ret;
  }

  @Override
  public Object visit(SqlLiteral literal) {
    return literal;
  }

  @Override
  public Object visit(SqlDataTypeSpec spec) {
    return spec;
  }

  @Override
  public Object visit(SqlDynamicParam param) {
    return param;
  }

  @Override
  public Object visit(SqlIntervalQualifier qualifier) {
    return qualifier;
  }
}
