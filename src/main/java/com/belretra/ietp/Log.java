/*
 * Writes tagged log lines to standard output through one instance per module. Each print method
 * maps to a level, and println checks that level against the static flags to decide whether to
 * emit the line.
 */
package com.belretra.ietp;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

  public static final boolean ERR = true;
  public static final boolean WARN = true;
  public static final boolean MSG = true;
  public static final boolean DBG = false;

  public static final int LEVEL_DBG = 0;
  public static final int LEVEL_MSG = 1;
  public static final int LEVEL_WARN = 2;
  public static final int LEVEL_ERR = 3;
  public static final int LEVEL_NONE = 4;

  private static final int LOG_LEVEL = LEVEL_MSG;

  private static final String TAG = "IETP";

  public static Log createLog(String moduleName) {
    return new Log(moduleName);
  }

  public static Log createLog() {
    return new Log(null);
  }

  private final String moduleName;

  private Log(String moduleName) {
    if (moduleName == null) {
      this.moduleName = "";
    } else {
      // Gives a prefix such as "[IETP/IetpEvent] "; with no module name, lines carry no prefix.
      this.moduleName = "[IETP" + "/" + moduleName + "] ";
    }
  }

  public void printEx(Throwable e) {
    println(LEVEL_ERR, getStackTraceString(e));
  }

  public void printMsg(String message) {
    println(LEVEL_MSG, message);
  }

  public void printWarn(String message) {
    println(LEVEL_WARN, message);
  }

  public void printErr(String message) {
    println(LEVEL_ERR, message);
  }

  /**
   * The body is empty, so debug messages go nowhere even though println would print LEVEL_DBG
   * without checking a flag.
   */
  public void printDbg(String message) {
  }

  protected void println(int logLevel, String message) {
    // Messages longer than 1000 characters are cut to their first 999.
    if (message != null && message.length() > 1000) message = message.substring(0, 999);

    // Debug level passes with no flag check; the other levels print only while their flag is true,
    // and any other level value prints nothing.
    if ((logLevel == LEVEL_DBG) || (logLevel == LEVEL_MSG && MSG) || (logLevel == LEVEL_WARN && WARN) ||
        (logLevel == LEVEL_ERR && ERR)) {
      java.lang.System.out.println(moduleName + message);
    }
  }

  private String getStackTraceString(Throwable e) {
    if (e == null) {
      return "";
    }

    StringWriter buffer = new StringWriter();
    PrintWriter out = new PrintWriter(buffer);
    e.printStackTrace(out);

    return buffer.toString();
  }

}
