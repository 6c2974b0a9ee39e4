package com.calnelia.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.calnelia.lassopro.LassoHost;

/**
 * Runs the host stand-in through stubs/start.sh, in a JVM of its own, over a host root of its own
 * whose drivers folder holds the PostgreSQL jar that the build put in target/host.
 */
final class HostRun
{
	static final File BUILT_DRIVERS = new File("target/host/JDBCDrivers");
	static final String JAR = BUILT_DRIVERS.list()[0];
	static final String MODULE = "module=org.postgresql.ds";
	static final String LOGIN = "\tuser=lasso\tpassword=lasso\thostid=1";
	static final String PG = MODULE + "\thost=localhost:5432\thostdata=databaseName=lasso" + LOGIN;

	final File root, drivers;
	String err;

	HostRun(File root, boolean withDriver) throws Exception
	{
		this.root = root;
		drivers = new File(root, "JDBCDrivers");
		drivers.mkdir();
		if(withDriver)
			addDriver(JAR);
	}

	void addDriver(String name) throws Exception
	{
		Files.copy(new File(BUILT_DRIVERS, JAR).toPath(), new File(drivers, name).toPath());
	}

	/** A pooled class that can't be created, as when a class it needs is missing. */
	public static class Broken extends org.postgresql.ds.PGConnectionPoolDataSource
	{
		static { if(Boolean.TRUE) throw new NoClassDefFoundError("org/example/Missing"); }
	}

	/** broken.jar: Broken, then the PostgreSQL jar's entries; its data source is registered as com.calnelia.jdbc. */
	void addBrokenDriver() throws Exception
	{
		try(ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(drivers, "broken.jar")));
			ZipFile pg = new ZipFile(new File(BUILT_DRIVERS, JAR)))
		{
			String name = Broken.class.getName().replace('.', '/') + ".class";
			jar.putNextEntry(new ZipEntry(name));
			jar.write(HostRun.class.getResourceAsStream("/" + name).readAllBytes());
			for(Enumeration e = pg.entries(); e.hasMoreElements(); )
			{
				ZipEntry entry = (ZipEntry)e.nextElement();
				jar.putNextEntry(new ZipEntry(entry.getName()));
				jar.write(pg.getInputStream(entry).readAllBytes());
			}
		}
	}

	private Connection store() throws SQLException
	{
		return LassoHost.openStore(new File(root, "store.db").getPath());
	}

	void store(String sql) throws SQLException
	{
		try(Connection c = store()) { c.createStatement().executeUpdate(sql); }
	}

	/** The first column of the store's rows, one a line. */
	String query(String sql) throws SQLException
	{
		StringBuilder b = new StringBuilder();
		try(Connection c = store(); ResultSet rs = c.createStatement().executeQuery(sql))
		{
			while(rs.next())
				b.append(rs.getString(1)).append('\n');
		}
		return b.toString();
	}

	/** Sends the requests; element 0 is what the host printed before them, element i what request i got back. */
	String[] run(String... requests) throws Exception
	{
		File errFile = new File(root, "stderr.txt");
		ProcessBuilder pb = new ProcessBuilder("bash", "stubs/start.sh").redirectError(errFile);
		pb.environment().put("LASSO_ROOT", root.getPath());
		Process p = pb.start();
		try(OutputStream in = p.getOutputStream()) { in.write(String.join("\n", requests).getBytes()); }
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		err = new String(Files.readAllBytes(errFile.toPath()));
		String[] blocks = ("\n" + out).split("\n> ");
		for(int i=0; i<blocks.length; i++)
			blocks[i] += "\n";
		return blocks;
	}

	String log() throws Exception
	{
		return new String(Files.readAllBytes(new File(root, "JDBCLog.txt").toPath()));
	}

	static void assertHas(String text, String part)
	{
		assertTrue("expected '" + part + "' in:\n" + text, text.contains(part));
	}

	static void assertReturns(int code, String block)
	{
		assertHas(block, "\nreturn: " + code + "\n");
	}

	static int count(String text, String part)
	{
		return text.split(part, -1).length - 1;
	}
}
