/*
 * Drives the data source module through HostRun. Each test builds tab-separated request lines and
 * runs them all in one fresh host process over a temporary root that holds the PostgreSQL jar. It
 * then checks the printed block each request got back, the host's standard error and its
 * JDBCLog.txt. Blocks are indexed from 1 in request order, because element 0 of run's result is
 * what the host printed before the first request. Every test needs a PostgreSQL server on
 * localhost:5432 with a lasso database that user lasso, password lasso, can reach.
 */
package com.calnelia.jdbc;

import static com.calnelia.jdbc.HostRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The data source's actions, through the pooled class that the loader picks, against PostgreSQL. */
public class ActionsTest
{
	/**
	 * A new empty folder for each test, so the store.db, drivers folder and log of one test never
	 * reach another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private HostRun host;

	@Before
	public void setUp() throws Exception
	{
		// true copies the built PostgreSQL jar into the root's JDBCDrivers folder, so the loader
		// has a driver to register under org.postgresql.ds.
		host = new HostRun(tmp.getRoot(), true);
	}

	private static String sql(int action, String sql)
	{
		// For example, sql(10, "SELECT 1") appends action=10 and data=SELECT 1 after PG's module,
		// host, hostdata, user, password and hostid fields.
		return PG + "\taction=" + action + "\tdata=" + sql;
	}

	private static String table(String name, int rows)
	{
		// Action 10 with a script that recreates the table first, so table("t", 3) leaves exactly
		// the rows (1, n1), (2, n2), (3, n3), whatever an earlier run left behind.
		return sql(10, "DROP TABLE IF EXISTS " + name + "; CREATE TABLE " + name +
			" AS SELECT g AS id, 'n' || g AS name FROM generate_series(1, " + rows + ") g");
	}

	@Test
	public void initConnectsAndTermClosesTheHosts() throws Exception
	{
		// Action 0 with the host, then action 1 with only the module, then a query. Both actions
		// must return 0, and the query after action 1 must still get its row.
		String[] out = host.run(PG + "\taction=0", MODULE + "\taction=1", sql(10, "SELECT 1"));
		assertReturns(0, out[1]);
		assertReturns(0, out[2]);
		assertHas(out[3], "\nrow: 1\n");
		assertHas(host.err, "Connected to PostgreSQL");
		// The log shows the host as PG describes it: the id comes from hostid and the server from
		// the host field.
		assertHas(host.log(), "Adding new host [id=1, server=localhost:5432, user=lasso]");
		assertFalse(host.log().contains("Exception in Host.close()"));
	}

	@Test
	public void storedDriverSettingsOverrideTheMetadata() throws Exception
	{
		// Without stored settings for the driver class, action 3 lists postgres among its results.
		assertHas(host.run(PG + "\taction=3")[1], "result: postgres");

		// The row names a file that is not in the drivers folder and sets catalogs_supported to
		// 'N'. Afterwards, action 3 must answer lasso and not postgres, and with schema=other it
		// must answer other.
		host.store("INSERT INTO jdbc_drivers (file_name, driver_name, catalogs_supported) VALUES " +
			"('other.jar', 'org.postgresql.ds.PGConnectionPoolDataSource', 'N')");
		String[] out = host.run(PG + "\taction=0", PG + "\taction=3", PG + "\taction=3\tschema=other");
		assertHas(out[2], "\nresult: lasso\n");
		assertFalse(out[2].contains("result: postgres"));
		assertHas(out[3], "\nresult: other\n");
	}

	@Test
	public void existsAnswersWhetherTheDatabaseIsThere() throws Exception
	{
		// Action 2 takes a database name in data. It returns 0 for the existing lasso database and
		// -3000 for one that is not there.
		String[] out = host.run(sql(2, "lasso"), sql(2, "nosuchdb"));
		assertReturns(0, out[1]);
		assertReturns(-3000, out[2]);
	}

	@Test
	public void databaseNamesListTheCatalogs() throws Exception
	{
		String out = host.run(PG + "\taction=3")[1];
		assertHas(out, "\nresult: lasso\n");
		assertHas(out, "\nresult: template1\n");
	}

	@Test
	public void schemaNamesListTheSchemas() throws Exception
	{
		// Action 12 must list both the user's schema lasso and public.
		String out = host.run(PG + "\taction=12")[1];
		assertHas(out, "\nresult: lasso\n");
		assertHas(out, "\nresult: public\n");
	}

	@Test
	public void tableNamesListTheUsersSchema() throws Exception
	{
		// out[1] is the CREATE. Action 4 must list the new table and no name starting with pg_.
		String[] out = host.run(table("t_names", 1), PG + "\taction=4");
		assertHas(out[2], "\nresult: t_names\n");
		assertFalse(out[2].contains("result: pg_"));
	}

	@Test
	public void searchHonoursSkipAndMaxAndCountsAllRows() throws Exception
	{
		// skip=2 and max=2 ask for rows 3 and 4 of 60, yet found still reports all 60. Without
		// skip and max, out[3] must hold 50 rows while found again reports 60.
		String[] out = host.run(table("t_search", 60), sql(5, "SELECT * FROM t_search ORDER BY id") + "\tskip=2\tmax=2",
			sql(5, "SELECT * FROM t_search ORDER BY id"));
		// The type codes are matched exactly as the data source reports them for an int and a text
		// column.
		assertHas(out[2], "\ncolumn: id nullable=1 type=1819242087 ");
		assertHas(out[2], "\ncolumn: name nullable=1 type=1413830740 ");
		assertHas(out[2], "\nrow: 3\tn3\nrow: 4\tn4\nfound: 60\n");
		// count splits on the text and subtracts one, so it gives the number of row lines.
		assertEquals(2, count(out[2], "row: "));
		assertEquals(50, count(out[3], "row: "));
		assertHas(out[3], "\nfound: 60\n");
	}

	@Test
	public void statementOnlyRunsNothing() throws Exception
	{
		// statementonly has no '=', so LassoHost stores the key with a null value. The INSERT must
		// be reported as the statement but not run, so the count that follows is still 1.
		String[] out = host.run(table("t_only", 1), sql(6, "INSERT INTO t_only VALUES (2, 'x')") + "\tstatementonly",
			sql(10, "SELECT count(*) FROM t_only"));
		assertReturns(0, out[2]);
		assertHas(out[2], "statement: INSERT INTO t_only VALUES (2, 'x')");
		assertFalse(out[2].contains("found:"));
		assertHas(out[3], "\nrow: 1\n");
	}

	@Test
	public void addUpdateAndDeleteCountTheRowsChanged() throws Exception
	{
		// Starting from three rows, action 6 adds two, action 7 renames ids 3 to 5, and action 8
		// removes id 1. That gives found values of 2, 3 and 1, and leaves n2 and three z names, 4
		// rows in all.
		String[] out = host.run(table("t_change", 3), sql(6, "INSERT INTO t_change VALUES (4, 'd'), (5, 'e')"),
			sql(7, "UPDATE t_change SET name = 'z' WHERE id > 2"), sql(8, "DELETE FROM t_change WHERE id = 1"),
			sql(10, "SELECT name FROM t_change ORDER BY id"));
		assertHas(out[2], "\nfound: 2\n");
		assertHas(out[3], "\nfound: 3\n");
		assertHas(out[4], "\nfound: 1\n");
		assertHas(out[5], "\nrow: n2\nrow: z\nrow: z\nrow: z\nfound: 4\n");
	}

	@Test
	public void sqlErrorsAreReported() throws Exception
	{
		// A syntax error still returns 0, with the server's text in message. Empty SQL returns
		// -9956 for both action 10 and action 5. In the fourth request user=nobody comes after
		// LOGIN's user=lasso, and LassoHost keeps the last value of a repeated key, so the login
		// as nobody fails.
		String[] out = host.run(sql(10, "SELEC nonsense"), sql(10, ""), sql(5, ""),
			MODULE + "\taction=10\thost=localhost:5432" + LOGIN + "\tdata=SELECT 1\tuser=nobody");
		assertReturns(0, out[1]);
		assertHas(out[1], "message: JDBC Error: ERROR: syntax error at or near \"SELEC\"");
		assertReturns(-9956, out[2]);
		assertReturns(-9956, out[3]);
		assertHas(out[4], "message: JDBC Error: FATAL: password authentication failed for user \"nobody\"");
	}

	@Test
	public void aRetryAfterALinkFailureReleasesItsConnection() throws Exception
	{
		// Appends pool limits to PG's hostdata: one active connection and a wait time of 500. If
		// the failing request kept its connection, the second request could not get one.
		String pool = PG.replace("databaseName=lasso", "databaseName=lasso&max-active=1&max-wait-time=500");
		// The DO block raises SQLSTATE 08S01. The log must show two retries before the error is
		// reported, and the next query must still get its row.
		String[] out = host.run(pool + "\taction=10\tdata=DO $$ BEGIN RAISE EXCEPTION 'link' USING ERRCODE = '08S01'; END $$",
			pool + "\taction=10\tdata=SELECT 1");
		assertHas(out[1], "message: JDBC Error: ERROR: link");
		assertEquals(2, count(host.log(), "SQLSTATE=08S01. Retrying..."));
		assertHas(out[2], "\nrow: 1\n");
	}

	@Test
	public void missingHostGivesNoConnection() throws Exception
	{
		// There is no host field, so getDataHost hands the module an empty host name.
		String out = host.run(MODULE + "\taction=10\tdata=SELECT 1")[1];
		assertReturns(-609, out);
		assertHas(out, "message: JDBC Connector could not establish datasource connection");
	}

	@Test
	public void infoDescribesAStatementOrTheRequestsTable() throws Exception
	{
		// Action 9 with SQL describes only that statement's columns. With empty data it describes
		// the table named by the database and table fields, and with a database but no table it
		// returns -9956.
		String[] out = host.run(table("t_info", 1), sql(9, "SELECT id FROM t_info"),
			sql(9, "") + "\tdatabase=lasso\ttable=t_info", sql(9, "") + "\tdatabase=lasso");
		assertHas(out[2], "\ncolumn: id ");
		assertFalse(out[2].contains("column: name"));
		assertHas(out[3], "\ncolumn: id ");
		assertHas(out[3], "\ncolumn: name ");
		assertReturns(-9956, out[4]);
	}

	@Test
	public void closeAndTickleReleaseTheirConnection() throws Exception
	{
		String[] out = host.run(PG + "\taction=13", PG + "\taction=14");
		assertReturns(0, out[1]);
		assertReturns(0, out[2]);
		// Actions 13 and 14 must both return 0 without logging an exception from doTickle.
		assertFalse(host.log().contains("Exception in doTickle"));
	}

	@Test
	public void anActionWithNoCaseIsABadCommand() throws Exception
	{
		assertReturns(-10948, host.run(PG + "\taction=11")[1]);
	}

	@Test
	public void poolSettingsOfTheHostAreApplied() throws Exception
	{
		// The test query in hostdata is not valid SQL and is checked on every borrow. The request
		// must therefore fail with a JDBC error before SELECT 1 gives a row.
		String out = host.run(MODULE + "\taction=10\thost=localhost:5432" + LOGIN +
			"\thostdata=databaseName=lasso&test-query=SELEC&test-on-borrow=true\tdata=SELECT 1")[1];
		assertHas(out, "message: JDBC Error: ");
		assertFalse(out.contains("row:"));
	}

	@Test
	public void aChangedPasswordResetsTheHost() throws Exception
	{
		// Same hostid with another password. The log must show the host being reset, and the new
		// password must then fail to log in.
		String[] out = host.run(sql(10, "SELECT 1"), sql(10, "SELECT 1").replace("password=lasso", "password=wrong"));
		assertHas(out[1], "\nrow: 1\n");
		assertHas(host.log(), "Host settings have changed. Resetting host connections...");
		assertHas(out[2], "password authentication failed");
	}
}
