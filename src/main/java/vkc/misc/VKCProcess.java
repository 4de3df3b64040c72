/*
 * Runs an external command through Runtime.exec and collects its output. The constructor checks
 * the arguments once and stores them. execute() only starts the process and leaves the two readers
 * for getStandardOutput() and getErrorOutput(). executeAndWait() and executeAndWaitWithTimeout()
 * poll every POLL milliseconds, draining both streams into stdout and stderr, then normalise them
 * through finish(). Each run resets error, stdout and stderr, while destroy() ends the process and
 * close() releases the readers.
 */
package vkc.misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import vkc.util.FileUtils;

/**
 * <p><b>Process Wrapper</b></p>
 */
public class VKCProcess {

  /**
   * When true, arguments, progress and swallowed exceptions are printed or logged; nothing in this
   * class ever sets it.
   */
  private static boolean debug = false;
  /**
   * Milliseconds slept between two polls of a running process.
   */
  private static final long POLL = 100;

  /**
   * Read ends of the process's standard output and error; each execute variant opens them and only
   * close() closes them.
   */
  private Reader   reader = null;
  private Reader   errReader = null;
  private Process  process = null;
  private String[] commandArray = null;
  private String[] environment = null;
  private File     workingDir = null;

  /**
   * error collects the failure messages of the last run; stdout and stderr are filled only by the
   * waiting variants and stay empty after execute().
   */
  public  String       error = "";
  public  StringBuffer stdout = null;
  public  StringBuffer stderr = null;

  private VKCProcess() {}

  /**
   * A null command array, or a working directory that is missing or not a directory, is rejected
   * here. A null env or dir goes on to Runtime.exec, so the child inherits the current environment
   * or working directory.
   */
  public VKCProcess(String[] carr, String[] env, File dir) throws IllegalArgumentException {
    this();

    if (carr == null)
      throw new IllegalArgumentException("empty command array");

    if (dir != null) {

      if (!dir.exists())
        throw new IllegalArgumentException("working directory does not exist: " + dir);

      if (!dir.isDirectory())
        throw new IllegalArgumentException("\"" + dir + "\" is not a directory.");
    }

    commandArray = carr;
    environment = env;
    workingDir = dir;

    if(debug){
        for (int i=0; i<commandArray.length;i++) {
            System.out.println("CMDARR["+i+"] = "+commandArray[i]);
        }

        if (environment != null) {
            for (int i=0; i<environment.length;i++) {
                System.out.println("ENV["+i+"] = "+environment[i]);
            }
        }

        if (workingDir != null) {
            System.out.println("WORKINGDIR: "+workingDir);
        }
    }    
  }

  public void destroy() {

    if (debug) {
      System.out.println("process.destroy()");
    }

    try {
      if (process != null) {
         process.destroy();
      }
      // Clearing the reference makes a second destroy() do nothing.
      process = null;
    }

    catch (Throwable e) {
      error += e.getMessage();
      VKCLogManager.errorLog(this, "", e.getMessage(), e);
    }
  }

  /**
   * Returns 0 as soon as the process has started, not its exit code, so output must then be read
   * through getStandardOutput() or getErrorOutput(); -1 means the start failed, with the message
   * in error.
   */
  public int execute() {

    error = "";
    stdout = new StringBuffer();
    stderr = new StringBuffer();

    try {
      process = Runtime.getRuntime().exec(commandArray, environment, workingDir);
      reader = new InputStreamReader(process.getInputStream());
      errReader = new InputStreamReader(process.getErrorStream());
      return 0;
    }

    catch (Throwable e) {
      VKCLogManager.errorLog(this, "", e.getMessage(), e);
      error += e.getMessage();
      return -1;
    }
  }

  public int executeAndWait() {

    error = "";
    stdout = new StringBuffer();
    stderr = new StringBuffer();

    try {
      process = Runtime.getRuntime().exec(commandArray, environment, workingDir);
      reader = new InputStreamReader(process.getInputStream());
      errReader = new InputStreamReader(process.getErrorStream());
    }
    catch (Throwable e) {
      VKCLogManager.errorLog(this, "", e.getMessage(), e);
      error += e.getMessage();
      return -1;
    }

    // Each pass takes what both streams hold now; exitValue() throws while the process runs,
    // which leads to a short sleep.
    while (true) {

      try {

        readReady(reader, stdout);
        readReady(errReader, stderr);

        return finish(process.exitValue());
      }

      catch (IllegalThreadStateException e) {
        try {
          // wait 0.1 seconds then retry
          Thread.sleep(POLL);
        }
        catch(InterruptedException ex) {
          if(debug) VKCLogManager.errorLog(this, "", ex.getMessage(), ex);
          // The caller cancels: keep its interrupt and end the process.
          Thread.currentThread().interrupt();
          destroy();
          return -1;
        }
      }
    }
  }

