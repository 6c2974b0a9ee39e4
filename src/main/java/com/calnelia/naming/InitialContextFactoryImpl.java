package com.calnelia.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.naming.NamingContext;

/**
 * The JNDI factory that JDBCLoader names: an in-memory context, where the pool hosts are bound as
 * "jdbc/&lt;id&gt;".
 */
public class InitialContextFactoryImpl implements InitialContextFactory
{
  public Context getInitialContext(Hashtable environment) throws NamingException
  {
    return new NamingContext(environment, "jdbc-connector");
  }
}
