/*
 * Checks the internal tag actions, numbered from 128: URL acceptance, property info, class
 * description, meta info calls, the candidate list, switching the driver class, and dropping a
 * host pool. TAG requests carry only the module and an action, while PG and URL_HOST requests also
 * carry a host and a login. Results come back in the value line that LassoHost prints after
 * returnTagValue, with lists in Java's bracketed toString form. Several tests rely on request
 * order within one run, because a switch of driver class changes what every later request sees.
 */
package com.calnelia.jdbc;

import static com.calnelia.jdbc.HostRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The data source's internal tags, for the pooled class that the loader picks and for the Driver class. */
public class TagsTest
{
	/**
	 * Ends with action=, so TAG + "130" is already a complete request without a host.
	 */
	private static final String TAG = MODULE + "\taction=";
	private static final String DRIVER = "org.postgresql.Driver";
	/**
	 * The host field holds a full JDBC URL instead of host:port. LOGIN still supplies user,
	 * password and hostid 1.
	 */
	private static final String URL_HOST = MODULE + "\thost=jdbc:postgresql://localhost:5432/lasso" + LOGIN;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private HostRun host;

	@Before
	public void setUp() throws Exception
	{
		host = new HostRun(tmp.getRoot(), true);
	}

	@Test
	public void pooledClassAcceptsAnyUrlAndDescribesItself() throws Exception
	{
		// For the pool class, action 128 returns true even for a MySQL URL. Action 130 gives the
		// class name and its type code 1.
		String[] out = host.run(TAG + "128\tdata=jdbc:mysql://x/y", TAG + "130");
		assertHas(out[1], "value: true\n");
		assertHas(out[2], "value: [org.postgresql.ds.PGConnectionPoolDataSource, 1]\n");
	}

	@Test
	public void pooledPropertyInfoListsTheReferenceLessTheLogin() throws Exception
	{
		String out = host.run(TAG + "129")[1];
		// Action 129 must list databaseName among the pool class's properties, but not serverName
		// or portNumber.
		assertHas(out, "{name=databaseName, value=, required=false, description=databaseName, choices=null}");
		assertFalse(out.contains("name=serverName"));
		assertFalse(out.contains("name=portNumber"));
	}

	@Test
	public void propertyInfoOfAClassThatCannotBeCreatedIsNotFound() throws Exception
	{
		// A second root of its own, holding only broken.jar.
		HostRun broken = new HostRun(tmp.newFolder(), false);
		broken.addBrokenDriver();
		String tag = "module=com.calnelia.jdbc\taction=";
		// Selecting Broken with action 134 returns 0, yet the property info that follows returns
		// -1728.
		String[] out = broken.run(tag + "134\tname=" + Broken.class.getName(), tag + "129");
		assertReturns(0, out[1]);
		assertReturns(-1728, out[2]);
	}

	@Test
	public void metaInfoListsDescribesAndCallsMethods() throws Exception
	{
		String meta = PG + "\taction=131\tparam=getTables";
		// param=getTables becomes an unnamed-data tag parameter called getTables. The keys
		// starting with '-' become parameters of their own, which LassoCall.parse turns into
		// values. For example, [null,lasso,t_m%,[TABLE]] gives null, lasso, t_m% and a one-element
		// list, matching getTables' four parameter types.
		String[] out = host.run(PG + "\taction=10\tdata=DROP TABLE IF EXISTS t_meta; CREATE TABLE t_meta (id int)",
			PG + "\taction=131\t-methods", meta + "\t-returntype", meta + "\t-returntype=lasso", meta + "\t-paramtypes",
			meta + "\t-params=[null,lasso,t_m%,[TABLE]]", PG + "\taction=131\tparam=getUserName\t-params=[]",
			meta + "\t-params=[lasso]");
		assertHas(out[2], "getTables, ");
		assertHas(out[3], "value: java.sql.ResultSet\n");
		// -returntype=lasso returns array, whereas the bare -returntype returns the Java return
		// type.
		assertHas(out[4], "value: array\n");
		assertHas(out[5], "value: [java.lang.String, java.lang.String, java.lang.String, [Ljava.lang.String;]\n");
		assertHas(out[6], "value: [[TABLE_CAT, TABLE_SCHEM, TABLE_NAME, TABLE_TYPE, ");
		// The rows of the getTables call follow the header row in the same list, and the filter
		// t_m% finds t_meta in the lasso schema.
		assertHas(out[6], "], [lasso, lasso, t_meta, TABLE, ");
		assertHas(out[7], "value: lasso\n");
		// One argument where getTables takes four returns -9956.
		assertReturns(-9956, out[8]);
	}

