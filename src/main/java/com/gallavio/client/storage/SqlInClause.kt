/*
 * Builds SQL IN clause text for a column: longs are joined as they are, while strings first go
 * through quoteAll, which wraps each one in single quotes via quote.
 */
package com.gallavio.client.storage

class SqlInClause {

    companion object {

        @JvmStatic
        fun longInClause(
            columnName: String,
            elements: List<Long>,
        ): String {
            return "$columnName IN (${elements.joinToString(", ")})"
        }

        @JvmStatic
        fun stringInClause(
            columnName: String,
            elements: List<String>,
        ): String {
            // Example: column "name" with ["a", "o'k"] gives "name IN ('a', 'o''k')".
            return "$columnName IN (${quoteAll(elements).joinToString(", ")})"
        }

        fun quote(statement: String): String {
            // Embedded single quotes are doubled so the value stays a single SQL string literal
            return "'${statement.replace("'", "''")}'"
        }

        fun quoteAll(statements: List<String>): List<String> {
            return statements.map { quote(it) }
        }
    }
}
