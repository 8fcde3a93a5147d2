/*
 * Runs caller-defined SQLite work: execute(SqlTask) opens a database from the subclass, hands it
 * to the task and calls the task's execute. Cursors and compiled statements created through the
 * task's helpers are recorded, closed after the task, and then the database is closed. Exceptions
 * are logged, not thrown. When the task's stopwatch flag is set, elapsed milliseconds, the SQL and
 * its arguments are logged.
 */
package com.prinetor.core;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.prinetor.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseDatabaseService {
  private static final String tag = "BaseDatabaseService";
  private static final boolean debugSQL = false;

  /**
   * Called once per execute(SqlTask), and again by execSQL when the task's handle is null or
   * closed.
   */
  protected abstract SQLiteDatabase openSQLiteDatabase();

  /**
   * Subclasses implement execute using db, which execute(SqlTask) assigns before calling it.
   */
  protected abstract class SqlTask {
    private List<Cursor> cursors = new ArrayList<Cursor>();
    private List<SQLiteStatement> statements = new ArrayList<SQLiteStatement>();

    private boolean needStopWatch = false;
    private String stopName = "";
    private String sql = "";
    private String[] selectionArgs = null;

    public SQLiteDatabase db;

    public SqlTask() {
    }

    /**
     * 需要输出 耗时信息用的
     * @param stopName 耗时的脚本标题
     */
    public SqlTask(String stopName) {
      this.stopName = stopName;
    }

    public abstract Object execute();

    // 封装数据库查询方法
    public Cursor rawQuery(String sql, String[] selectionArgs) {
      // Only the most recent query is kept, so the final stopwatch log shows just the last
      // rawQuery.
      if (needStopWatch) {
        this.sql = sql;
        this.selectionArgs = selectionArgs;
      }
      Cursor cursor = db.rawQuery(sql, selectionArgs);
      // Recorded so closeResources closes it after the task; the cursor must not be used once
      // execute(SqlTask) returns.
      cursors.add(cursor);
      return cursor;
    }

    public boolean execSQL(String sql) {
      return this.execSQL(sql, null);
    }

    // 封装数据库编译方法
    public SQLiteStatement compileStatement(String sql) {
      SQLiteStatement sqLiteStatement = db.compileStatement(sql);
      statements.add(sqLiteStatement);
      return sqLiteStatement;
    }

    public boolean execSQL(String sql, Object[] bindArgs) {
      boolean ret = false;
      try {
        long start = System.nanoTime();
        // Lets execSQL work even if the task closed or never received a database.
        if(db == null || !db.isOpen()){
          db = openSQLiteDatabase();
        }
        if (bindArgs == null)
          db.execSQL(sql);
        else
          db.execSQL(sql, bindArgs);

        if (needStopWatch) {
          // Integer division truncates, so 2,900,000 ns logs as 2 ms.
          long duration = (System.nanoTime() - start) / 1000000L;
          StringBuffer strOut = new StringBuffer();
          strOut.append(">>> SqlExec Stopwatch >>>");
          strOut.append(stopName);
          strOut.append(": ");
          strOut.append(duration);
          strOut.append(" ms : ");
          strOut.append(sql.replaceAll("\n", " "));
          strOut.append(" : ");
          if (bindArgs != null) {
            for (int i = 0; i < bindArgs.length; i++) {
              strOut.append("[");
              strOut.append(bindArgs[i]);
              strOut.append("]");
            }
          }
          Log.i(tag, "" + strOut);
        }
        // Reached only if no SQLException was thrown; other exceptions propagate to the caller.
        ret = true;
      } catch (SQLException e) {
        Log.e(tag, "SQL: \n" + sql.toString(), e);
      }
      return ret;
    }

    /**
     * 关闭Cursor
     */
    private void closeResources() {
      // Removing each entry empties the list, so a repeated call closes nothing twice.
      Iterator<Cursor> it = cursors.iterator();
      while (it.hasNext()) {
        Cursor cur = it.next();
        cur.close();
        it.remove();
      }

      Iterator<SQLiteStatement> is = statements.iterator();
      while (is.hasNext()) {
        SQLiteStatement state = is.next();
        state.close();
        is.remove();
      }
    }

    /**
     * 关闭db
     */
    public void closeDb() {
      db.close();
    }
  }

  /**
   * @param task SqlTask实现类
   * @return SqlTask.execute() 的返回值
   */
  protected Object execute(SqlTask task) {
    SQLiteDatabase db = null;
    Object ret = null;
    long start = System.nanoTime();

    try {
      db = this.openSQLiteDatabase();
      // Must be set before task.execute, whose helpers all use db.
      task.db = db;
      ret = task.execute();
    } catch (Exception e) {
      // The failure is swallowed and ret stays null.
      Log.e(tag, "", e);
    } finally {
      try {
        // Cursors and statements are closed before the database that owns them.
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
          // The measured time spans opening, running and closing, not just the SQL.
          long duration = (System.nanoTime() - start) / 1000000L;
          StringBuffer strOut = new StringBuffer();
          strOut.append(">>> SqlExec Stopwatch >>>");
          strOut.append(task.stopName);
          strOut.append(": ");
          strOut.append(duration);
          strOut.append(" ms : ");
          strOut.append(task.sql.replaceAll("\n", " "));
          strOut.append(" : ");
          if (task.selectionArgs != null) {
            for (int i = 0; i < task.selectionArgs.length; i++) {
              strOut.append("[");
              strOut.append(task.selectionArgs[i]);
              strOut.append("]");
            }
          }
          Log.i(tag, "" + strOut);
        }
      } catch (Exception e) {
        Log.e(tag, "", e);
      }
    }
    // Null when the task threw or itself returned null.
    return ret;
  }
}
