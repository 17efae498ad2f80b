package com.gallavio.client.storage;

import com.gallavio.search.SearchConstraints;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

/**
 * This class represents a simple query supported by the way the same
 * query is handled by the existing datastore
 *
 */
public class TableFilter {

    /**
     * Static array of SQL operators, indexed by condition type
     */
    private static final String[] OPERATORS;

    /*
     * Initialize the operators
     */
    static {
        // Default set of operators
        OPERATORS = new String[] {
                "=",
                "<>",
                ">",
                ">=",
                "<",
                "<=",
                " LIKE ",
                " NOT LIKE ",
                " IS ",
                " GLOB ",
                " IS NOT "
        };
    }

    /**
     * A key to filter on
     */
    private Vector keys = null;
    /**
     * These stay null until first used. toSql checks for null to tell a key filter from a
     * condition filter from an empty one.
     */
    private ArrayList<Condition2> conditions = null;
    private String[] columns = null;
    private Map<String, String> values = null;

    /*
     * The order by/direction
     */
    private String orderBy;
    private String orderDirection;
    private String groupBy;
    private String aggregate;
    
    /**
     * Creation of an empty filter
     */
    public TableFilter() {
    }

    /**
     * Creation of a filter bound to a key
     */
    public TableFilter(Object key) {
        // Key filters and condition filters exclude each other. addCondition throws once keys is
        // set.
        keys = new Vector();
        keys.addElement(key);
    }

    /**
     * conditionType indexes OPERATORS directly: 0 =, 1 <>, 2 >, 3 >=, 4 <, 5 <=, 6 LIKE, 7 NOT
     * LIKE, 8 IS, 9 GLOB, 10 IS NOT. An index outside 0 to 10 throws ArrayIndexOutOfBoundsException in toSql,
     * not in addCondition.
     */
    private String getOperator(int operator) {
        return OPERATORS[operator];
    }

    /**
     * Tells whether a value compared with IS is the NULL or NOT NULL keyword
     */
    private static boolean isNullKeyword(String value) {
        // The value is trimmed and compared ignoring case, so " null " qualifies. value must not
        // be null.
        String v = value.trim();
        return v.equalsIgnoreCase("NULL") || v.equalsIgnoreCase("NOT NULL");
    }

    
    /**
     * Conditions are joined in the order they are added. The isAnd flag of the first condition is
     * never read.
     */
    public void addCondition(final int columnIndex, final boolean isAnd, final int conditionType, final Object value) {
    	if (keys != null) {
    		throw new IllegalArgumentException("Cannot define a value filter on top of a key filter");
    	}
    	
    	// Column 0 is treated as the key here and in toSql's key branch, regardless of the table's
    	// key index.
    	if (columnIndex == 0) {
    		throw new IllegalArgumentException("Cannot define a value filter on the key");
    	}
    	if (conditions == null) {
    	    conditions = new ArrayList<Condition2>();
    	}
    	Condition2 condition = new Condition2(columnIndex, isAnd, conditionType, value);
    	conditions.add(condition);
    }

    /**
     * Accessor for order by
     */
    public String getOrderBy() {
        return orderBy;
    }

    /**
     * Accessor for order by direction
     */
    public String getOrderDirection() {
        return orderDirection;
    }
    /**
     * Accessor for groupBy
     * @return
     */
    public String getGroupBy() {
        return groupBy;
    }
    /**
     * Accessor for aggregate
     * @return
     */
    public String getAggregate() {
        return aggregate;
    }
    /**
     * Accessor for columns
     */
    public String[] getColumns() {
        return columns;
    }

