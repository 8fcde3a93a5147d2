/*
 * Runs database work as SqlTask units against a connection supplied by the subclass hook
 * openSQLiteDatabase. execute opens the connection, stores it in the task and calls the task's
 * execute. In a finally block it then closes every cursor and compiled statement the task
 * registered, closes the connection and, when timing is on, logs the elapsed time. SqlTask is an
 * inner class, so its helpers can open a connection through the enclosing service when theirs is
 * null. Callers get the task's result as Object, or null when the task threw.
 */
package com.selrovik.common.core.miocrawlerdb;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;
import com.selrovik.common.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseDatabaseService {
    private static final String tag = "BaseDatabaseService";

    private static final boolean debugSQL = false;

    /**
     * Opens the database that the tasks run against.
     */
    protected abstract SQLiteDatabase openSQLiteDatabase();

    /**
     * Any exception from opening or from the task is logged, not rethrown, so a null return can
     * mean a failure or a task that returned null. Cursors and statements are closed before the
     * connection they belong to, so results must be fully read inside the task.
     */
    protected Object execute(SqlTask<?> task) {
        Object returnedParams = null;
        SQLiteDatabase db = null;
        long afterTime = 0;
        long spanTime = 0;
        StringBuffer strOut = null;

        // Taken before opening, so the logged time covers opening, the task and cleanup.
        long startTime = System.nanoTime();

        try {
            db = openSQLiteDatabase();
            task.db = db;

            returnedParams = task.execute();

        } catch (Exception e) {
            Log.e(tag, "", e);

        } finally {

            try {
                task.closeResources();
            } catch (Exception e) {
                Log.e(tag, "", e);
            }
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Log.e(tag, "", e);
                }
            }

            try {
                if (task.needStopWatch) {
                    afterTime = System.nanoTime();

                    // Converts nanoseconds to whole milliseconds by integer division, e.g.
                    // 2,750,000 ns gives 2 ms.
                    spanTime = (afterTime - startTime) / 1000000;

                    strOut = new StringBuffer();
                    strOut.append(">>> SqlExec Stopwatch >>>").append(task.stopName).append(": ").append(spanTime)
                            .append(" ms : ").append(task.sql.replaceAll("\n", " ")).append(" : ");

                    if (task.selectionArgs != null) {
                        for (int i = 0; i < task.selectionArgs.length; i++) {
                            strOut.append("[").append(task.selectionArgs[i]).append("]");
                        }
                    }

                    Log.i(tag, strOut.toString());

                }

            } catch (Exception e) {
                Log.e(tag, "", e);
            }
        }
        return returnedParams;
    }

    /**
     * One unit of database work. Subclasses implement execute and use the helpers below, which
     * record each cursor and statement so the enclosing execute can close them.
     */
    public abstract class SqlTask<T_SqlTask> {
        public SQLiteDatabase db;

        /**
         * Resources owned by this task; closeResources empties these lists after closing them.
         */
        private List<Cursor> cursors = new ArrayList<Cursor>();
        private List<SQLiteStatement> statements = new ArrayList<SQLiteStatement>();
        private boolean needStopWatch = false;
        private String stopName = "";
        private String sql = "";
        private String[] selectionArgs = null;

        public SqlTask() {

        }

        public SqlTask(String stopName) {
            this.stopName = stopName;
        }

        public abstract T_SqlTask execute();

        /**
         * The returned cursor stays valid only until the enclosing execute finishes, because it is
         * closed there. The SQL and its arguments are kept only when timing is on, for the timing
         * log.
         */
        public Cursor rawQuery(String sql, String[] selectionArgs) {

            if (needStopWatch) {
                this.sql = sql;
                this.selectionArgs = selectionArgs;

            }

            // Opens a connection through the service when closeDb has cleared it.
            if (db == null)
                db = openSQLiteDatabase();
            Cursor cursor = null;
            if (db instanceof SQLiteDatabase) {
                cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, selectionArgs);
            } else {
                cursor = db.rawQuery(sql, selectionArgs);
            }
            cursors.add(cursor);
            return cursor;
        }

        public boolean execSQL(String sql) {
            return execSQL(sql, null);
        }

        /**
         * Uses the current connection as it is and does not open a new one.
         */
        public SQLiteStatement compileStatement(String sql) {
            SQLiteStatement statement = db.compileStatement(sql);
            statements.add(statement);
            return statement;
        }

        /**
         * Returns true once the statement has run. Only SQLException is caught and turned into
         * false, so other runtime exceptions reach the caller. A null bindArgs selects the
         * overload without arguments.
         */
        public boolean execSQL(String sql, Object[] bindArgs) {

            boolean isSuceess = false;
            try {
                long startTime = System.nanoTime();

                if (db == null || !db.isOpen()) {
                    db = openSQLiteDatabase();
                }
                if (bindArgs == null) {
                    if (db instanceof SQLiteDatabase) {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) db, sql);
                    } else {
                        db.execSQL(sql);
                    }
                } else {
                    if (db instanceof SQLiteDatabase) {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase) db, sql, bindArgs);
                    } else {
                        db.execSQL(sql, bindArgs);
                    }
                }
                if (needStopWatch) {
                    long spanTime = (System.nanoTime() - startTime) / 1000000;

                    StringBuffer strOut = new StringBuffer();
                    strOut.append(">>> SqlExec Stopwatch >>>").append(stopName).append(": ").append(spanTime)
                            .append(" ms : ").append(sql.replaceAll("\n", " ")).append(" : ");

                    if (bindArgs != null) {
                        for (int i = 0; i < bindArgs.length; i++) {
                            strOut.append("[").append(bindArgs[i]).append("]");
                        }
                    }

                    Log.i(tag, strOut.toString());
                }

                isSuceess = true;
            } catch (SQLException e) {
                Log.e(tag, "SQL: \n" + sql.toString(), e);
            }
            return isSuceess;
        }

        /**
         * Each element is removed after it is closed, so a second call finds empty lists.
         */
        private void closeResources() {
            Iterator<Cursor> cursorIter = cursors.iterator();
            while (cursorIter.hasNext()) {
                Cursor temp = cursorIter.next();
                temp.close();
                cursorIter.remove();
            }
            Iterator<SQLiteStatement> iter = statements.iterator();
            while (iter.hasNext()) {
                SQLiteStatement temp = iter.next();
                temp.close();
                iter.remove();
            }
        }

        /**
         * Errors while closing are ignored. Clearing the field makes rawQuery and execSQL open a
         * fresh connection on their next use.
         */
        public void closeDb() {
            try {
                if (db != null) {
                    db.close();
                }
            } catch (Exception e) {
            }
            db = null;
        }

    }
}
