package com.calnelia.jdbc;

import com.cytetro.lassopro.FloatValue;
import com.calnelia.lassopro.IntValue;
import com.calnelia.lassopro.LassoCall;
import com.calnelia.lassopro.LassoDSModule;
import com.calnelia.lassopro.LassoTypeRef;
import com.cytetro.lassopro.LassoValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.SharedPoolDataSource;

/** 
 * Lasso data source module for JDBC drivers and ConnectionPoolDataSource implementations.
 *<P>
 * Each data host gets a Host object that pools its connections through the
 * org.apache.commons.dbcp SharedPoolDataSource. Driver classes are wrapped in a
 * DriverAdapterCPDS; ConnectionPoolDataSource classes are instantiated from their
 * JNDI Reference, filled with the host's server, port, user, password and properties.
 *<P>
 * Besides the standard data source actions, the module answers a set of internal tags
 * (action codes from 128 up): accepts URL, property info, driver info, meta info,
 * host info, driver classes, set driver and delete host.
 */
final class JDBCDataSource extends LassoDSModule
{

	private static final String version = "JDBC Connector for Lasso Professional 8.5, v3.1 (4/5/2006)";

	private static String EOL = System.getProperty("line.separator");

	/*------------------- DS error codes ---------------------------------------*/

	private static final int ERR_READ_PROPS = -10950;	// error reading properties
	private static final int ERR_BAD_COMMAND = -10948;	// unknown command
	private static final int ERR_BAD_URL = -10949;		// invalid connection URL
	private static final int ERR_BAD_CONN = -609;		// could not establish connection
	private static final int ERR_NOT_FOUND = -1728;		// not found
	private static final int ERR_BAD_PARAM = -9956;		// bad parameter
	private static final int ERR_DELETE = -9957;		// error for -delete
	private static final int ERR_UPDATE = -9958;		// error for -update
	private static final int ERR_ADD = -9959;			// error for -add
	private static final int ERR_OTHER = -3000;			// user error

	/*------------------ DS Tag names -------------------------------------------*/
		
	private static final int ACTION_ACCEPTS_URL = 128;
	private static final int ACTION_PROPERTY_INFO = 129;
	private static final int ACTION_DRIVER_INFO = 130;
	private static final int ACTION_META_INFO = 131;
	private static final int ACTION_HOST_INFO = 132;
	private static final int ACTION_DRIVER_CLASSES = 133;
	private static final int ACTION_SET_DRIVER = 134;
	private static final int ACTION_DELETE_HOST = 135;
	
	public static final String POOL_MAX_ACTIVE = "max-active";
	public static final String POOL_MAX_IDLE = "max-idle";
	public static final String POOL_MAX_WAIT = "max-wait-time";
	public static final String POOL_SWEEP_PERIOD = "sweep-run-time";
	public static final String TEST_VALIDATE_QUERY = "test-query";
	public static final String TEST_WHILE_IDLE = "test-while-idle";
	public static final String TEST_ON_RETURN = "test-on-return";
	public static final String TEST_ON_BORROW = "test-on-borrow";
	public static final String POOL_MAX_TIME = "max-pool-time";
	public static final String LOGIN_MAX_WAIT = "login-timeout";

	private static final String[] ENV_NAME_KEYS = {"serverName", "portNumber", "user", "password", "databaseName"};
	private static final String[] PROPERTY_INFO_KEYS = {"name", "value", "required", "description", "choices"};
	private static final String[] DEBUG_ACTION_NAMES = {"ACTION_INIT","ACTION_TERM",
	"ACTION_EXISTS","ACTION_DB_NAMES","ACTION_TABLE_NAMES","ACTION_SEARCH",
	"ACTION_ADD","ACTION_UPDATE","ACTION_DELETE","ACTION_INFO","ACTION_SQL",
	"[ACTION_RANDOM]","ACTION_SCHEMA_NAMES","ACTION_CLOSE","ACTION_TICKLE"};
	private static final String[] DEBUG_TAG_NAMES = {"TAG_ACCEPTS_URL", "TAG_PROPERTY_INFO", 
		"TAG_DRIVER_INFO", "TAG_META_INFO", "TAG_HOST_INFO", "TAG_DRIVER_CLASSES", "TAG_DRIVER_SET", "TAG_HOST_REMOVE"};
		
	private static final String QRY_SELECT_INFO = "SELECT ifnull(catalogs_supported, 'NULL'), " +
		"ifnull(schemas_supported, 'NULL'), ifnull(quote_identifier, 'NULL'), ifnull(quote_escape, 'NULL'), " +
		"ifnull(catalog_separator, 'NULL'), ifnull(statement_terminator, 'NULL'), ifnull(typeconvert_supported, 'NULL') " +
		"FROM jdbc_drivers WHERE driver_name = ";

	private static Hashtable datasources = new Hashtable();	// all registered DS handlers, keyed by module name
	
	private Hashtable hosts = new Hashtable();	// Host objects keyed by host id
	private String fileName = null;				// the JAR name
	private Vector friends = null;				// Driver classes contained in this jar file
	private String moduleName = "unknown";		// the module name
	private int datasourceID = 0;				// the security DS ID
	private Class source = null;				// the driver or data source class
	private int type = 0;						// driver/data source type code
	private Hashtable defaults = null;			// default reference property names/values
	private boolean _Inited = false;			// set by initialize()
	private String _QuoteCharacter = "";
	private boolean _SupportsSchemas = false;
	private boolean _SupportsCatalogs = false;
	private boolean _SupportsConvert = true;
	private String _SchemaName = "";			// default schema used if supported by db -- for instance, "dbo" for SQL Server
	private String _CatalogSeparator = "."; 
	private String _StatementTerminator = "";
	private String _EscapeCharacter = "'";
	private String _RQ = _QuoteCharacter;
	private Timer timer;
	private boolean _debugging = true;	// set from JDBCLoader
	private boolean _useXConn = false;
	
	private long ticks;

	/*---------- Driver support module --------------------------------*/

	private Driver driver = null;		// cached driver instance, used if type == 3
	private boolean isNew = false;

	/*-------- Static methods -----------------------------------------*/

	private native void registerJDBCModule(String str, String jdbcCFunc, int flags);
	private static native String[][] StoreManExecute(String sql);

	private static SimpleDateFormat df = new SimpleDateFormat("[MM/dd/yy HH:mm:ss] ");	// debugging date format

	// Returns true if the class is Referenceable and either a ConnectionPoolDataSource
	// or a DataSource/XADataSource with public getPooledConnection methods.
	static boolean isCPDS(Class c)
	{
		if(!Referenceable.class.isAssignableFrom(c))
		{
			System.out.println("Class is not Referenceable");
			return false;
		}
		if(ConnectionPoolDataSource.class.isAssignableFrom(c))
			return true;
		if(!(DataSource.class.isAssignableFrom(c) || XADataSource.class.isAssignableFrom(c)))
		{
			System.out.println("Class is not DataSource nor XADataSource");
			return false;
		}
		
		// This is a datasource class. Make sure it supports ConnectionPooling.
		// Look for the public methods
		
		try
		{
			Method getPooledConnection = c.getMethod("getPooledConnection", null);
			Method getPooledConnectionWithLogin = c.getMethod("getPooledConnection", String.class, String.class);
			System.out.println("GetPooledConnection: " + getPooledConnection + '/' + getPooledConnectionWithLogin);
			return (getPooledConnection != null && getPooledConnectionWithLogin != null);
		}
		catch (NoSuchMethodException e) { e.printStackTrace(); }
		return false;		
	}

	private static String dump(Reference ref)
	{
		StringBuffer b = new StringBuffer();
		try
		{
			b.append("ClassName: ").append(ref.getClassName());
			b.append("\nFactoryClassLocation: ").append(ref.getFactoryClassLocation());
			b.append("\nFactoryClassName: ").append(ref.getFactoryClassName());
			b.append("\nSize: ").append(ref.size());
			Enumeration e = ref.getAll();
			while(e.hasMoreElements())
			{
				RefAddr raddr = (RefAddr)e.nextElement();
				b.append("RefAddr: ").append(raddr.getType()).append('=').append(raddr.getContent());
			}
		}
		catch (Exception e) { e.printStackTrace(); }
		return b.toString();
	}

	// Lists the addresses of a reference for debugging.

	private static String debug(Reference ref)
	{
		StringBuffer s = new StringBuffer(ref + ": ");
		Enumeration e = ref.getAll();
		for(RefAddr a; e.hasMoreElements();)
		{
			a = (RefAddr)e.nextElement();
			if(a == null)
				s.append(EOL).append("\tRef.El: null");
			else
				s.append(EOL).append("\tRef.El: ").append(a.getType()).append('=').append(a.getContent() == null ? "null" : a.getContent());
		}
		return s.toString();
	}

	/*-------------------------------------------------------*/

	// Registers the DS_FUNC entry point of this module.

	public void registerLassoModule()
	{
		registerJDBCModule(moduleName, "DS_FUNC", 0);
	}

	/**
	 * Creates the handler for a driver or data source class found in a jar file.
	 * @param datasource is the driver or data source class
	 * @param dsType is the class type (3 for Driver classes; 4, "Basic" DataSources, is rejected)
	 * @param jarFile is the name of the jar file holding the class
	 * @param driverList lists the driver classes found in the jar file
	 */
	
	public JDBCDataSource(Class datasource, int dsType, String jarFile, Vector driverList)
	throws Exception
	{
		if(dsType == 4)
			throw new IllegalArgumentException("\"Basic\" JDBC DataSources not supported.");

		if(dsType == 3)
			driver = (Driver)(datasource.newInstance());
			
		// The module name comes from the first Driver class in the file or,
		// if there is none, from the package of the datasource class.

		fileName = jarFile;			
		source = datasource;
		moduleName = datasource.getPackage().getName();
		friends = driverList;		
		type = dsType;

		if(friends != null && friends.size() > 0)
			moduleName = ((DriverClassInfo)friends.get(0)).getDriver().getPackage().getName();
		else
			moduleName = datasource.getPackage().getName();

		_debugging = JDBCLoader.isDebugging();
		datasources.put(moduleName, this);
	}

	/**
	 * Overrides superclass method
	 * @return friendly name string
	 */

	public String toString()
	{
		return "JDBCDataSource['" + moduleName + "',id=" + type + ",file=" + fileName + ",class=" + source.getName() + "]";
	}

	/**
	 * Our worker method called by the datasource processor.
	 */

