/*
 * Loads JDBC drivers for Lasso by scanning the JDBCDrivers folder under two base paths for zip and
 * jar archives and choosing one driver or DataSource class per archive. The class comes from the
 * jdbc_drivers table when a row names one; otherwise it is chosen by inspecting the archive. The
 * chosen class, its type code and all candidate classes go to a new JDBCDataSource, which
 * registers itself as a Lasso module. Static state holds the resolved JDBC interface classes, a
 * JNDI context with a "jdbc" subcontext, the debug flag, the lazily opened log writer and the
 * names of drivers already registered.
 */
package com.calnelia.jdbc;

import com.calnelia.lassopro.LassoCall;
import com.calnelia.lassopro.LassoJavaModule;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * JDBC Loader retrieves JDBC driver information (settings) from STOREman and verifies installed drivers in the local file system.
 * A separate connector is created for each driver found.
 *
 */
public final class JDBCLoader implements LassoJavaModule {

  /**
   * Interface classes resolved once in the static block and used for isAssignableFrom checks; any
   * that fail to resolve stay null.
   */
  private static Class DRIVER = null;
  private static Class DATASOURCE = null;
  private static Class CPDATASOURCE = null;
  private static Class XADATASOURCE = null;
  private static Class REFERENCEABLE = null;
  private static Class DBCP = null;

  private static final String DRIVER_DIR = "JDBCDrivers";
  private static Context _ctx = null;
  /**
   * Defaults to on and is replaced only when the jdbc_debug_enabled preference row exists.
   */
  private static boolean _debugging = true;

  /**
   * Fully qualified names of driver classes already registered, so a driver present under both
   * scanned paths is registered once.
   */
  private static Vector _drivers = new Vector();
  private static PrintWriter logger = null;
  
  private static native String[][] StoreManExecute(String sql);

  static
  {
    // All lookups share one try, so the first missing class leaves it and every later field null;
    // a missing commons-dbcp class leaves only DBCP null.
    try
    {
      DRIVER = Class.forName("java.sql.Driver");
      DATASOURCE = Class.forName("javax.sql.DataSource");
      CPDATASOURCE = Class.forName("javax.sql.ConnectionPoolDataSource");
      XADATASOURCE = Class.forName("javax.sql.XADataSource");
      REFERENCEABLE = Class.forName("javax.naming.Referenceable");

      DBCP = Class.forName("org.apache.commons.dbcp.datasources.SharedPoolDataSource");
    }
    catch (ClassNotFoundException cnfex)
    {
      println("[JDBC Loader] " + cnfex.getMessage());

      // Do nothing and continue
    }

    // Intialize JNDI context
    try
    {
      // The factory property must be set before the InitialContext is built, because the context
      // reads it at construction.
      System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.calnelia.naming.InitialContextFactoryImpl");
      _ctx = new InitialContext();
      _ctx.createSubcontext("jdbc");
    }
    catch(NamingException nameex)
    {
      println("[JDBC Loader] (JNDI) " + nameex.getMessage(), nameex);
    }
  }

  public static PrintWriter getLogWriter()
  {
    // On an IOException logger stays null, so every later call retries the open and callers must
    // handle a null result.
    if (logger == null)
    {
      try
      {
        // The second argument turns on autoflush, so each println reaches the file at once.
        logger = new PrintWriter(new FileWriter("../../JDBCLog.txt"), true);
      }
      catch (IOException ex)
      {
        System.err.println("Could not set the JDBC log writer: " + ex);
      }
    }
    return logger;
  }

  public void registerLassoModule()
  {
    PrintWriter log = getLogWriter();
    if (log != null)
    {
      log.println((new Date()).toString() + ", Loading " + JDBCDataSource.getVersion());
    }

    // Without the pooling class nothing is scanned, so no JDBC connector gets registered.
    if (DBCP == null)
    {
      LassoCall.log(0, "JDBC Connector couldn't find Apache commons-dbcp and commons-pool packages. Please place required jar files in the JavaLibraries folder, then restart Lasso");
      // No pooling/caching engine available
      return;
    }

    String[][] result = StoreManExecute("SELECT data FROM global_prefs WHERE store_key = 'jdbc_debug_enabled';");
    if (result != null && result.length > 0)
    {
      // Only the first column of the first row counts; "y" or "Y" turns debugging on and any other
      // value turns it off.
      _debugging = result[0][0].equalsIgnoreCase("Y");
      LassoCall.log(0, "JDBC Connector debugging is " + (_debugging ? "ON" : "OFF"));
      println("JDBC Connector debugging is " + (_debugging ? "ON" : "OFF"));
    }

    // The relative folder is scanned before the one two levels up, so if both hold the same driver
    // class, the copy found first wins through the _drivers check.
    scanDirectory(DRIVER_DIR);
    scanDirectory("../../" + DRIVER_DIR);
  }

