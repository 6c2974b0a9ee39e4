/*
 * Checks how the module scans the root's JDBCDrivers folder at start-up: which archives it
 * inspects, which class it picks from each, and which data source name it registers. The
 * registration shows up in element 0 of HostRun.run, which holds what the host printed before any
 * request. Each test builds its own folder through HostRun. Some tests also store a row that names
 * the class to use or sets a preference.
 */
package com.calnelia.jdbc;

import static com.calnelia.jdbc.HostRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoaderTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void registersOneDataSourceFromThePostgresJar() throws Exception
	{
		HostRun host = new HostRun(tmp.getRoot(), true);
		// With no requests, run returns only element 0, which after trimming must be the single
		// registration line.
		assertEquals("registered: org.postgresql.ds", host.run()[0].trim());
		String log = host.log();
		assertHas(log, "Inspecting " + JAR + " ...");
		assertHas(log, "Found JDBC ConnectionPoolDataSource class: org.postgresql.ds.PGConnectionPoolDataSource");
		assertHas(log, "Found JDBC Driver class: org.postgresql.Driver");
		// The best choice is the candidate with the lowest type code in DriverClassInfo's order,
		// here the connection pool data source at type 1.
		assertHas(log, "Best choice: org.postgresql.ds.PGConnectionPoolDataSource");
	}

	@Test
	public void skipsOtherFilesAndASecondJarOfALoadedDriver() throws Exception
	{
		HostRun host = new HostRun(tmp.getRoot(), true);
		// A second copy of the jar under a .zip name is still inspected, but its class is already
		// loaded, so it is skipped and registered once. The .txt file is never inspected.
		host.addDriver("copy.zip");
		Files.write(new File(host.drivers, "readme.txt").toPath(), "x".getBytes());
		assertEquals("registered: org.postgresql.ds", host.run()[0].trim());
		assertHas(host.err, "Skipping previously loaded driver: org.postgresql.ds.PGConnectionPoolDataSource");
		assertHas(host.log(), "Inspecting copy.zip ...");
		assertFalse(host.log().contains("readme.txt"));
	}

	@Test
	public void usesTheDriverThatTheStoreNamesForTheJar() throws Exception
	{
		HostRun host = new HostRun(tmp.getRoot(), true);
		// A store row keyed by the jar's file name makes the loader use the Driver class, which
		// action 130 then reports with type code 3.
		host.store("INSERT INTO jdbc_drivers (file_name, driver_name) VALUES ('" + JAR + "', 'org.postgresql.Driver')");
		String[] out = host.run(MODULE + "\taction=130");
		assertHas(out[0], "registered: org.postgresql.ds");
		assertHas(out[1], "value: [org.postgresql.Driver, 3, ");
		assertHas(host.log(), "Using class: org.postgresql.Driver");
	}

	@Test
	public void passesOverACandidateThatCannotBeCreated() throws Exception
	{
		// false leaves the folder empty, so broken.jar is the only archive. Broken, a pool class
		// whose static initialiser throws, must be passed over for the PostgreSQL pool class in
		// the same jar.
		HostRun host = new HostRun(tmp.getRoot(), false);
		host.addBrokenDriver();
		assertEquals("registered: com.calnelia.jdbc", host.run()[0].trim());
		assertHas(host.log(), "Best choice: org.postgresql.ds.PGConnectionPoolDataSource");

		// Even when the store names Broken for broken.jar, the archive must still be registered.
		host.store("INSERT INTO jdbc_drivers (file_name, driver_name) VALUES ('broken.jar', '" + Broken.class.getName() + "')");
		assertEquals("registered: com.calnelia.jdbc", host.run()[0].trim());
	}

	@Test
	public void turnsDebuggingOffWhenTheStoreSaysN() throws Exception
	{
		HostRun host = new HostRun(tmp.getRoot(), true);
		// A jdbc_debug_enabled preference of 'N' must turn debugging off, as reported on standard
		// error.
		host.store("INSERT INTO global_prefs (store_key, data) VALUES ('jdbc_debug_enabled', 'N')");
		host.run();
		assertHas(host.err, "JDBC Connector debugging is OFF");
	}

	@Test
	public void registersNothingFromAnEmptyOrMissingFolder() throws Exception
	{
		// No jar is copied, so nothing is registered and element 0 is empty. Both loader messages
		// must still appear on standard error.
		HostRun host = new HostRun(tmp.getRoot(), false);
		assertEquals("", host.run()[0].trim());
		assertHas(host.err, "[JDBC Loader] JDBCDrivers folder not found.");
		assertHas(host.err, "[JDBC Loader] No drivers found in the ../../JDBCDrivers folder.");
	}
}