	int DS_FUNC(LassoCall d, int action, LassoValue params) 
	{
		int ret = ERR_BAD_COMMAND;
		long startMsec = System.currentTimeMillis();
		Connection connection = null;
		
		// Action codes from 128 up are internal ds tags called directly from within Lasso.
		
		if(action < DEBUG_ACTION_NAMES.length)
			_log("> Executing " + DEBUG_ACTION_NAMES[action] + (params != null ? " with params: " + params : ":"));
		else if(action >= ACTION_ACCEPTS_URL && action < ACTION_ACCEPTS_URL + DEBUG_TAG_NAMES.length)
			_log("> Executing " + DEBUG_TAG_NAMES[action-ACTION_ACCEPTS_URL] + "...");
		else
			_log("> Executing action " + action + (params != null ? " with params: " + params : ":"));

		try
		{
			/*------- Hook up server resources --------------------------*/

			if(action > 1 && action < ACTION_ACCEPTS_URL ||
				action == 14 || action == ACTION_META_INFO)
			{
				// Every action except init and term, and the meta info tag, needs a connection
							
				connection = getPooledConnection(d);
				if(connection == null)
				{
					ret = ERR_BAD_CONN;
					String message = "JDBC Connector could not establish datasource connection";
					d.setResultMessage(message);
					_log(message);
					return ret;
				}
			}

			/*------- Tags and actions only --------------------------*/

			switch(action)
			{
				case 0: ret = doInit(d); break;			// init
				case 1: ret = doTerm(d); break;			// term
				case 2: ret = doExists(d, params.data(), connection); break;		// exists
				case 3: ret = doDBNames(d, connection); break;		// database names
				case 12: ret = doSchemaNames(d, connection); break;	// schema names
				case 4: ret = doTableNames(d, params.data(), connection); break;	// table names
				case 5: ret = doSearch(d, params.data(), connection); break;		// search
				case 6: ret = doAdd(d, params.data(), connection); break;			// add
				case 7: ret = doUpdate(d, params.data(), connection); break;		// update
				case 8: ret = doDelete(d, params.data(), connection); break;		// delete
				case 13: ret = doClose(d); break;			// close the cached connection
				case 9: ret = doInfo(d, params.data(), connection); break;		// info
				case 10: ret = doSQL(d, params.data(), connection, true); break;	// sql
				case 14: ret = doTickle(d, connection); break;	// tickle

				/*------ Internal DS tags only -----------------------------------*/

				case ACTION_ACCEPTS_URL:
					ret = formatAcceptsURL(d, params.data()); break;

				case ACTION_PROPERTY_INFO:
					ret = formatPropertyInfo(d, params); break;

				case ACTION_DRIVER_INFO:
					ret = formatDriverInfo(d); break;

				case ACTION_META_INFO: ret = formatMetaInfo(d, connection); break;
				case ACTION_HOST_INFO: ret = formatHostInfo(d, connection); break;	// no-op
				case ACTION_DELETE_HOST:
					ret = formatDeleteHost(d, params); break;

				case ACTION_SET_DRIVER:
					ret = formatSetDriver(d, params); break;

				case ACTION_DRIVER_CLASSES:
					ret = formatDriverClasses(d); break;
			}
		}
		catch(SQLException sqlex)
		{
			_log(sqlex.getMessage(), sqlex);
			ret = updateResultStatus(d, sqlex);
		}
		finally
		{
			try { if(connection != null) connection.close(); } catch(SQLException sqlex) 
			{
				// ignored
			}
		}

		_log("Action exec time: " + (System.currentTimeMillis()-startMsec) + " msec");
		return ret;
	}

	void closeAll() 
	{
		Enumeration e = hosts.elements();
		while(e.hasMoreElements())
			((Host)e.nextElement()).close();
	}
	
	private void configure(LassoCall d)
	{
	}
	
	/**
	 * Returns a pooled connection for the current data host, creating the Host if needed.
	 */

	private Connection getPooledConnection(LassoCall d) throws SQLException
	{
		LassoValue dsHost = new LassoValue();
		LassoValue dsUser = new LassoValue();
		if(d.getDataHost(dsHost, dsUser) == 0 && dsHost.name() != null && dsHost.name().trim().length() != 0)
		{
			Host host = null;
			
			if(datasourceID == 0)
				datasourceID = getDataSourceID(moduleName);
			
			IntValue hostID = new IntValue();
			d.getDataHostID(hostID);
			int id = hostID.intValue();

			if(id == 0)
			{
				// Host id must not be zero here.
				_log("Invalid host id (" + id + ')');
			}
			else
				host = (Host)hosts.get(String.valueOf(id));	// returns null if not found
			
			// Reload host if login changed

			if(host != null && (!dsHost.name().equals(host.url) ||
				!dsUser.name().equals(host.user) || !dsUser.data().equals(host.password)))
			{
				_log("Host settings have changed. Resetting host connections...");
				// close all connections and start again
				host.close();
				hosts.remove(String.valueOf(id));
				host = null;
			}
			
			if(host == null)
			{				
				// Reuse a host with the same server string

				Enumeration e = hosts.elements();
				while(e.hasMoreElements())
				{
					Host h = (Host)e.nextElement();
					if(h.getURL().equalsIgnoreCase(dsHost.name()))
					{
						host = h;
						break;
					}
				}
						
				if(host == null)
				{					
					try
					{
						_log("Adding new host [id=" + id + ", server=" + dsHost.name() + ", user=" + dsUser.name() + ']');
						host = new Host(id, dsHost, dsUser);
					}
					catch (Throwable t) 
					{ 
						_log("Could not create new Host: ", t);
						return null; 
					}
				
					hosts.put(String.valueOf(id), host);
				}
			}
			
			Connection c = host.getConnection(dsUser.name(), dsUser.data());
			
			if(c == null)
				_log("Host returned null connection.");
				
			return c;
		}
		
		_log("Missing host info: " + dsHost + ", auth: " + dsUser);
		return null;
	}

	// Set 'useDefault' to true to skip lookup for current schema.
	
	private String getSchema(LassoCall d, boolean useDefault)
	{
		LassoValue schemaName = new LassoValue();
		int error = 0;
		if(!useDefault)
		{
			error = d.getSchemaName(schemaName);
			if(schemaName.data() == null || schemaName.data().length() == 0)
				error = ERR_OTHER;
		}
		if(useDefault || error != 0)
		{
			error = d.getDataHost(null, schemaName, null);
			if(schemaName.name() == null || schemaName.name().length() == 0)
				error = ERR_OTHER;
			else
				schemaName.setData(schemaName.name());
		}
		if(error != 0)
			return _SchemaName;
		return schemaName.data();
	}

	/**
	 * Parser method called by the Host constructor to add JDBC property values to
	 * the Properties object. 
	 * @param props, if not null or empty, gets filled with values
	 * @param values is the actual input string with property values
	 */

	private Properties parsePropsURL(Properties props, String values)
	{
		if(props == null || props.size() == 0)
			props = new Properties();
			
		if(values == null || values.length() == 0)
			return props;	// that's ok

		_log("Parsing JDBC properties: " + values);
				
		values = URLDecoder.decode(values.replace('&', '\n'));
		ByteArrayInputStream bais = new ByteArrayInputStream(values.getBytes());
		try	
		{ 
			if(props.size() == 0)
				props.load(bais); 
			else
			{
				// add or replace existing properties
				
				Properties p2 = new Properties();
				p2.load(bais);
				if(p2.size() > 0)
					props.putAll(p2);
			}
		}
		catch (IOException e) { }
		return props;
	}

	private static String decode(String s) 
	{
		int last = s.length() - 1;
		StringBuffer decoded = new StringBuffer(last);
		for(int i=0; i<=last; i++) 
		{
			char ch = s.charAt(i);
			if (ch == '+') 
				decoded.append(' ');
			else if (ch == '%' && i < last) 
			{
				char ch1, ch2;
				ch1 = s.charAt(++i);
				if(ch1 >= 'a' && ch1 <= 'f')
					ch1 = (char)(ch1 - 'a' + 10);
				else if (ch1 >= 'A' && ch1 <= 'F')
					ch1 = (char)(ch1 - 'A' + 10);
				else if(ch1 >= '0' && ch1 <= '9')
					ch1 = (char)(ch1 - '0');
				else
					break;	// quit
						
				if(i < last)
				{
					ch2 = s.charAt(++i);
					if(ch2 >= 'a' && ch2 <= 'f')
						ch2 = (char)(ch2 - 'a' + 10);
					else if (ch2 >= 'A' && ch2 <= 'F')
						ch2 = (char)(ch2 - 'A' + 10);
					else if (ch2 >= '0' && ch2 <= '9')
						ch2 = (char)(ch2 - '0');
					else
						ch1 = '\uffff';	// invalid second digit

					if(ch1 != '\uffff')
						ch1 = (char)(ch1 * 16 + ch2);
				}
					
				decoded.append(ch1);
			}
		}
		return decoded.toString();
	}

	private void addNewDriverInfo(char certification)
	{
		StringBuffer s = new StringBuffer("INSERT INTO jdbc_drivers " +
			"(driver_name,file_name,version_major,version_minor,last_updated,certified) VALUES (");

		s.append('\'').append(driver.getClass().getName()).append("','");
		s.append(fileName).append("','");
		s.append(driver.getMajorVersion()).append("','");
		s.append(driver.getMinorVersion()).append("','");
		s.append(FormatAsSQLDate(new java.util.Date())).append("','");
		s.append(certification).append("')");
		StoreManExecute(s.toString());
	}
	
	/**
	 * Looks up the id of the named data source in security_datasources.
	 * @param dsName is the fully resolved module name 
	 * @return the ID of the data source, 0 if not found.
	 */

	private static int getDataSourceID(String dsName)
	{
		String sql = "SELECT id FROM security_datasources WHERE name='" + dsName + "'";
		String[][] results = StoreManExecute(sql);
		if(results != null && results.length > 0 && results[0].length > 0)
			return Integer.parseInt(results[0][0]);
		return 0;
	}

	/**
	 * Looks up the id of the named host of a data source in security_datasource_hosts.
	 * @param dsName is the host name to search for
	 * @param dsID is the id of the data source to use in the search (see getDataSourceID)
	 * @return the id of the first host found, 0 if not found.
	 */

	private static int getDataHostID(String dsName, int dsID)
	{
		String sql = "SELECT id FROM security_datasource_hosts WHERE name='" + dsName + "' and id_datasource = " + dsID;
		String[][] results = StoreManExecute(sql);
		if(results != null && results.length > 0 && results[0].length > 0)
			return Integer.parseInt(results[0][0]);
		return 0;
	}

