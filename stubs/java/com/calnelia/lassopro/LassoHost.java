package com.calnelia.lassopro;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cytetro.lassopro.LassoValue;

/**
 * Stand-in for the host server: loads the modules named on the command line, keeps the store (a
 * SQLite file in the host's root, two folders above the working directory), registers the data
 * sources the modules hand it, and serves requests read from standard input, one a line.
 * See README for the request format.
 */
public class LassoHost
{
	private static final String STORE = "../../store.db";
	private static final String[] TABLES = {
		"global_prefs (store_key TEXT, data TEXT)",
		"jdbc_drivers (file_name TEXT, driver_name TEXT, certified TEXT, version_major TEXT, version_minor TEXT, " +
			"last_updated TEXT, catalogs_supported TEXT, schemas_supported TEXT, quote_identifier TEXT, quote_escape TEXT, " +
			"catalog_separator TEXT, statement_terminator TEXT, typeconvert_supported TEXT)",
		"security_datasources (id INTEGER PRIMARY KEY, name TEXT)",
		"security_datasource_hosts (id INTEGER PRIMARY KEY, name TEXT, id_datasource INTEGER)"};

	private static Connection store;
	private static Map modules = new LinkedHashMap();	// data source name -> {module, DS_FUNC method}

	/** Opens the store at the path given, creating its tables when missing. */
	public static Connection openStore(String path) throws SQLException
	{
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + path);
		Statement s = c.createStatement();
		for(int i=0; i<TABLES.length; i++)
			s.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLES[i]);
		s.close();
		return c;
	}

	/** Runs SQL on the store: a query's rows, or null for no rows and for a statement that is no query. */
	static synchronized String[][] storeManExecute(String sql)
	{
		try
		{
			Statement s = store.createStatement();
			try
			{
				if(!s.execute(sql))
					return null;
				ResultSet rs = s.getResultSet();
				int n = rs.getMetaData().getColumnCount();
				List rows = new ArrayList();
				while(rs.next())
				{
					String[] row = new String[n];
					for(int i=0; i<n; i++)
						row[i] = rs.getString(i + 1);
					rows.add(row);
				}
				return rows.isEmpty() ? null : (String[][])rows.toArray(new String[0][]);
			}
			finally { s.close(); }
		}
		catch (SQLException e)
		{
			LassoCall.log(0, "Store error: " + e.getMessage() + " in " + sql);
			return null;
		}
	}

	static void registerJDBCModule(Object module, String name, String func, int flags) throws NoSuchMethodException
	{
		Method m = module.getClass().getDeclaredMethod(func, new Class[] {LassoCall.class, int.class, LassoValue.class});
		m.setAccessible(true);
		modules.put(name, new Object[] {module, m});
		System.out.println("registered: " + name);
	}

	public static void main(String[] args) throws Exception
	{
		System.loadLibrary("lassohost");
		store = openStore(STORE);
		for(int i=0; i<args.length; i++)
			((LassoJavaModule)Class.forName(args[i]).getDeclaredConstructor().newInstance()).registerLassoModule();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line; (line = in.readLine()) != null; )
		{
			if(line.trim().length() > 0 && !line.startsWith("#"))
				serve(line);
		}
	}

	private static void serve(String line) throws Exception
	{
		Map fields = new HashMap();
		List params = new ArrayList();
		String[] parts = line.split("\t");
		for(int i=0; i<parts.length; i++)
		{
			int eq = parts[i].indexOf('=');
			String key = eq < 0 ? parts[i] : parts[i].substring(0, eq);
			String value = eq < 0 ? null : parts[i].substring(eq + 1);
			if(key.startsWith("-"))
				params.add(new LassoValue(key, value));
			else if(key.equals("param"))
				params.add(new LassoValue(value, null));
			else
				fields.put(key, value);
		}
		System.out.println("> " + line.replace('\t', ' '));
		Object[] module = (Object[])modules.get(fields.get("module"));
		if(module == null || !fields.containsKey("action"))
		{
			System.out.println("error: no module " + fields.get("module") + " or no action");
			return;
		}
		LassoCall d = new LassoCall(fields, params);
		LassoValue value = new LassoValue((String)fields.get("name"), (String)fields.get("data"));
		Object ret = ((Method)module[1]).invoke(module[0], new Object[] {d, Integer.valueOf((String)fields.get("action")), value});
		System.out.println("return: " + ret);
		print("code: ", d.resultCode);
		print("message: ", d.message);
		print("statement: ", d.statement);
		for(Iterator i = d.columns.iterator(); i.hasNext(); )
			print("column: ", i.next());
		for(Iterator i = d.rows.iterator(); i.hasNext(); )
			print("row: ", String.join("\t", (String[])i.next()));
		print("found: ", d.found);
		for(Iterator i = d.results.iterator(); i.hasNext(); )
			print("result: ", i.next());
		if(d.hasTagValue)
			System.out.println("value: " + d.tagValue);
	}

	private static void print(String label, Object o)
	{
		if(o != null)
			System.out.println(label + o);
	}
}