  protected void scanDirectory(String path)
  {
    File driver_dir = new File(path);
    if (driver_dir != null && driver_dir.exists())
    {
      File[] files = driver_dir.listFiles();

      // listFiles returns null when the path is not a readable directory, for example when
      // permissions deny listing.
      if (files == null )
      {
        LassoCall.log(1, "[JDBC Loader] Could not access the " + DRIVER_DIR + " folder. Please adjust folder permissions for the user 'lasso'.");
        return;
      }
      else if (files.length == 0)
      {
        LassoCall.log(2, "[JDBC Loader] No drivers found in the " + path + " folder.");
        return;
      }

      println("Scanning directory '" + path + "' for JDBC drivers.");

      int driverType = 0;

      for (int x = 0; x < files.length; x ++)
      {
        File currentFile = files[x];
        String fileName = currentFile.getName();
        // With no dot, lastIndexOf gives -1, so ext becomes the whole lowercased name;
        // "Driver.JAR" gives "jar".
        String ext = fileName.substring(fileName.lastIndexOf('.')+1).toLowerCase();

        Class c = null;
        Vector classes = new Vector(5);

        if (currentFile.isDirectory()) { continue; }
        if (!ext.equalsIgnoreCase("zip") && !ext.equalsIgnoreCase("jar")) { continue; }

        println("Inspecting " + fileName  + " ...");

        // Check the jdbc_drivers table for entries
        String[][] res = StoreManExecute("SELECT driver_name, certified FROM jdbc_drivers WHERE file_name = '" + fileName.replace("'", "''") + "'");

        if (res != null && res.length > 0)
        {
          String driverName = res[0][0];
          if (driverName != null && driverName.length() > 0)
          {
            // If the named class cannot be loaded, c stays null and the archive scan below picks
            // the class instead.
            try
            {
              println("Loading settings from the jdbc_drivers table... Using class: " + driverName);

              // Use the class named in the table; still collect the archive's candidate classes
              c = Class.forName(driverName);
              driverType = getDriverType(c);
              findDriverClassIn(currentFile, classes);
            }
            catch(Throwable ex)
            {
              if (_debugging)
              {
                LassoCall.log(2, "[JDBC Loader] " + ex.getMessage());
                ex.printStackTrace();
              }
            }

          }
        }

        // Reached with c null when the table has no row, names no class, or names a class that
        // failed to load.
        if (c == null)
        {
          // Find a driver class in the archive
          DriverClassInfo info = findDriverClassIn(currentFile, classes);

          if (info != null)
          {
            driverType = info.getType();
            c = info.getDriver();
          }
          else
          {
            continue;
          }
        }

        // The check uses the class name, not the file, so two archives holding the same driver
        // class register it only once.
        if (_drivers.contains(c.getName()))
        {
          LassoCall.log(2, "[JDBC Loader] Skipping previously loaded driver: " + c.getName());
          continue;
        }

        try
        {
          // Create and register a connection factory
          JDBCDataSource factory = new JDBCDataSource(c, driverType, fileName, classes);
          if (factory == null)
          {
            System.out.println("[JDBC Loader] Couldn't create JDBC datasource.");
          }
          else
          {
            factory.registerLassoModule();
          }

          // Remember the driver so it isn't loaded twice
          _drivers.addElement(c.getName());
        }
        catch (Exception ex)
        {
          println(ex.getMessage(), ex);
        }
      }
    }
    else
    {
      LassoCall.log(2, "[JDBC Loader] " + path + " folder not found.");
    }
  }