	private void initialize(DatabaseMetaData info) throws SQLException
	{
		LassoCall.log(2, "Connected to " + info.getDatabaseProductName() + ", " + info.getDatabaseProductVersion());

		if(datasourceID == 0)
			datasourceID = getDataSourceID(moduleName);
			
		try
		{
			_QuoteCharacter = info.getIdentifierQuoteString();
		}
		catch (SQLException e)
		{
			_log("Quoted identifiers not supported");
		}
		
		try
		{
			_SupportsSchemas = info.supportsSchemasInDataManipulation();
			if(info.getMaxSchemaNameLength() < 1)
				_SupportsSchemas = false;
		}
		catch (SQLException e)
		{
			_SupportsSchemas = false;
			_log("Schemas not supported");
		}
		
		if(_SupportsSchemas)
		{
			String userName = null;
			try
			{
				// Best guess at the default schema: dbo, public or the current user's schema

				userName = info.getUserName();
				ResultSet schemas = info.getSchemas();
				if(schemas != null)
				{
					StringBuffer buffer = new StringBuffer("Schemas: ");
					while(schemas.next())
					{
						String s = schemas.getString(1);
						buffer.append(EOL).append(s);
						if(s.equalsIgnoreCase("dbo") || s.equalsIgnoreCase("public") ||
							s.equalsIgnoreCase(userName))
						{
							_SchemaName = s;
							break;
						}
					}
					_log(buffer.toString());
					schemas.close();
					schemas = null;
				}
				else _log("Error retrieving schemas");
			}
			catch(SQLException e) 
			{
				_log("Could not guess default schema"); 
			}
		}
		
		try
		{
			_SupportsCatalogs = info.supportsCatalogsInDataManipulation();
		}
		catch (SQLException e)
		{
			_log("Catalog names not supported");
		}
		
		try
		{
			_CatalogSeparator = info.getCatalogSeparator();
			if(_CatalogSeparator == null || _CatalogSeparator.length() < 1)
				_SupportsCatalogs = false;
		}
		catch (SQLException e)
		{
			_SupportsCatalogs = false;
			_log("Catalog separators not supported");
		}

		try
		{
			if(info.getMaxCatalogNameLength() > 0)
				_SupportsCatalogs = true;
				
			info.isCatalogAtStart();
		}
		catch (SQLException e) 
		{ 
			_SupportsCatalogs = false;
			_log("Max catalog name length not reported");
		}

		if(!_SupportsCatalogs && (_CatalogSeparator == null || _CatalogSeparator.length() == 0))
			_CatalogSeparator = ".";	// used in case we don't support catalogs
			
		try
		{
			if(!info.supportsConvert() || !info.supportsConvert(Types.INTEGER, Types.VARCHAR) 
				|| !info.supportsConvert(Types.VARCHAR, Types.INTEGER) 
				|| !info.supportsConvert(Types.DECIMAL, Types.VARCHAR) 
				|| !info.supportsConvert(Types.VARCHAR, Types.DECIMAL))
				_SupportsConvert = false;
		}
		catch (SQLException e)
		{
			_SupportsConvert = false;
			_log("Implicit type conversion not supported");
		}

		if(_QuoteCharacter.equals(" "))
			_QuoteCharacter = "";

		_RQ = _QuoteCharacter;
		_Inited = true;

		// Stored driver settings override the reported ones
		
		String myPropsSQL = QRY_SELECT_INFO + '\'' + source.getName() +'\'';
		String[][] results = StoreManExecute(myPropsSQL);
		if(results != null && results.length > 0 && results[0].length == 7)
		{
			/**
			0 catalogs_supported, 
			1 schemas_supported, 
			2 quote_identifier, 
			3 quote_escape, 
			4 catalog_separator, 
			5 statement_terminator, 
			6 typeconvert_supported
			**/
			
			String s = null;
			if((s = results[0][0]) != null && !s.equalsIgnoreCase("NULL"))
				_SupportsCatalogs = s.equalsIgnoreCase("Y");
			if((s = results[0][1]) != null && !s.equalsIgnoreCase("NULL"))
				_SupportsSchemas = s.equalsIgnoreCase("Y");
			if((s = results[0][2]) != null && !s.equalsIgnoreCase("NULL"))
				_QuoteCharacter = s;
			if((s = results[0][3]) != null && !s.equalsIgnoreCase("NULL"))
				_EscapeCharacter = s;
			if((s = results[0][4]) != null && !s.equalsIgnoreCase("NULL"))
				_CatalogSeparator = s;
			if((s = results[0][5]) != null && !s.equalsIgnoreCase("NULL"))
				_StatementTerminator = s;
			if((s = results[0][6]) != null && !s.equalsIgnoreCase("NULL"))
				_SupportsConvert = (s.equalsIgnoreCase("Y"));
		}

		if(_debugging)
		{
			_log(source.getName() + " properties:" +
			"\tseparator=" + _CatalogSeparator + EOL + 
			"\tquote_char=" + _QuoteCharacter + EOL + 
			"\tterminator=" + _StatementTerminator + EOL + 
			"\tuse_schema=" + _SupportsSchemas + EOL + 
			"\tuse_catalogs=" + _SupportsCatalogs + EOL + 
			"\tcan_convert=" + _SupportsConvert);
		}
	}

	//-------------------------------------- DS Action Handlers -------------------------------------
	//-- These handlers are called by the main worker method, DS_FUNC, and are responsible for
	// separating each action and forming the appropriate JDBC API call. 
	//-----------------------------------------------------------------------------------------------

	private int doInit(LassoCall d) throws SQLException
	{
		if(_Inited)
			return 0;	// assume success for multiple requests

		if(_debugging)
			LassoCall.log(2, "Initializing datasource " + moduleName);

		Connection c = getPooledConnection(d);
		if(c == null)
		{
			LassoCall.log(0, "JDBC Connnector init failed: could not connect to datasource " + moduleName);
			return ERR_OTHER;
		}
		
		try { initialize(c.getMetaData()); }
		finally { c.close(); }	// release the connection we just used to init

		return (_Inited ? 0 : ERR_BAD_CONN);
	}

	private int doTerm(LassoCall d) throws SQLException
	{
		closeAll();
		hosts.clear();
		return 0;
	}

	private int doClose(LassoCall d) throws SQLException
	{
		Connection c = (Connection)d.getDSConnection();
		if(c != null)
			c.close();
		return 0;
	}

	private int doTickle(LassoCall d, Connection c) throws SQLException
	{
		try
		{
			Statement sm = c.createStatement();
			sm.execute("SELECT 1 AS COL");
			sm.close();
		}
		catch(SQLException e)
		{
			_log("Exception in doTickle: ", e);
		}
		return 0;
	}
	
	private int doExists(LassoCall d, String dbName, Connection c) throws SQLException
	{
		if(!_Inited)
			initialize(c.getMetaData());

		int ret = ERR_OTHER;	// user error. 
		ResultSet rs = null;
		
		if(_SupportsCatalogs)
			rs = c.getMetaData().getCatalogs();
		else if(_SupportsSchemas)
			rs = c.getMetaData().getSchemas();	// dbname=schema
		else
		{
			try
			{
				if(dbName.equalsIgnoreCase(c.getCatalog()))	// the only case we can check by name
					ret = 0;
			}
			catch (SQLException e) { }
			return ret;
		}

		while(rs.next())
		{
			if(dbName.equalsIgnoreCase(rs.getString(1)))
			{
				ret = 0;
				break;
			}
		}

		rs.close();
		return ret;
	}

	private int doDBNames(LassoCall d, Connection c) throws SQLException
	{
		int ret = 0;
		
		if(!_Inited)
			initialize(c.getMetaData());

		if(_SupportsCatalogs)
		{
			ResultSet rs = c.getMetaData().getCatalogs();
			StringBuffer buffer = new StringBuffer("Catalogs: ");
			while(rs.next() && ret == 0)
			{
				ret = d.addDataSourceResult(rs.getString(1));
				buffer.append(EOL).append('\t').append(rs.getString(1));
			}
			_log(buffer.toString());
			rs.close();
		}
		else if(_SupportsSchemas)
		{
			String schema = getSchema(d, false);
			ret = d.addDataSourceResult(schema);
			_log("Catalog (not supported, using schema): " + " " + schema);
		}
		else
		{
			String catalog = null;
			try { catalog = c.getCatalog(); } catch(SQLException e) {}
			ret = d.addDataSourceResult(catalog != null ? catalog : "(DEFAULT)");	// don't translate
			_log("Catalog: " + " " + c.getCatalog());
		}

		return ret;
	}

	private int doSchemaNames(LassoCall d, Connection c) throws SQLException
	{
		DatabaseMetaData metadata = c.getMetaData();
		if(!_Inited)
			initialize(metadata);

		ResultSet rs = null;		
		int ret = 0;
		try
		{
			rs = metadata.getSchemas();
			_log("Schemas: ");
			while(rs.next() && ret == 0)
			{
				System.out.print(".");
				_log('\t' + rs.getString(1));
				ret = d.addDataSourceResult(rs.getString(1));
			}
			rs.close();
		}
		catch(SQLException sqlex)
		{
			ret = -1;
			_log(sqlex.getMessage(), sqlex);
		}
		return ret;
	}

	/**
	 * Gets the name of all tables in the DS and adds them to the global list
	 * @param target is the schema or catalog name
	 */

	private int doTableNames(LassoCall d, String target, Connection c) throws SQLException
	{
		DatabaseMetaData metadata = c.getMetaData();
		if(!_Inited)
			initialize(metadata);

		String catalogName = null, schemaName = null;
		
		int ret = 0;
		
		if(_SupportsCatalogs)
			catalogName = target;
		else
			if(_SupportsSchemas)
				schemaName = target;

		if(_SupportsSchemas)
		{
			LassoValue userSchemaName = new LassoValue();
			ret = d.getDataHost(new LassoValue(), userSchemaName, new LassoValue());
			if(ret == 0 && userSchemaName.name() != null && userSchemaName.name().length() > 0)
				schemaName = userSchemaName.name();
			else
				schemaName = _SchemaName;	// last ditch effort
		}

		ResultSet rs = metadata.getTables(catalogName, schemaName, "%", null);
		_log("Tables: ");
		while(rs.next() && ret == 0)
		{
			System.out.print(".");
			_log('\t' + rs.getString(3));
			ret = d.addDataSourceResult(rs.getString(3));
		}
		rs.close();
		return ret;
	}

	/**
	 * If no SQL statement provided, a query that returns no rows (WHERE 0=1)
	 * is built to get access to the ResultSetMetaData object.
	 * @return ERROR value or 0
	 */

	private int doInfo(LassoCall d, String sqlStatement, Connection c) throws SQLException
	{
		if(!_Inited)
			initialize(c.getMetaData());

		if(sqlStatement == null || sqlStatement.length() == 0)
		{
			StringBuffer buf = new StringBuffer("SELECT * FROM ");
			if(!addTarget(d, buf))
				return ERR_BAD_PARAM;
	
			buf.append("WHERE 0=1").append(_StatementTerminator);
			sqlStatement = buf.toString();
		}

		// 4D drivers: drop the WHERE clause

		if(source.getName().startsWith("com.fourd."))
			sqlStatement = sqlStatement.substring(0, sqlStatement.indexOf("WHERE"));

		Statement s = c.createStatement();
		try
		{
			try { s.setFetchSize(1); }	// unsupported by some engines
			catch (SQLException e) { }
			ResultSet rs = s.executeQuery(sqlStatement);
			addColumnInfo(d, rs.getMetaData());
			rs.close();
		}
		finally { s.close(); }
		return 0;
	}

	private int doSQL(LassoCall d, String sql, Connection c, boolean isFullyQualified) throws SQLException
	{
		if(sql == null || sql.length() == 0)
		{
			_log("Error executing SQL: empty statement");
			return ERR_BAD_PARAM;
		}

		IntValue ivalue = new IntValue();
		
		// 4D drivers: strip the trailing WHERE 0=1

		if(source.getName().startsWith("com.fourd.") && sql.endsWith("0=1"))
			sql = sql.substring(0, sql.length() - 9);

		d.setActionStatement(sql);
		if(d.getIsStatementOnly() == 0)
			return 0;

		int ret = 0, numRows = 0, row = 0, skipRows = 0, maxRows = 50;
		ResultSet rs = null;
		
		// If execute() returns false there is no ResultSet; getUpdateCount()
		// gives the number of rows affected instead.
		
		boolean hasResultSet = true;
		Statement s = null;
		Connection given = c;	// DS_FUNC closes this one; a retry's replacement is closed below

		if(d.getSkipRows(ivalue) == 0)
			skipRows = ivalue.intValue();
		
		if(d.getMaxRows(ivalue) == 0)
			maxRows = ivalue.intValue();
		
		if(!_Inited)
			initialize(c.getMetaData());

		_log("SQL: " + sql);

		try
		{
			// Retry once with a new connection when the link is broken
			for(int retries=2; retries-->0; )
			{
				try
				{
					s = c.createStatement();
					if(isFullyQualified)
					{
						hasResultSet = s.execute(sql);
						retries = 0;
					}
					else
					{
						ret = d.setNumRowsFound(s.executeUpdate(sql));
						s.close();
						s = null;
						return ret;
					}
				}
				catch (SQLException e) 
				{ 
					if(e.getSQLState() == null || !e.getSQLState().equalsIgnoreCase("08S01") &&
							!e.getSQLState().equalsIgnoreCase("S0002"))
						throw e;	// abort
					
					_log("[JDBC] SQLException SQLSTATE=" + e.getSQLState() + ". Retrying...");
					if(rs != null)
					{
						rs.close();
						rs = null;
					}
					if(s != null)
						s.close(); 
					s = null;
					c.close(); 
					c = getPooledConnection(d);
					if(retries < 1)
						throw e;
					// retry
				}
			}

			ResultSetMetaData meta;
			int numCols;
			String[] vals = null;

			if(!hasResultSet)
			{
				ret = d.setNumRowsFound(s.getUpdateCount());	// no resultset info available
				s.close();
				s = null;
			}
			else
			{
				if(rs == null) 
				{
					rs = s.getResultSet();
					if(rs == null)
					{
						s.close();
						s = null;
						d.setResultMessage("Could not retrieve resultset.");
						return -1;
					}
				}			
				meta = rs.getMetaData();

				numCols = meta.getColumnCount();
				addColumnInfo(d, meta);								

				vals = new String[numCols];
			
				while(maxRows != 0 && rs.next()) 
				{
					if(row++ < skipRows)
						continue;
					for(int i=0; i<numCols; i++) 
						vals[i] = rs.getString(i+1);	// column numbers start with 1
					if((ret = d.addResultRow(vals)) != 0)
					{
						d.setResultMessage("Couldn't add result row");
						break;
					}
					maxRows--;
				}
				while(rs.next()) 
					row++;
				numRows = row;
				d.setNumRowsFound(numRows);
				rs.close();
				s.close();
				s = null;
			}
		}
		catch (SQLException e)
		{
			_log(e.getMessage(), e);
			return updateResultStatus(d, e);
		}
		finally
		{
			if(s != null)
			{
				s.close();
				_log("[JDBC] Closing statement " + s.toString());
			}
			if(c != given && c != null)
				c.close();
		}

		return ret;	
	}