    /**
     * Accessor for the filter values
     */
    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Creates a SQLClause object built from the defined conditions
     */
    public SqlClause toSql(final Table table) {
        SqlClause ret = null;
        // Key filters take precedence. One placeholder is added per key: keys 4 and 7 give
        // "<column 0> IN (?, ?)" with args {"4", "7"}.
        if (keys != null) {
            StringBuilder sb = new StringBuilder();
            String[] args = new String[keys.size()];

            sb.append(table.getColumnName(0));
            sb.append(" IN (");
            Object key;
            for (int i = 0; i < keys.size(); ++i) {
                key = keys.elementAt(i);
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append("?");
                // Calls key.toString(), so a null key throws NullPointerException.
                args[i] = key.toString();
            }
            sb.append(")");
            ret = new SqlClause(sb.toString(), args);
        } else if (conditions != null) {
            StringBuilder sql = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();
            String operator;
            String value;
            int type;
            String column;
            boolean first = true;
            // Conditions are joined left to right without parentheses, so SQL gives AND precedence
            // over OR. A, OR B, AND C reads as A OR (B AND C).
            for (Condition2 condition : conditions) {
                type = condition.getOperator();
                
                if (!first) {
                	if (condition.isAnd()) {
                		sql.append(" AND ");
                	} else {
                		sql.append(" OR ");
                	}
                }
                
                column = table.getColumnName(condition.getColumnIndex());
                
                // GLOB (9) compares against the lower-cased column
                if(type == 9) {
                    // Only the column is lower-cased. The bound value is passed unchanged.
                    column = SearchConstraints.lowerColumn(column);
                }
                
                operator = getOperator(type);
                // A null condition value throws NullPointerException here.
                value = condition.getValue().toString();
                
                sql.append(column);
                sql.append(operator);
                // NULL and NOT NULL compared with IS (8) are written as keywords
                if (type == 8 && isNullKeyword(value)) {
                    sql.append(value.trim());
                } else {
                    sql.append("?");
                    args.add(value);
                }
                first = false;
            }
            // args is null rather than empty when every condition was written inline.
            return new SqlClause(sql.toString(),
                    args.isEmpty() ? null : args.toArray(new String[args.size()]));
        }
        // Null when the filter has neither keys nor conditions.
        return ret;
    }

    /**
     * Tells whether an order clause has been specified
     */
    public boolean hasOrder() {
        // An order clause needs both the field and the direction. Either one alone counts as no
        // order.
        return (orderBy != null) && (orderDirection != null);
    }

    public boolean hasAggregate() {
        return aggregate != null;
    }
    /**
     * Sets an order direction for the filter: the action must be applied
     * after ordering the records
     */
    public void setOrder(String field, String option) {
        orderBy = field;
        orderDirection = option;
    }
/**
 * Filter builder.
 * @param columnName
 */
    public void setGroupBy(String columnName) {
        groupBy = columnName;
    }
/**
 * Filter builder
 * @param columnName
 */
    public void setAggregate(String columnName) {
        aggregate = columnName;
    }
    /**
     * Select filter builder
     * @param columnNames
     */
    public void setColumns(String[] columnNames) {
        columns = columnNames;
    }
    
    /**
     * Set filter constraints
     * @param filterValues A Map of key vaule pairs that declare some filter, that is all records with key
     * having the value in the map value.
     */
    public void setValues(Map<String, String> filterValues) {
        values = filterValues;
    }

    /**
     * Class that represents a WHERE clause expressed in SQL
     */
    public class SqlClause {
        /**
         * Immutable. args may be null when the clause has no placeholders.
         */
        private final String sql;
        private final String[] args;

        public SqlClause(String sql) {
            this(sql, null);
        }

        public String getSql() {
            return sql;
        }

        public String[] getArgs() {
            return args;
        }

        public SqlClause(String sql, String[] args) {
            this.sql = sql;
            this.args = args;
        }
    }

    public class Condition2 {

        private final int columnIndex;
        private final int operator;
        private final Object value;
        private final boolean isAnd;

        /**
         * Immutable. operator is an index into OPERATORS, and value is turned into text with
         * toString in toSql.
         */
        public Condition2(int columnIndex, boolean isAnd, int operator, Object value) {
            this.columnIndex = columnIndex;
            this.isAnd = isAnd;
            this.operator = operator;
            this.value = value;
        }

        public boolean isAnd() {
			return isAnd;
		}

		public int getColumnIndex() {
            return columnIndex;
        }

        public int getOperator() {
            return operator;
        }

        public Object getValue() {
            return value;
        }
    }
}