  /**
   * Checks run from most to least specific: XADataSource 2, ConnectionPoolDataSource 1, DataSource
   * 4, Driver 3, else 0. A class that is both an XADataSource and a DataSource therefore gets 2.
   */
  private static int getDriverType(Class c)
  {
    if (XADATASOURCE != null && XADATASOURCE.isAssignableFrom(c))
    {
      if (!REFERENCEABLE.isAssignableFrom(c))
      {
        println("Warning: XADataSource class is not Referenceable: " + c.getName());
      }

      return 2;
    }
    else if (CPDATASOURCE != null && CPDATASOURCE.isAssignableFrom(c))
    {
      if (!REFERENCEABLE.isAssignableFrom(c))
      {
        println("Warning: ConnectionPoolingDataSource class is not Referenceable: " + c.getName());
      }

      return 1;
    }
    else if (DATASOURCE != null && DATASOURCE.isAssignableFrom(c))
    {
      if (!REFERENCEABLE.isAssignableFrom(c))
      {
        println("Warning: DataSource class is not Referenceable: " + c.getName());
      }

      return 4;
    }
    else if (DRIVER != null && DRIVER.isAssignableFrom(c))
    {
      return 3;
    }
    else
    {
      // Unknown or not supported
      return 0;
    }
  }

  /**
   * Fills classes with every concrete supported class in the archive and returns the first one, in
   * sorted order, that has a usable no-argument constructor, or null.
   */
  private DriverClassInfo findDriverClassIn(File jdbc_drv, Vector classes)
  {
    ZipFile zip = null;

    try
    {
      zip = new ZipFile(jdbc_drv);
      Enumeration files = zip.entries();
      while (files.hasMoreElements())
      {
        ZipEntry theEntry = (ZipEntry) files.nextElement();
        String name = theEntry.getName();

        if (!theEntry.isDirectory() && name.endsWith(".class"))
        {
          Class c = null;

          // An entry "org/x/Foo.class" becomes the class name "org.x.Foo".
          name = name.substring(0, name.lastIndexOf('.'));
          name = name.replace('/', '.');

          try
          {
            // Passing false skips static initialization during the scan. Only classes visible to
            // this class's loader can be found.
            c = Class.forName(name, false, this.getClass().getClassLoader());
          }
          catch (NoClassDefFoundError strangeex)
          {
            println("Class not found: " + name);
          }
          catch (Throwable ex)
          {
            println("Error occured while loading " + name + " class:" + ex.getMessage(), ex);
          }

          // Skip interfaces and abstract classes
          if (c == null || c.isInterface() || Modifier.isAbstract(c.getModifiers()))
          {
            continue;
          }

          int type = getDriverType(c);
          if( type == 0 ) { continue; }

          // Record every supported class as a candidate
          if (type == 3)
          {
            println("Found JDBC Driver class: " + c.getName());
            classes.add(new DriverClassInfo(c, type));
          }
          else if ( type == 4 )
          {
            println("Found JDBC DataSource class: " + c.getName());

            classes.add(new DriverClassInfo(c, type));
          }
          else if ( type == 1 )
          {
            println("Found JDBC ConnectionPoolDataSource class: " + c.getName());

            classes.add(new DriverClassInfo(c, type));
          }
          else if ( type == 2 )
          {
            println("Found JDBC XA class: " + c.getName());

            classes.add(new DriverClassInfo(c, type));
          }
        }
      }

      // Order the candidates by preference and take the first one that can be instantiated
      Collections.sort(classes);

      // newInstance runs the constructor, so a candidate whose constructor throws is skipped and
      // the next one in sorted order is tried.
      for(int x = 0; x < classes.size(); x++)
      {
        DriverClassInfo dc = (DriverClassInfo)classes.elementAt(x);
        Class cl = dc.getDriver();

        try
        {
          cl.newInstance();
          println("Best choice: " + cl.getName());
          return dc;
        }
        catch(Throwable ex)
        {
          println("Couldn't instantiate class " + cl.getName(), ex);
        }
      }
    }
    catch (Throwable ex)
    {
      println("Failed: " + ex.getMessage(), ex);
    }
    finally
    {
      // Closing in finally releases the archive on every path, including the early return of the
      // chosen candidate.
      try
      {
        if (zip != null) { zip.close(); }
      }
      catch (Exception ex) { /* ignore errors */ }
    }
    return null;
  }

  public static boolean isDebugging()
  {
    return _debugging;
  }

  private static void println(String message)
  {
    println(message, null);
  }

  /**
   * Every message gets the "[JDBC Loader]" prefix; when the log file cannot be opened, message and
   * stack trace are dropped.
   */
  private static void println(String message, Throwable ex)
  {
    PrintWriter log = getLogWriter();
    if (log != null)
    {
      log.println("[JDBC Loader] " + message);
      if (ex != null) { ex.printStackTrace(log); }
    }
  }

  /**
   * Null when JNDI setup failed in the static block.
   */
  public static Context getContext()
  {
    return _ctx;
  }

}