	private int doSearch(LassoCall d, String sql, Connection c) throws SQLException
	{
		if(sql == null || sql.length() <= 0)
		{
			_log("Error executing -search action: empty SQL statement.");
			return ERR_BAD_PARAM;
		}
		
		return doSQL(d, sql, c, true);
	}
	
	private int doUpdate(LassoCall d, String sql, Connection c) throws SQLException
	{
		if(sql == null || sql.length() <= 0)
		{
			_log("Error executing -update action: empty SQL statement.");
			return ERR_BAD_PARAM;
		}

		return doSQL(d, sql, c, false);
	}

	private int doDelete(LassoCall d, String sql, Connection c) throws SQLException
	{
		if(sql == null || sql.length() <= 0)
		{
			_log("Error executing -delete action: empty SQL statement.");
			return ERR_BAD_PARAM;
		}
		
		return doSQL(d, sql, c, false);
	}

	private int doAdd(LassoCall d, String sql, Connection c) throws SQLException
	{
		if(sql == null || sql.length() <= 0)
		{
			_log("Error executing -add action: empty SQL statement.");
			return ERR_BAD_PARAM;
		}
		
		return doSQL(d, sql, c, false);
	}

	//--------------------------------------- DS Formatters ------------------------------------
	// These handlers are called directly from the main worker method.
	//------------------------------------------------------------------------------------------

	private int formatAcceptsURL(LassoCall d, String url) throws SQLException
	{
		LassoTypeRef ref = new LassoTypeRef();
		if(type == 3)
			d.typeAllocBoolean(ref, driver.acceptsURL(url));
		else
			d.typeAllocBoolean(ref, (type != 0));

		return d.returnTagValue(ref);
	}

	private int formatDriverInfo(LassoCall d) throws SQLException
	{
		int ret = ERR_OTHER;	// user error

		if(source == null)
		{
			_log("Null driver class (the driver has not been set yet)");
			return ERR_NOT_FOUND;
		}

		LassoTypeRef[] parts = null;
		
		if(type == 3)
		{
			parts = new LassoTypeRef[5];
			for(int i=0; i<parts.length; i++)
				parts[i] = new LassoTypeRef();
				
			d.typeAllocString(parts[0], source.getName());
			d.typeAllocInteger(parts[1], 3L);
			d.typeAllocInteger(parts[2], driver.getMajorVersion());
			d.typeAllocInteger(parts[3], driver.getMinorVersion());
			d.typeAllocBoolean(parts[4], driver.jdbcCompliant());
		}
		else
		{
			parts = new LassoTypeRef[2];
			parts[0] = new LassoTypeRef();
			parts[1] = new LassoTypeRef();
			d.typeAllocString(parts[0], source.getName());
			d.typeAllocInteger(parts[1], type);	// datasource type
		}

		LassoTypeRef ref = new LassoTypeRef();
		if((ret = d.typeAllocArray (ref, parts)) == 0) 
			ret = d.returnTagValue(ref);	
		return ret;
	}

	// Returns an array of (class name, type) pairs for the driver classes in the jar file.
	
	private int formatDriverClasses(LassoCall d) throws SQLException
	{
		if(friends == null)
			return ERR_NOT_FOUND;
			
		_log("Total drivers found: " + friends.size());

		LassoTypeRef pair = new LassoTypeRef();
		LassoTypeRef result = new LassoTypeRef();
		LassoTypeRef className = new LassoTypeRef();
		LassoTypeRef classType = new LassoTypeRef();

		d.typeAllocArray (result, null);	// each element is a [class name, type] pair
		for(int i=0; i<friends.size(); i++)
		{
			DriverClassInfo x = (DriverClassInfo)friends.get(i);
			d.typeAllocString(className, x.getDriver().getName());
			d.typeAllocInteger(classType, x.getType());
			d.typeAllocPair(pair, className, classType);
			d.arraySetElement(result, i, pair); 
		}
		return d.returnTagValue(result);
	}

	private int formatSetDriver(LassoCall d, LassoValue params)
	{
		String newDriverClass = params.name();
		if(newDriverClass == null || newDriverClass.trim().length() == 0)
			newDriverClass = params.data();
		if(newDriverClass != null && newDriverClass.trim().length() != 0)
		{
			newDriverClass = newDriverClass.trim();
			DriverClassInfo dinfo = null;
			Enumeration e = friends.elements();
			while(e.hasMoreElements())	
			{
				DriverClassInfo candidate = (DriverClassInfo)e.nextElement();

				if(newDriverClass.equals(candidate.getDriver().getName()))
				{
					dinfo = candidate;
					break;
				}
			}
			if(dinfo == null)
			{
				_log(newDriverClass + " class not found.");
				d.setResultMessage(newDriverClass + " class not found.");
				return ERR_NOT_FOUND;
			}
				
			if(dinfo.getType() == 4 && !JDBCDataSource.isCPDS(dinfo.getDriver()))
			{
				_log("Basic DataSource not supported. Use Driver class instead.");
				d.setResultMessage("Basic DataSource not supported. Use Driver class instead.");
				return ERR_BAD_PARAM;
			}
			
			if(hosts.size() > 0)
			{
				_log("Closing all hosts...");
				closeAll();
				_log("Done.");
			}
			
			hosts.clear();
								
			source = dinfo.getDriver();
			type = dinfo.getType();
			
			// Update the driver record for fileName
			
			StringBuffer s = new StringBuffer("SELECT driver_name FROM jdbc_drivers WHERE file_name = '").append(fileName).append("'");
			String[][] oldDriverValue = StoreManExecute(s.toString());
			if(oldDriverValue != null)
			{
				s = new StringBuffer("UPDATE jdbc_drivers SET driver_name = '").append(newDriverClass);
				s.append("' WHERE file_name = '").append(fileName).append("'");
			}
			else
			{
				s = new StringBuffer("INSERT INTO jdbc_drivers (file_name, driver_name) VALUES ('");
				s.append(fileName).append("','").append(newDriverClass).append("')");
			}

			StoreManExecute(s.toString());

			if(dinfo.getType() == 3)
			{
				try { driver = (Driver)source.newInstance(); }
				catch (Exception e2) 
				{ 
					_log("Driver change error: ", e2);
					return -1; 
				}
			}
			_log("Driver change successuful.");
			return 0;
		}
		_log("Driver class name cannot be empty.");
		d.setResultMessage("Driver class name cannot be empty.");
		return ERR_BAD_PARAM;
	}

	private int formatDeleteHost(LassoCall d, LassoValue params)
	{
		if(params.name() == null || params.name().trim().length() == 0)
		{
			_log("Missing host id.");
			return -1;
		}
		int id = Integer.parseInt(params.name());
		if(id == 0)
		{
			_log("Invalid host id (" + id + ')');
			return ERR_NOT_FOUND;
		}
			
		Host h = (Host)hosts.remove(String.valueOf(id));
		if(h != null)
		{
			_log("Closing host pool.");
			h.close();
			h = null;
		}
		return 0;
	}

	// Driver classes report their properties through getPropertyInfo; data source
	// classes report the addresses of their default Reference.
				
	private int formatPropertyInfo(LassoCall d, LassoValue params) throws SQLException
	{
		if(type == 3 && (params.name() == null || params.data() == null))
			return ERR_OTHER;
		if(type == 0)
			return ERR_NOT_FOUND;

		DriverPropertyInfo[] propInfo = null;
		
		if(type == 3)
		{
			Properties props = new Properties();
			if(params.data() != null)
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(params.data().getBytes());
				try { props.load(bais); }
				catch (IOException e) 
				{ 
					return ERR_READ_PROPS;
				}
			}
			propInfo = driver.getPropertyInfo(params.name(), props);
		}
		else
		{
			// Collect the reference addresses, skipping the connection and login ones
			
			if(defaults == null)
			{
				Object obj = null; RefAddr a = null;				
				try
				{
					_log("Getting properties for " + source.getName());
					Referenceable referenceable = (Referenceable)(source.newInstance());
					Reference reference = referenceable.getReference();
					defaults = new Hashtable();
					int s = reference.size();
					for(int i=0; i<s; i++)
					{
						a = reference.get(i);
						obj = a.getType();
						if("serverName".equalsIgnoreCase((String)obj) ||
							"port".equalsIgnoreCase((String)obj) ||
							"portNumber".equalsIgnoreCase((String)obj) ||
							"user".equalsIgnoreCase((String)obj)	||
							"userName".equalsIgnoreCase((String)obj) ||
							"password".equalsIgnoreCase((String)obj))
						{
							continue;	
						}
						obj = a.getContent();
						if(obj == null)
							defaults.put(a.getType(), "");	// null not supported by Hashtable
						else
							defaults.put(a.getType(), obj.toString());
					}
				}
				catch (Throwable e) 
				{
					if(e instanceof NamingException)
						e = ((NamingException)e).getRootCause();
					_log("Exception in getReference(): " + e.getMessage());
					e.printStackTrace();
					return ERR_NOT_FOUND;
				}
			}
			else
				_log("Defaults: " + defaults);
				
			propInfo = new DriverPropertyInfo[defaults.size()];
			int k=0;
			Map.Entry e;
			Set entries = defaults.entrySet();
							
			for(Iterator iter=entries.iterator(); iter.hasNext();)
			{
				e = (Map.Entry)iter.next();
				propInfo[k] = new DriverPropertyInfo((String)e.getKey(), e.getValue() != null ? (String)e.getValue() : null);
				propInfo[k].description = (String)e.getKey();
				k++;
			}
		}
		
		if(propInfo == null)
			return ERR_NOT_FOUND;

		int ret = ERR_OTHER;	// user error
		boolean justOnce = true;

		// The result is an array of maps, one map of the 5 keys per property
		
		LassoTypeRef[] keys = new LassoTypeRef[PROPERTY_INFO_KEYS.length];
		LassoTypeRef[] values = new LassoTypeRef[keys.length];
		LassoTypeRef[] propArray = new LassoTypeRef[propInfo.length];
		LassoTypeRef result = null;	
		
		// Set names for 5 properties in each map
		
		for(int i=0; i<keys.length; i++)
		{
			keys[i] = new LassoTypeRef();
			if((ret = d.typeAllocString(keys[i], PROPERTY_INFO_KEYS[i])) != 0)
				return ret;
		}
		for(int i=0; i<values.length; i++)
			values[i] = new LassoTypeRef();
		
