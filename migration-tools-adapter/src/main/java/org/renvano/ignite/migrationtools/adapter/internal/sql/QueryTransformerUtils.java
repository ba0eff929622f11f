/*
 * Parses one SQL statement with the shared Ignite parser settings, runs it through a
 * QueryTransformer, and renders nodes as Oracle-dialect SQL.
 */
package org.renvano.ignite.migrationtools.adapter.internal.sql;

import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.OracleSqlDialect;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;

public class QueryTransformerUtils {

    public static SqlNode transformQuery(QueryTransformer transformer, String sqlQuery) throws SqlParseException {
        SqlParser parser = SqlParser.create(sqlQuery, QueryTransformer.SQL_PARSER_CONFIGURATION);
        SqlNode node = parser.parseStmt();
        // Use the returned node, because the visitor may build a new root; it also sets the
        // transformer's _KEY and _VAL flags.
        return (SqlNode) node.accept(transformer);
    }

     public static String toSqlStr(SqlNode node) {
        return node.toSqlString(OracleSqlDialect.DEFAULT).getSql();
    }

}