  public int executeAndWaitWithTimeout(int seconds) {

    error = "";
    stdout = new StringBuffer();
    stderr = new StringBuffer();

    // A zero or negative timeout is refused before any process is started.
    if (seconds <= 0) {
      error += "illegal timeout value";
      return -1;
    }

    try {
      process = Runtime.getRuntime().exec(commandArray, environment, workingDir);
      reader = new InputStreamReader(process.getInputStream());
      errReader = new InputStreamReader(process.getErrorStream());
    }
    catch (Throwable e) {
      VKCLogManager.errorLog(this, "", e.getMessage(), e);
      error += e.getMessage();
      return -1;
    }

    long startTime = System.currentTimeMillis();
    // With seconds = 5 and a start at T ms, the loop gives up once the clock passes T + 5000.
    long stopTime = startTime + (seconds*1000);
    long currentTime;

    while (true) {

      currentTime = System.currentTimeMillis();
      // The reads do not wait, so the deadline is missed by one short sleep at most.
      if( currentTime > stopTime ) {
        break;
      }

      try {

        readReady(reader, stdout);
        readReady(errReader, stderr);

        int exitCode = process.exitValue();
        if(debug) {
            System.out.println("\nVKCProcess finished with exit code: "+exitCode+"\n");
        }
        return finish(exitCode);
      }

      catch (IllegalThreadStateException ite) {
        if(debug) System.out.println("VKCProcess still waiting ...");
        try {
          // wait 0.1 s then retry
          Thread.sleep(POLL);
        } catch(InterruptedException e) {
          // The caller cancels: keep its interrupt and end the process.
          Thread.currentThread().interrupt();
          destroy();
          return -1;
        }
      }
    }

    // if this statement is reached, the timeout for the
    // process has been exceeded and the process has to be stopped now
    if(debug) System.out.println("VKCProcess has reached its timeout ...");
    // The timed-out process is ended, but its readers stay open until close() is called.
    destroy();
    error += "process timed out";
    return -1;
  }

  public void close() {

    if (debug) {
      System.out.println("process.close()");
    }

    FileUtils.closeReader(reader);
    FileUtils.closeReader(errReader);
  }

  /**
   * Takes what is left in both streams of the ended process and normalises the collected output
   * as getOutput does.
   */
  private int finish(int exitCode) {
    readReady(reader, stdout);
    readReady(errReader, stderr);
    // Re-reading the collected text line by line ends every line with a newline, so "a\r\nb"
    // becomes "a\nb\n", and empty output stays empty.
    stdout = new StringBuffer(getOutput(new StringReader(stdout.toString())));
    stderr = new StringBuffer(getOutput(new StringReader(stderr.toString())));
    return exitCode;
  }

  /** Appends what the reader holds now, without waiting for more. */
  private void readReady(Reader reader, StringBuffer output) {
    char[] chars = new char[8192];
    try {
      int n;
      // A false ready() ends the loop, so this call never blocks on a process that is still
      // running; a read of -1 at end of stream also stops it.
      while (reader.ready() && (n = reader.read(chars)) >= 0) {
        output.append(chars, 0, n);
      }
    }
    catch (Throwable e) {
      // Read errors are dropped, and whatever was appended before them is kept.
      if(debug) VKCLogManager.errorLog(this, "", e.getMessage(), e);
    }
  }

  public String getStandardOutput() {
    return getOutput(reader);
  }

  public String getErrorOutput() {
    return getOutput(errReader);
  }

  /**
   * Reads to end of stream, so on a running process it blocks until the process closes that
   * stream. A null reader gives null after printing NULL to stderr, and any read error also gives
   * null.
   */
  protected String getOutput(Reader reader) {

    if (reader == null) {
      System.err.println("NULL");
      return null;
    }

    try {
      StringBuffer outputBuffer = new StringBuffer();
      BufferedReader buf = new BufferedReader(reader);
      String line = "";
      while ((line = buf.readLine()) != null) {
        outputBuffer = outputBuffer.append(line).append("\n");
      }
      return outputBuffer.toString();
    }

    catch (Throwable e) {
      if(debug) VKCLogManager.errorLog(this, "", e.getMessage(), e);
      return null;
    }
  }
}