		while(propInfo != null)
		{
			for(int i=0; i<propInfo.length; i++)
			{
				if((ret = d.typeAllocString(values[0], propInfo[i].name)) != 0 ||	// property name
					(ret = d.typeAllocString(values[1], propInfo[i].value)) != 0 ||	// value
					(ret = d.typeAllocBoolean(values[2], propInfo[i].required)) != 0 ||	// Boolean
					(ret = d.typeAllocString(values[3], propInfo[i].description)) != 0)	
						return ret;
				if(propInfo[i].choices == null || propInfo[i].choices.length == 0)
					d.typeAllocNull(values[4]);
				else
				{
					LassoTypeRef[] choiceArray = new LassoTypeRef[propInfo[i].choices.length];
					for(int j=0; j<choiceArray.length; j++)
					{
						choiceArray[j] = new LassoTypeRef();
						if((ret = d.typeAllocString(choiceArray[j], propInfo[i].choices[j])) != 0)
							return ret;
					}
					if((ret = d.typeAllocArray(values[4], choiceArray)) != 0)
						return ret;
				}
				propArray[i] = new LassoTypeRef();
				if((ret = d.typeAllocMap(propArray[i], keys, values)) != 0)
					return ret;
			}
			if(justOnce)
				break;
			propInfo = getPoolProperties();
			justOnce = true;
		}
		