	@Test
	public void hostInfoIsNotImplemented() throws Exception
	{
		// Action 132 only answers with this message.
		assertHas(host.run(PG + "\taction=132")[1], "message: Not implemented\n");
	}

	@Test
	public void driverClassesListTheCandidatesInOrder() throws Exception
	{
		// Action 133 lists every candidate in the jar as class=type, in ascending type code from 1
		// to 4.
		String out = host.run(TAG + "133")[1];
		assertHas(out, "value: [org.postgresql.ds.PGConnectionPoolDataSource=1, ");
		assertHas(out, "org.postgresql.xa.PGXADataSource=2, org.postgresql.Driver=3, org.postgresql.ds.PGPoolingDataSource=4");
	}

	@Test
	public void setDriverSwitchesToTheDriverClassAndRecordsIt() throws Exception
	{
		// Order matters here. A query first builds a pool host, and action 134 then switches to
		// the Driver class, which must close all hosts. From then on, 130 reports type 3, 128
		// accepts only postgresql URLs, 129 lists the driver's URL properties, and URL_HOST
		// connects through the driver.
		String[] out = host.run(PG + "\taction=10\tdata=SELECT 1", TAG + "134\tname=" + DRIVER, TAG + "130",
			TAG + "128\tdata=jdbc:postgresql://x/y", TAG + "128\tdata=jdbc:mysql://x/y",
			TAG + "129\tname=jdbc:postgresql://localhost/lasso\tdata=", URL_HOST + "\taction=10\tdata=SELECT 2 AS two");
		assertReturns(0, out[2]);
		assertHas(host.log(), "Closing all hosts...");
		assertHas(out[3], "value: [org.postgresql.Driver, 3, 42, ");
		assertHas(out[4], "value: true\n");
		assertHas(out[5], "value: false\n");
		assertHas(out[6], "{name=sslmode, value=");
		assertHas(out[6], "choices=[disable, allow, prefer, require, verify-ca, verify-full]}");
		assertHas(out[7], "\nrow: 2\n");
		// The switch is saved as the jar's driver_name in the store.
		assertEquals(DRIVER + "\n", host.query("SELECT driver_name FROM jdbc_drivers WHERE file_name = '" + JAR + "'"));
	}

	@Test
	public void setDriverUpdatesTheStoredRowAndRejectsUnknownOrEmptyNames() throws Exception
	{
		// The stored row has an empty driver_name. An unknown class is refused with -1728 and a
		// missing name with -9956. A name given in data is accepted and must replace the value in
		// that same row, since query must return one line.
		host.store("INSERT INTO jdbc_drivers (file_name, driver_name) VALUES ('" + JAR + "', '')");
		String[] out = host.run(TAG + "134\tname=no.such.Class", TAG + "134", TAG + "134\tdata=" + DRIVER);
		assertReturns(-1728, out[1]);
		assertHas(out[1], "message: no.such.Class class not found.\n");
		assertReturns(-9956, out[2]);
		assertReturns(0, out[3]);
		assertEquals(DRIVER + "\n", host.query("SELECT driver_name FROM jdbc_drivers"));
	}

	@Test
	public void deleteHostDropsThePool() throws Exception
	{
		// Action 135 with name 1 drops the pool of hostid 1, so the next query adds the host
		// again. Without a name, action 135 returns -1.
		String[] out = host.run(PG + "\taction=10\tdata=SELECT 1", TAG + "135\tname=1", PG + "\taction=10\tdata=SELECT 1",
			TAG + "135");
		assertReturns(0, out[2]);
		assertHas(host.log(), "Closing host pool.");
		// count splits on a regular expression, so the bracket is escaped.
		assertEquals(2, count(host.log(), "Adding new host \\[id=1,"));
		assertReturns(-1, out[4]);
	}
}
