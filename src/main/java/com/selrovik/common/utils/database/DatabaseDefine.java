/*
 * Holds the column descriptions that DatabaseBean.getCreateTableSQL turns into a schema statement;
 * the private constructor keeps the class from being instantiated.
 */
package com.selrovik.common.utils.database;

/**
 * Table definitions shared by the DatabaseBean subclasses.
 */
public final class DatabaseDefine {

	private DatabaseDefine() {
	}

	/**
	 * One column of a table: its name, SQLite type and optional constraint, such as "PRIMARY KEY"
	 * or "DEFAULT 80". A null constraint adds nothing to the column definition.
	 */
	public static class ColumnField {
		public final String name;
		/**
		 * Package-private, so only code in this package, such as getCreateTableSQL, reads type and
		 * constraint, while name is public.
		 */
		final String type;
		final String constraint;

		public ColumnField(String name, String type, String constraint) {
			this.name = name;
			this.type = type;
			this.constraint = constraint;
		}
	}
}