		result = new LassoTypeRef();
		if((ret = d.typeAllocArray (result, propArray)) == 0)
			ret = d.returnTagValue(result);
		return ret;		
	}

	private DriverPropertyInfo[] getPoolProperties()
	{
		DriverPropertyInfo[] props = new DriverPropertyInfo[3];	// pool props
		props[0] = new DriverPropertyInfo(POOL_MAX_ACTIVE, "0");
		props[1] = new DriverPropertyInfo(POOL_MAX_IDLE, "0");
		props[2] = new DriverPropertyInfo(POOL_MAX_WAIT, "10000");
		props[3] = new DriverPropertyInfo(TEST_VALIDATE_QUERY, "SELECT 1 AS COL");
		props[0].description = "Max number of allowed connections";
		props[1].description = "Max number of idle connections";
		props[2].description = "How long to wait for an idle connection (ms)";
		props[3].description = "Validation query (must return at least one row)";
		return props;
	}

	/**
	 * Returns the names of the DatabaseMetaData methods, or, for a named method,
	 * its return type, its parameter types or the result of calling it with -params.
	 */

	private int formatMetaInfo(LassoCall d, Connection c) throws SQLException
	{
		int ret = ERR_BAD_PARAM;

		boolean useLassoNames = false;
		
		DatabaseMetaData javaMeta = c.getMetaData();
		Method[] methods = javaMeta.getClass().getDeclaredMethods();
		Method method = null;
		int len = methods.length;
		LassoTypeRef returnTypeRef = new LassoTypeRef();
		
		if(d.tagParamIsDefined("-methods") == 0 || d.tagParamIsDefined("-keywords") == 0)
		{
			// 1. Simply return a list of methods
			
			LassoTypeRef[] metaInfoArray = new LassoTypeRef[len];
			for(int i=0; i<len; i++)
			{
				metaInfoArray[i] = new LassoTypeRef();
				if((ret = d.typeAllocString(metaInfoArray[i], methods[i].getName())) != 0)
					break;
			}
			if(ret == 0 && (ret = d.typeAllocArray(returnTypeRef, metaInfoArray)) == 0)
			{
				d.typeAllocReference(returnTypeRef, returnTypeRef);
				ret = d.returnTagValue(returnTypeRef);
			}
		}
		else
		{
			// 1a. Get parameters
			
			IntValue pcount = new IntValue();
			d.getTagParamCount(pcount);
			if(pcount.intValue() < 1)
				return ret;
				
			// 1b. find method

			LassoValue methodNameVal = new LassoValue();
			d.getTagParam(0, methodNameVal);
			String methodName = methodNameVal.name();

			for(int i=0; i<len; i++)
			{
				if(methods[i].getName().equalsIgnoreCase(methodName))
				{
					method = methods[i];
					break;
				}
			}

			if(method == null)
			{
				_log("Method " + methodName + " not found in the DatabaseMetaData class");
				return ret;
			}

			// 2. Return the type of the method

			Class returnType = method.getReturnType();
			if(d.tagParamIsDefined("-returntype") == 0)
			{
				LassoValue formatValue = new LassoValue();
				if(d.findTagParam("-returntype", formatValue) == 0)	// optional param
					useLassoNames = (formatValue.data() != null && !formatValue.data().equalsIgnoreCase("java"));

				if((ret = d.typeAllocString(returnTypeRef, 
					(useLassoNames ? JDBCDataSource.mapJavaClassToLassoTypeName(returnType.getName()) : returnType.getName()))) 
					== 0)
				{
					ret = d.returnTagValue(returnTypeRef);
				}
				return ret;
			}

			// 3. return types of the method parameters
								
			Class[] params = method.getParameterTypes();
			int numParams = params.length;

			if(d.tagParamIsDefined("-paramtypes") == 0)
			{
				LassoValue formatValue = new LassoValue();
				if(d.findTagParam("-paramtypes", formatValue) == 0)
					useLassoNames = (formatValue.data() != null && !formatValue.data().equalsIgnoreCase("java"));
	
				LassoTypeRef[] paramTypeArray = new LassoTypeRef[numParams];
				for(int i=0; i<numParams; i++)
				{
					paramTypeArray[i] = new LassoTypeRef();
					d.typeAllocString(paramTypeArray[i], (useLassoNames ? JDBCDataSource.mapJavaClassToLassoTypeName(params[i].getName()) : params[i].getName()));
				}
				if(d.typeAllocArray(returnTypeRef, paramTypeArray) == 0)
				{
					ret = d.typeAllocReference(returnTypeRef, returnTypeRef);
					if(ret == 0)
						ret = d.returnTagValue(returnTypeRef);
				}
				return ret;
			}
			
			// 2b. -params, or else the second parameter, must hold an array
							
			LassoTypeRef arrayRef = new LassoTypeRef();
			if(d.findTagParam2("-params", arrayRef) != 0)
			{
				// take just the second parameter
				if(d.getTagParam2(1, arrayRef) != 0)
					return ret;

				LassoValue sValue = new LassoValue();
				if((ret = d.typeGetName(arrayRef, sValue)) != 0 ||
					!(sValue.name().equalsIgnoreCase("array")))
				{
					return ret;
				}
			}

			if(arrayRef.isNull())
			{
				return ERR_BAD_PARAM;
			}				
			// 4. OK, convert to java array
			
			Object[] javaParams = LassoToJavaArray(d, arrayRef, params);
			if(javaParams == null)
				return ERR_BAD_PARAM;

			if(javaParams == null)
				javaParams = new Object[0];

			try 
			{
				Object immediateReturnValue = method.invoke(javaMeta, javaParams);
				ret = returnJavaObject(d, immediateReturnValue);
			}
			catch (Exception e) 
			{ 
				_log("[JDBC] Could not invoke java method \"" + methodName + "\":", e);
				ret = ERR_BAD_PARAM;
			}
		}
		return ret;
	}
	
	private int formatHostInfo(LassoCall d, Connection c) throws SQLException
	{
		return d.setResultMessage("Not implemented");
	}

	/**
	 * Converts the elements of a Lasso array into Java objects of the expected types.
	 * @return the converted objects, or null if the value is not an array or its size
	 * does not match the number of expected types
	 */

	private Object[] LassoToJavaArray(LassoCall d, LassoTypeRef arrayRef, Class[] expectedElementTypes)
	{
		Object[] javaValues = null;
		IntValue numericValue = new IntValue();
		FloatValue dval = new FloatValue();
		LassoValue typeName = new LassoValue();
		LassoValue sval = new LassoValue();
		int ret;
		
		if((ret = d.arrayGetSize(arrayRef, numericValue)) != 0)
		{
			_log("-params parameter must be an array, err: " + ret);
			return null;
		}

		int arrayLength = numericValue.intValue();

		if(expectedElementTypes.length != arrayLength)
		{
			_log("LassoToJavaArray: expected " + expectedElementTypes.length + " parameters, found " + arrayLength);
			return null;
		}

		javaValues = new Object[arrayLength];
		LassoTypeRef elementRef = new LassoTypeRef();

		for(int i=0; i<arrayLength; i++)
		{
			d.arrayGetElement(arrayRef, i, elementRef);
			d.typeGetName(elementRef, typeName); 
			d.typeGetString(elementRef, sval); // string value, might not reflect original
			
			String requiredType = expectedElementTypes[i].getName();
			
			if(!typeName.name().equalsIgnoreCase("null"))
			{
				if(requiredType.startsWith("["))
				{					
					if(d.arrayGetSize(elementRef, numericValue) == 0)
					{
						String childRequiredType = null;
						if(requiredType.startsWith("[L"))
							childRequiredType = requiredType.substring(2, requiredType.length() - 1);	// cut trailing ';'
						else
							childRequiredType = requiredType.substring(1);
								
						Class[] childExpectedTypes = new Class[numericValue.intValue()];
						try
						{
							Class expectedClass = Class.forName(childRequiredType);
							for(int j=0; j<numericValue.intValue(); j++)
								childExpectedTypes[j] = expectedClass;
							Object[] elements = LassoToJavaArray(d, elementRef, childExpectedTypes);
							javaValues[i] = elements == null ? null : java.util.Arrays.copyOf(elements, elements.length, (Class)Array.newInstance(expectedClass, 0).getClass());
						}
						catch (ClassNotFoundException e) { _log("Couldn't load class " + childRequiredType); }
					}
				}
				else if(requiredType.equals("java.lang.String"))
				{
					if(d.typeGetString(elementRef, sval) == 0)
						javaValues[i] = new String(sval.name());
				}
				else if(requiredType.equals("java.lang.Integer") || requiredType.equals("int"))
				{
					if(d.typeGetInteger(elementRef, numericValue) == 0)
						javaValues[i] = new Integer(numericValue.intValue());
				}
				else if(requiredType.equals("java.lang.Boolean") || requiredType.equals("boolean"))
				{
					if(d.typeGetBoolean(elementRef, numericValue) == 0)
						javaValues[i] = new Boolean(numericValue.booleanValue());
				}
				else if(requiredType.equals("java.lang.Float") || requiredType.equals("float"))
				{
					if(d.typeGetDecimal(elementRef, dval) == 0)
						javaValues[i] = new Float(dval.floatValue());
				}
				else if(requiredType.equals("java.lang.Long") || requiredType.equals("long"))
				{
					if(d.typeGetInteger(elementRef, numericValue) == 0)
						javaValues[i] = new Long(numericValue.longValue());
				}
				else if(requiredType.equals("java.lang.Short") || requiredType.equals("short"))
				{
					if(d.typeGetInteger(elementRef, numericValue) == 0)
						javaValues[i] = new Short(numericValue.shortValue());
				}
				else if(requiredType.equals("java.lang.Byte") || requiredType.equals("byte"))
				{
					if(d.typeGetInteger(elementRef, numericValue) == 0)
						javaValues[i] = new Byte(numericValue.byteValue());
				}
				else if(requiredType.equals("java.lang.Double") || requiredType.equals("double"))
				{
					if(d.typeGetDecimal(elementRef, dval) == 0)
						javaValues[i] = new Double(dval.doubleValue());
				}
				else if(requiredType.equals("java.lang.Character") || requiredType.equals("char"))
				{
					if(d.typeGetString(elementRef, sval) == 0)
						javaValues[i] = new Character(sval.name().charAt(0));
				}
				else
				{
					d.setResultMessage("Connot convert parameter " + i + " to " + expectedElementTypes[i].getName());
					d.setResultCode(ERR_BAD_PARAM);
				}
			}
		}
		return javaValues;
	}

	/**
	 * Maps a Java class name (fully qualified, L...; wrapped or a single-letter
	 * primitive code) to a Lasso type name.
	 */

	private static String mapJavaClassToLassoTypeName(String javaClassName)
	{
		if(javaClassName.startsWith("[") || javaClassName.equals("java.sql.ResultSet"))
			return "array";
			
		if(javaClassName.startsWith("L") && javaClassName.endsWith(";"))
			javaClassName = javaClassName.substring(1, javaClassName.length() - 1);
	
		if(javaClassName.length() == 1)
		{
			// Primitive
			if(javaClassName.equals("V"))
				return "null";
			if(javaClassName.equals("Z"))
				return "boolean";
			if(javaClassName.equals("I") || javaClassName.equals("S") || javaClassName.equals("J") || javaClassName.equals("B"))
				return "integer";
			if(javaClassName.equals("F") || javaClassName.equals("D"))
				return "decimal";
			if(javaClassName.equals("C"))
				return "string";
		}
		else
		{	
			// Object --- filtered only for the possible primitive wrapper objects
		
			if(javaClassName.startsWith("java.lang."))
			{
				if(javaClassName.endsWith("String") || javaClassName.endsWith("StringBuffer") || javaClassName.endsWith("Character"))
					return "string";
				if(javaClassName.endsWith("Boolean"))
					return "boolean";
				if(javaClassName.endsWith("Integer") || javaClassName.endsWith("Long") || javaClassName.endsWith("Byte") || javaClassName.endsWith("Short"))
					return "integer";
				if(javaClassName.endsWith("Float") || javaClassName.endsWith("Double") || javaClassName.endsWith("Number"))
					return "decimal";
				if(javaClassName.endsWith("Void"))
					return "null";
			}
			else
			{
				// handle things like "boolean"
			
				if(javaClassName.equals("void"))
					return "null";
				if(javaClassName.equals("boolean"))	
					return "boolean";
				if(javaClassName.equals("int") || javaClassName.equals("long") || javaClassName.equals("short") || javaClassName.equals("byte"))
					return "integer";
				if(javaClassName.equals("float") || javaClassName.equals("double"))
					return "decimal";
				if(javaClassName.equals("char"))
					return "string";
			}
		}
		
		// Other classes: return the name unchanged
		
		return javaClassName;
	}

	/**
	 * Allocates a Lasso value of the given Lasso type name holding the Java object.
	 * @return a LassoTypeRef holding the value of the "param" parameter.
	 */

	private LassoTypeRef allocLassoType(LassoCall d, String typeName, Object param)
	{
		LassoTypeRef ref = new LassoTypeRef();
		if(typeName == "integer")
			d.typeAllocInteger(ref, ((Number)param).longValue());
		else if(typeName == "decimal")
			d.typeAllocDecimal(ref, ((Number)param).doubleValue());
		else if(typeName == "boolean")
			d.typeAllocBoolean(ref, ((Boolean)param).booleanValue());
		// assumes a simple array of primitives
		else if(typeName == "array")
		{
			int numElements = Array.getLength(param);
			String componentName = mapJavaClassToLassoTypeName(param.getClass().getName().substring(1));
			LassoTypeRef[] javaArray;
			javaArray = new LassoTypeRef[numElements];
			for(int i=0; i<numElements; i++)
				javaArray[i] = allocLassoType(d, componentName, Array.get(param, i));
			if(d.typeAllocArray(ref, javaArray) == 0)
				d.typeAllocReference(ref, ref);
		}		
		else if(typeName != "null")
			d.typeAllocString(ref, param.toString());
		return ref;
	}

	// Returns a Java method result to Lasso. A ResultSet becomes an array of rows,
	// the first row holding the column names; other objects go through allocLassoType.

	private int returnJavaObject(LassoCall d, Object javaResult)
	{
		LassoTypeRef result = null;
		int ret = 0;
		
		if(javaResult != null)
		{	
			if(ResultSet.class.isAssignableFrom(javaResult.getClass()))
			{
				try
				{
					ResultSet rs = (ResultSet)javaResult;
					ResultSetMetaData m = rs.getMetaData();
					int numColumns = m.getColumnCount();
					LassoTypeRef rowRef = new LassoTypeRef();
					LassoTypeRef[] rowVals = new LassoTypeRef[numColumns];
					for(int i=0; i<numColumns; i++)
					{
						rowVals[i] = new LassoTypeRef();
						ret = d.typeAllocString(rowVals[i], m.getColumnName(i+1));	// columns are 1-based
					}
					// Resultset
					int currentRow = 0;
					result = new LassoTypeRef();
					if((ret = d.typeAllocArray(result, null)) == 0
						&& (ret = d.typeAllocArray(rowRef, rowVals)) == 0
						&& (ret = d.typeAllocReference(rowRef, rowRef)) == 0
						&& (ret = d.arraySetElement(result, currentRow++, rowRef)) == 0)
					{
						// for each row
						while(rs.next())
						{
							for(int i=0; i<numColumns; i++)
							{
								ret = d.typeAllocString(rowVals[i], rs.getString(i+1));
							}
							if(ret != 0 || (ret = d.typeAllocArray(rowRef, rowVals)) != 0)
								break;
							ret = d.arraySetElement(result, currentRow++, rowRef);
						}
					}
					
					rs.close();
					if(ret == 0)
						d.typeAllocReference(result, result);
				}
				catch (SQLException e) 
				{
					System.err.println("Error converting ResultSet to an array: " + e.getMessage());
					e.printStackTrace();
				}
			}
			else
				result = allocLassoType(d, mapJavaClassToLassoTypeName(javaResult.getClass().getName()), javaResult);
		}
		
		// A Java null returns nothing
		
		if(ret == 0 && result != null)
			ret = d.returnTagValue(result);
		return ret;
	}

	/**
	 * Sets the result message from the exception, logs it and returns its error code.
	 * When debugging, the whole chain of nested exceptions is logged.
	 */

	private int updateResultStatus(LassoCall d, SQLException e)
	{
		int ecode = 0;
		if(e != null)
		{
			d.setResultMessage("JDBC Error: " + e.getMessage());
			LassoCall.log(0, "JDBC Error: " + e.getMessage());
			ecode = e.getErrorCode();
			
			// give additional info for debugging
			
			if(_debugging)
			{
				StringBuffer buff = new StringBuffer("Nested exception:" + EOL);
				int j = 1;

				while(e != null)
				{
					buff.append("\t[").append(j++).append("] ").append("Message: ");
					buff.append(e.getMessage()).append(EOL);
					buff.append("\t    SQLState: ").append(e.getSQLState()).append(EOL);
					buff.append("\t    ErrorCode: ").append(e.getErrorCode());
					e = e.getNextException();
				}
				_log(buff.toString());
			}
		}
		return ecode;
	}

	private void _log(String msg)
	{
		_log(msg, null);
	}
	
	private void _log(String message, Throwable t)
	{
		PrintWriter out = JDBCLoader.getLogWriter();
		if(out != null)
		{
			out.println(df.format(new java.util.Date()) + message);
			if(t != null)
				t.printStackTrace(out);
		}
	}
	
	private void dprintln(String s)
	{
		System.out.println(df.format(new java.util.Date()) + s);
	}

	/**
	 * Formats a date as an SQL date and time string.
	 * @param dateToFormat is the date to format
	 * @return a sqlDate + ' ' + sqlTime string.
	 */

	public static String FormatAsSQLDate(java.util.Date dateToFormat)
	{
		return new StringBuffer(new java.sql.Date(dateToFormat.getTime()).toString()).append(' ').
			append(new java.sql.Time(dateToFormat.getTime()).toString()).toString();
	}

	/**
	 * Returns a Lasso data type code for a java.sql.Types value, 0 if unmapped.
	 */

	private int sqlToLassoType(int sqlType)
	{
		int type = 0;
		switch(sqlType)
		{
			case Types.BIT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.INTEGER:
			case Types.SMALLINT:
				type = LassoValue.TYPE_INT;
				break;

			case Types.LONGVARBINARY:
			case Types.BINARY:
			case Types.BLOB:
			case Types.CLOB:
				type = LassoValue.TYPE_BLOB;
				break;

			case Types.LONGVARCHAR:
			case Types.CHAR:
				type = LassoValue.TYPE_CHAR;
				break;

			case Types.NULL:
				type = LassoValue.TYPE_NULL;
				break;

			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				type = LassoValue.TYPE_DECIMAL;
				break;
			
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				type = LassoValue.TYPE_DATETIME;
				break;

			case Types.OTHER:
			case Types.JAVA_OBJECT:
				type = LassoValue.TYPE_OBJECT;
				break;

			case Types.ARRAY:
				type = LassoValue.TYPE_ARRAY;
				break;

			case Types.REF:
				type = LassoValue.TYPE_REFERENCE;
				break;

			default:
				break;
		}
		return type;
	}

	/**
	 * Adds the database and/or table name for SQL built ourselves.
	 * @return true on success, false when the table or database name is missing.
	 */
			
	private boolean addTarget(LassoCall d, StringBuffer sqlbuf)
	{
		LassoValue databaseValue = new LassoValue(), tableValue = new LassoValue();
		if(d.getTableName(tableValue) != 0 || tableValue.data() == null || tableValue.data().length() == 0)
			return false;

		if(d.getDataSourceName(databaseValue, null, null) != 0 ||
			databaseValue.data() == null || databaseValue.data().length() == 0)
			return false;

		sqlbuf.append(_QuoteCharacter).append(databaseValue.data()).append(_RQ).append(_CatalogSeparator);

		if(_SupportsSchemas)
		{
			// Place the schema name between the database and the table name
			
			LassoValue schemaValue = new LassoValue();
			if(d.getSchemaName(schemaValue) == 0 && schemaValue.data() != null &&
				schemaValue.data().length() != 0)
			{
				sqlbuf.append(schemaValue.data());
			}
			else if(d.getDataHost(null, schemaValue, null) == 0 &&
				schemaValue.name() != null && schemaValue.name().length() > 0)
			{
				sqlbuf.append(schemaValue.name());
			}
			else
				sqlbuf.append(_SchemaName);	// best guess

			sqlbuf.append(_CatalogSeparator);
		}
		
		sqlbuf.append(_QuoteCharacter).append(tableValue.data()).append(_RQ).append(' ');
		return true;
	}

	/**
	 * Appends the comparison and the quoted search value for the operator.
	 */

	private void addSearchField(StringBuffer s, LassoValue value, int operator)
	{
		if(value.data() != null)
		{
			LassoValue literal = new LassoValue();
			literal.setData(escapeLiteral(value.data()));
			value = literal;
		}
		switch(operator)
		{
			case 560097139:		// not begins with
				s.append(" NOT LIKE '").append(value.data()).append("%'");
				break;

			case 560166003:		// not contains
				s.append(" NOT LIKE '%").append(value.data()).append("%'");
				break;
				
			case 560295524:		// not ends with
				s.append(" NOT LIKE '%").append(value.data()).append("'");
				break;

			case 1008738336:	// less than
				s.append(" < '").append(value.data()).append("'");
				break;

			case 1010638880:	// less than or equals
				s.append(" <= '").append(value.data()).append("'");
				break;

			case 1025515552:	// equals
				s.append(" = '").append(value.data()).append("'");
				break;

			case 1042292768:	// greater than
				s.append(" > '").append(value.data()).append("'");
				break;

			case 1044193312:	// greater than or equals
				s.append(" >= '").append(value.data()).append("'");
				break;

			case 1095648288:	// AND
				s.append(" AND ");
				break;

			case 1313821728:	// not equals
				s.append(" <> '").append(value.data()).append("'");
				break;

			case 1330782240:	// OR
				s.append(" OR '").append(value.data()).append("'");
				break;

			case 1668247156:	// contains
				s.append(" LIKE '%").append(value.data()).append("%'");	
				break;

			case 1701733491:	// ends with
				s.append(" LIKE '%").append(value.data()).append("'");
				break;

			default:			// begins with
				s.append(" LIKE '").append(value.data()).append("%'");	
				break;
		}
	}
	
	/**
	 * Adds a WHERE clause on the primary key column when both its name and value are set.
	 */

	private boolean addPrimaryKeySearch(LassoCall d, StringBuffer sql)
	{
		LassoValue pkColumn = new LassoValue();

		if(d.getPrimaryKeyColumn(pkColumn) == 0 && pkColumn.name() != null && pkColumn.name().length() > 0)
		{
			sql.append(" WHERE ").append(_QuoteCharacter).append(pkColumn.name()).append(_RQ).append(" = ");	
			
			if(pkColumn.data() != null && pkColumn.data().length() > 0)
			{
				addSearchValue(sql, pkColumn.data(), LassoValue.TYPE_NULL);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Passes name, nullability, Lasso type and protection of each result column to Lasso.
	 */

	private void addColumnInfo(LassoCall d, ResultSetMetaData meta) throws SQLException
	{
		int type;
		int columnCount = meta.getColumnCount();
		int nullStatus = ResultSetMetaData.columnNullable;
		for(int i=1; i<=columnCount; i++) // columns are 1-based
		{
			switch(meta.getColumnType(i))
			{
				case Types.BIT:
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.NUMERIC:
				case Types.INTEGER:
				case Types.SMALLINT:
					type = LassoValue.TYPE_INT;
					break;
				case Types.NULL:
					type = LassoValue.TYPE_NULL;
					break;
				case Types.DECIMAL:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					type = LassoValue.TYPE_DECIMAL;
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					type = LassoValue.TYPE_DATETIME;
					break;
				default:
					type = LassoValue.TYPE_CHAR;
					break;
			}
			d.addColumnInfo(meta.getColumnName(i), meta.isNullable(i) == nullStatus ? 1 : 0, type, 
				(meta.isReadOnly(i) ? 1852665700 : 1852796517));
		}
	}

	/**
	 * Appends the search value as a quoted SQL string; like-style operators get
	 * their '%' wildcards.
	 * @param sqlBuffer is used for SQL string output
	 * @param value is the search value (could be NULL too)
	 * @param opType is the operator code
	 */

	private void addSearchValue(StringBuffer sqlBuffer, String value, int opType)
	{
		if(value == null)
			sqlBuffer.append("NULL");
		else if(value.length() == 0)
			sqlBuffer.append("\'\'");
		else
		{
			if(opType == 1701733491 ||		// ends with
				opType == 560295524 ||		// not ends with
				opType == 1668247156 ||		// contains
				opType == 560166003 ||		// not contains
				opType == 1650947956 ||		// begins with
				opType == 560097139)		// not begins with
			{
				sqlBuffer.append("'");
				if(opType == 1701733491 || opType == 560295524 || opType == 1668247156 || opType == 560166003)
					sqlBuffer.append("%");
				sqlBuffer.append(escapeLiteral(value));
				if(opType == 1650947956 ||
					opType == 560097139 ||
					opType == 1668247156 ||
					opType == 560166003)
					sqlBuffer.append("%");

				sqlBuffer.append("'");
			}
			else
			{
				if(opType == 543585400)
					sqlBuffer.append("(");
				sqlBuffer.append("\'").append(escapeLiteral(value)).append("\'");
				if(opType == 543585400)
					sqlBuffer.append(")");
			}
		}
	}

	/**
	 * Appends the list of return columns, or "*" when none are set.
	 */

	private void addReturnFields(LassoCall d, StringBuffer s)
	{
		IntValue numCols = new IntValue();
		LassoValue column = null;

		d.getReturnColumnCount(numCols);

		if(numCols.intValue() == 0)
		{
			// SELECT *
	
			s.append("*");
		}
		else
		{
			int numReturnFields = numCols.intValue();
			column = new LassoValue();
			for(int i=0; i<numReturnFields; i++)
			{
				if(d.getReturnColumn(i, column) != 0)
					break;
					
				if(i > 0)
					s.append(",");
					
				if(column.data().length() > 0)
					s.append(_QuoteCharacter).append(column.data()).append(_RQ);
			}
		}
	}

	private void addSortOrder(LassoCall d, StringBuffer sqlBuffer)
	{
		IntValue count = new IntValue();
		LassoValue columnValue = new LassoValue();
		
		d.getSortColumnCount(count);
		
		int numSortColumns = count.intValue();
		boolean hasOpenField = false;
	
		for(int i=0; i<numSortColumns; i++)
		{
			if(d.getSortColumn(i, columnValue) != 0)
				break;

			if(columnValue.data() == null || columnValue.data().length() <= 0)
				continue;

			if(!hasOpenField)
			{
				sqlBuffer.append(" ORDER BY ");
				hasOpenField = true;
			}
			else
				sqlBuffer.append(",");
				
			sqlBuffer.append(columnValue.data());

			if(columnValue.type() == 1)	// descending
				sqlBuffer.append(" DESC ");
		}
	}

	/**
	 * Adds the SQL string representation of the specified operator value
	 */

	private void addOperator(StringBuffer s, int comparator, String val)
	{
		switch(comparator)
		{
			case 544107636:		// in list
				s.append(" IN ");
				break;

			case 560097139:		// not begins with
			case 560166003:		// not contains
			case 560295524:		// not ends with
				s.append(" NOT LIKE ");
				break;
				
			case 560884852:		// not in list
				s.append(" NOT IN ");
				break;

			case 1008738336:	// less than
				s.append(" < ");
				break;

			case 1010638880:	// less than or equals
				s.append(" <= ");
				break;

			case 1025515552:	// equals
				if(val == null)
					s.append(" IS ");
				else
					s.append(" = ");
				break;

			case 1042292768:	// greater than
				s.append(" > ");
				break;
		
			case 1044193312:	// greater than or equals
				s.append(" >= ");
				break;

			case 1313821728:	// not equals
				if(val == null)
					s.append(" IS NOT ");
				else
					s.append(" <> ");
				break;

			case 1650947956:	// begins with
			case 1668247156:	// contains
			case 1701733491:	// ends with
				s.append(" LIKE ");
				break;

			default:
				s.append(" = ");
		}
	}

	/**
	 * Appends the WHERE clause: the primary key condition if a key column and value
	 * are set, otherwise the input columns, grouped by the opbegin/opend markers and
	 * joined by the logical operator of the enclosing group.
	 */

	private void addSearchCriteria(LassoCall d, StringBuffer sqlBuffer, int colType)
	{
		int i;
		IntValue count = new IntValue();
		LassoValue columnValue = new LassoValue();

		d.getPrimaryKeyColumn(columnValue);

		if(columnValue.name() != null && columnValue.name().length() > 0 &&
			columnValue.data() != null && columnValue.data().length() > 0)
		{
			sqlBuffer.append(" WHERE ");
			sqlBuffer.append(_QuoteCharacter).append(columnValue.name()).append(_RQ).append(" = ");
			sqlBuffer.append("'").append(escapeLiteral(columnValue.data())).append("'");
		}
		else
		{
			d.getInputColumnCount(count);
			int numParams = count.intValue();
			if(numParams == 0)
				return;

			// Collect the criteria inside an outer group for the logical operator

			Vector expressions = new Vector(numParams);
			d.getLogicalOp(count);
			int op = count.intValue();
			
			LassoValue opBegin = new LassoValue();
			opBegin.setName("opbegin");
			if(op == 1330782240)	// OR
				opBegin.setData("or");
			else
				opBegin.setData("and");

			expressions.addElement(opBegin);
			
			for(i=0; i<numParams; i++)
			{
				if(d.getInputColumn(i, columnValue) != 0)
					return;
				if(ISOPEND(columnValue.name()))
					columnValue.setData("something");
				if(!(columnValue.data() != null && columnValue.data().length() > 0) && columnValue.type() != 1025515552
					&& columnValue.type() != 1313821728)
					continue;
				
				if(i == 0 || !ISOPEND(columnValue.name()) ||
					!ISOPBEGIN(((LassoValue)expressions.lastElement()).name()))
				{
					expressions.addElement(columnValue);
				}
				else
				{
					// [opbegin]:[opend] means nothing was added, remove the empty group
					
					expressions.setSize(expressions.size()-1);
				}
			}

			int numExpressions = expressions.size();

			if(numExpressions <= 1)	// no expressions
				return;
			
			sqlBuffer.append(" WHERE ");
			
			int[] myConditions = new int[numExpressions];	// logical operator of each open group
			int stackLevel = -1;
			
			for(i=0; i<numExpressions; i++)
			{
				LassoValue currentExpression = (LassoValue)expressions.elementAt(i);
				
				if(ISOPBEGIN(currentExpression.name()))
				{
					// open parens
					
					if(currentExpression.data().equalsIgnoreCase("not"))
					{
						sqlBuffer.append("NOT (");
						myConditions[++stackLevel] = 1313821728;	// NOT
					}
					else
					{
						if(currentExpression.data().equalsIgnoreCase("and"))
							myConditions[++stackLevel] = 1095648288;	// AND
						else
						if(currentExpression.data().equalsIgnoreCase("or"))
							myConditions[++stackLevel] = 1330782240;	// OR
						else
							myConditions[++stackLevel] = op;
						sqlBuffer.append("(");
					}
				}
				else
				{
					if(ISOPEND(currentExpression.name()))
					{
						// close parens
						sqlBuffer.append(")");
						stackLevel--;
					}
					else
					{
						if(currentExpression.type() != 543585400)
							sqlBuffer.append(currentExpression.name());

						if(colType != LassoValue.TYPE_NULL)
							currentExpression.setType(colType);
						
						addOperator(sqlBuffer, currentExpression.type(), currentExpression.data());

						addSearchValue(sqlBuffer, currentExpression.data(), currentExpression.type());
					}
					
					if(i + 1 < numExpressions && !ISOPEND(((LassoValue)expressions.elementAt(i+1)).name()))
					{
						// Join with the operator of the nearest enclosing group that is not a NOT group
						
						int prevLevel = stackLevel;
						int condition = myConditions[prevLevel];
						while(prevLevel - 1 >= 0 && condition == 1313821728)
							condition = myConditions[--prevLevel];

						if(condition != 1095648288)
							sqlBuffer.append(" OR ");
						else
							sqlBuffer.append(" AND ");
					}
				}
			}

			// Close all unterminated "opbegin" groups
			
			for(; stackLevel > -1; stackLevel--)
				sqlBuffer.append(")");
		}
	}


	/*-------- DS utility methods ------------------------------------------*/

	private boolean ISOPBEGIN(String s)
	{
		return (s.equalsIgnoreCase("opbegin") || s.equalsIgnoreCase("operatorbegin"));
	}

	private boolean ISOPEND(String s)
	{
		return (s.equalsIgnoreCase("opend") || s.equalsIgnoreCase("operatorend"));
	}

	// Escapes quotes (and the escape character itself) inside a quoted SQL string literal.

	private String escapeLiteral(String value)
	{
		if(value == null)
			return null;
		StringBuffer b = new StringBuffer(value.length() + 8);
		for(int i=0; i<value.length(); i++)
		{
			char ch = value.charAt(i);
			if(ch == '\'' || (_EscapeCharacter.length() == 1 && ch == _EscapeCharacter.charAt(0)))
				b.append(_EscapeCharacter);
			b.append(ch);
		}
		return b.toString();
	}
	
	public static String getVersion()
	{
		return version;
	}

	public static void main(String[] args)
	{
		System.out.println(getVersion());
	}
																										
	class DataSourceAdapter implements ConnectionPoolDataSource, Referenceable
	{
		private DataSource _ds;	
		private Method mGetPooledConnection, mGetPooledConnectionNoArgs;
		
		public DataSourceAdapter(DataSource ds) throws InstantiationException
		{
			_ds = ds;
			if(ds == null)
				throw new InstantiationException("DataSource is null");
			
			Method mGetReference = null;
			try 
			{ 
				mGetReference = ds.getClass().getMethod("getReference", null); 
				mGetPooledConnectionNoArgs = ds.getClass().getMethod("getPooledConnection", null);
				mGetPooledConnection = ds.getClass().getMethod("getPooledConnection", String.class, String.class);
			}
			catch (NoSuchMethodException e) { /* OK to ignore */ }
			if(mGetPooledConnectionNoArgs == null || mGetPooledConnection == null || mGetReference == null)
				throw new InstantiationException("Basic DataSources not supported");
				
			if(!Modifier.isPublic(mGetPooledConnection.getModifiers()))
				mGetPooledConnection = null;
			if(!Modifier.isPublic(mGetPooledConnectionNoArgs.getModifiers()))
				mGetPooledConnectionNoArgs = null;
		}
		
		public int getLoginTimeout() throws SQLException { return _ds.getLoginTimeout(); }
		public PrintWriter getLogWriter() throws SQLException { return _ds.getLogWriter(); }
		public PooledConnection getPooledConnection() throws SQLException 
		{
			if(mGetPooledConnectionNoArgs != null)
			{
				try { return (PooledConnection)mGetPooledConnectionNoArgs.invoke(_ds, null); }
				catch (IllegalAccessException e) { /* This can be ignored */ }
				catch (InvocationTargetException e) 
				{ 
					Throwable throwable = e.getCause();
					if(throwable == null)
						throwable = e.getTargetException();
					if(throwable != null && throwable instanceof SQLException)
						throw (SQLException)throwable;
				}
			}
			return (PooledConnection)_ds.getConnection();	// fall back to the plain connection
		}
		public PooledConnection getPooledConnection(String user, String password) throws SQLException 
		{
			if(mGetPooledConnection != null)
			{
				try { return (PooledConnection)mGetPooledConnection.invoke(_ds, user, password); }
				catch (IllegalAccessException e) { /* This can be ignored */ }
				catch (InvocationTargetException e) 
				{ 
					Throwable throwable = e.getCause();
					if(throwable == null)
						throwable = e.getTargetException();
					if(throwable != null && throwable instanceof SQLException)
						throw (SQLException)throwable;
				}
			}
			return (PooledConnection)_ds.getConnection(user, password);
		}
		public void setLoginTimeout(int seconds) throws SQLException { _ds.setLoginTimeout(seconds); }
		public void setLogWriter(PrintWriter out) throws SQLException { _ds.setLogWriter(out); }
		public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException { return _ds.getParentLogger(); }
		public Reference getReference() throws NamingException 
		{ 
			return ((Referenceable)_ds).getReference(); 
		}

	}

	//------------------- Connection pool host -----------------//
	
	class Host
	{
		/**
		 * Builds the connection pool for a host: Driver classes are wrapped in a
		 * DriverAdapterCPDS, other classes are instantiated from their JNDI Reference
		 * filled with the host settings. The host is bound as jdbc/<id>.
		 */

		public Host(int hostID, LassoValue dsValue, LassoValue login) 
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, NamingException
		{
			ObjectFactory factory = null;

			String location = dsValue.name();
			if(location == null || location.trim().length() == 0)
				throw new InstantiationException("Could not create new instance of " + source.getName() + " class: missing connection string or serverName property.");
			this.url = location;
			id = hostID;
			this.user = login.name();
			this.password = login.data();
			Properties properties = parsePropsURL(null, dsValue.data());

			boolean isDriver = (type == 3);
			if(isDriver)
			{
				_log("JDBC properties: " + (properties.size() == 0 ? "<n/a>" : EOL + properties.toString()));
				cpds = new DriverAdapterCPDS();
				((DriverAdapterCPDS)cpds).setDriver(source.getName());
				((DriverAdapterCPDS)cpds).setUrl(this.url);
			}
			else
			{
				ConnectionPoolDataSource instance;
				if(type == 4)
					instance = new DataSourceAdapter((DataSource)(source.newInstance()));
				else
				{
					// Instantiate CPDS object 

					instance = (ConnectionPoolDataSource)(source.newInstance());
					_log("New driver instance: " + instance);
				}

				Reference ref = ((Referenceable)instance).getReference();
				Class objectFactoryClass = null;

				String cname = ref.getFactoryClassName();
				if(cname != null)
				{
					_log("Loading ObjectFactory class: " + cname);

					try
					{
						if(moduleName.equals("com.openbase.jdbc") && cname.equals("com.openbase.jdbc"))
							cname = "com.openbase.jdbc.ObObjectFactory";
						if(cname.equals("com.ddtek.jdbcx.base.BaseDataSourceFactory"))
						{
							cname = "com.ddtek.jdbcx.slbase.BaseDataSourceFactory";
							Reference nref = new Reference(ref.getClassName().replaceAll("\\.base\\.", ".slbase."), cname, ref.getFactoryClassLocation());
							int sz = ref.size();
							for(int j=0; j<sz; j++)
								nref.add(ref.get(j));
							ref = nref;
						}
						objectFactoryClass = Class.forName(cname);
					}
					catch (ClassNotFoundException cnfe)
					{
						_log("Could not load ObjectFactory class: " + cnfe.getMessage());
						if(_debugging)
							cnfe.printStackTrace();
					}
					if(objectFactoryClass != null)
					{
						factory = (ObjectFactory)(objectFactoryClass.newInstance());
						_log("Found ObjectFactory: " + cname);
					}
				}

				// Fill the reference with the server, port, login and database settings
			
				int urlDelim = url.indexOf(':');
				String portValue = urlDelim > -1 ? url.substring(urlDelim + 1) : null;
				String host = urlDelim > -1 ? url.substring(0, urlDelim) : url;	
	
				addRefAddr(ref, new StringRefAddr(ENV_NAME_KEYS[0], host));
			
				if(portValue != null)
				{
					addRefAddr(ref, new StringRefAddr(ENV_NAME_KEYS[1], portValue));
					addRefAddr(ref, new StringRefAddr("port", portValue));
				}
			
				if(user != null && user.length() > 0)
					addRefAddr(ref, new StringRefAddr(ref.get("userName") != null ? "userName" : "user", user));
				if(password != null && password.length() > 0)
					addRefAddr(ref, new StringRefAddr(ENV_NAME_KEYS[3], password));
				String databaseName = properties.getProperty(ENV_NAME_KEYS[4]);
				if(databaseName != null && databaseName.length() > 0)
					addRefAddr(ref, new StringRefAddr(ENV_NAME_KEYS[4], databaseName));
			
				// Register each property name: value pair (skip the ones set above)
			
				Iterator itr = null;
				Map.Entry e = null;
				for(itr = properties.entrySet().iterator(); itr.hasNext();)
				{
					e = (Map.Entry)itr.next();
					String sKey = (String)e.getKey();
					if(sKey == null || e.getValue().equals("") || sKey.equalsIgnoreCase("port") || sKey.equalsIgnoreCase("portNumber") ||
						sKey.equalsIgnoreCase("password") || sKey.equalsIgnoreCase("userName") || sKey.equalsIgnoreCase("user") ||
						sKey.equalsIgnoreCase("serverName") || sKey.equalsIgnoreCase("databaseName"))
					{
						continue;
					}
					addRefAddr(ref, new StringRefAddr(sKey, (String)e.getValue()));
				}

				_log("Properties: " + properties);
				debug(ref);
				
				Object dataSource = null;
				try
				{
					if(factory != null)
						dataSource = factory.getObjectInstance(ref, null, null, properties);
					else
						dataSource = NamingManager.getObjectInstance(ref, null, null, properties);
					if(dataSource == null && _debugging)
					{
						StringBuffer message = new StringBuffer("Error instantiating DataSource using arguments: ");
						message.append(JDBCDataSource.debug(ref));
						_log(message.toString());
					}
					cpds = (ConnectionPoolDataSource)dataSource;
				}
				catch (Throwable e1) 
				{ 
					_log("Exception in NamingManager.getObjectInstance:");
					if(e1 != null)
					{	
						if(e1 instanceof NamingException)
							e1 = ((NamingException)e1).getRootCause();
						e1.printStackTrace(); 
					}
				}
				
				if(cpds == null)
					throw new InstantiationException("Could not create new instance of " + source.getName() + " class.");
			}

			ds = new SharedPoolDataSource();
			ds.setConnectionPoolDataSource(cpds);
			setPoolAttributes(properties);

			// Bind to the context under the host id

			Context ctxt = JDBCLoader.getContext();
			_log("Binding to " + ctxt);
			JDBCLoader.getContext().rebind("jdbc/" + id, this);
			_log("Host initialization complete.");
		}

		// Adds the address to the reference, replacing an address of the same type in place.

		void addRefAddr(Reference ref, RefAddr a) 
		{
			if(a == null || a.getType() == null)
				return;
		
			int index = -1;
		
			for(int i=0; i<ref.size(); i++) 
			{
				RefAddr inner = ref.get(i);
				if(inner == null || inner.getType() == null)
					continue;
				if(inner.getType().equals(a.getType()))
				{
					index = i;
					break;
				}
			}
		
			if(index != -1) 
			{
				ref.remove(index);
				ref.add(index, a);
			}
			else
				ref.add(a);
		}

		/**
		 * Gets a pooled connection using the specified user and password.
		 */
	
		Connection getConnection(String user, String password) throws SQLException
		{
			return ds.getConnection(user, password);
		}

		Connection getConnection(LassoCall d) throws SQLException
		{
			LassoValue db = new LassoValue(), user = new LassoValue();
			if(d.getDataHost(db, user) != 0 || db.name() == null || db.name().length() == 0)
			{
				_log("Missing host info: " + (db.isEmpty() ? "<null>" : db.toString()) + ", " + (user.isEmpty() ? "<null>" : user.toString()));
				return null;
			}
			return getConnection(user.name(), user.data());
		}
		
		void close()
		{
			try
			{
				JDBCLoader.getContext().unbind("jdbc/" + this.id);
				ds.close();
			}
			catch (Exception e) { _log("Exception in Host.close()"); e.printStackTrace(); }
		}
		
		void setPoolAttributes(Properties pool)
		{
			boolean hadProperties = (pool != null && pool.size() > 0);
			_log("Setting pool properties" + (hadProperties ? ": " + pool : "..."));

			if(hadProperties)
			{	
				String prop = null;

				prop = pool.getProperty(POOL_MAX_ACTIVE);
				if(prop != null)
					ds.setMaxActive(Integer.parseInt(prop));
	
				prop = pool.getProperty(POOL_MAX_WAIT, "10000");
				if(prop != null)
					ds.setMaxWait(Integer.parseInt(prop));

				prop = pool.getProperty(POOL_MAX_IDLE);
				if(prop != null)
					ds.setMaxIdle(Integer.parseInt(prop));

				prop = pool.getProperty(TEST_VALIDATE_QUERY);
				if(prop != null)
					ds.setValidationQuery(prop);

				prop = pool.getProperty(TEST_ON_BORROW);
				if(prop != null)
					ds.setTestOnBorrow(new Boolean(prop).booleanValue());

				prop = pool.getProperty(TEST_ON_RETURN);
				if(prop != null)
					ds.setTestOnReturn(new Boolean(prop).booleanValue());

				prop = pool.getProperty(TEST_WHILE_IDLE);
				if(prop != null)
					ds.setTestWhileIdle(new Boolean(prop).booleanValue());

				properties = pool;
			}
		}
		
		Properties getProperties()
		{
			return properties;
		}
		
		String getURL()
		{
			return url;
		}
		
		int getID()
		{
			return id;
		}
		
		private int id;		// unique ID for JNDI lookup
		private String url;	// URL used to initialize this host
		private String name;	// unused
		private String user, password;	// login info
		private Properties properties;	// pool properties; null when none were given
		private ConnectionPoolDataSource cpds = null;
		private SharedPoolDataSource ds = null;
	}

}
