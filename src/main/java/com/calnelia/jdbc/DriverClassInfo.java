package com.calnelia.jdbc;

/**
 * A driver or data source class found in a driver archive, with its type code:
 * 1 ConnectionPoolDataSource, 2 XADataSource, 3 Driver, 4 basic DataSource.
 * Candidates sort by preference, which is ascending type code.
 */
final class DriverClassInfo implements Comparable
{
  private final Class driver;
  private final int type;

  DriverClassInfo(Class driver, int type)
  {
    this.driver = driver;
    this.type = type;
  }

  public Class getDriver()
  {
    return driver;
  }

  public int getType()
  {
    return type;
  }

  public int compareTo(Object other)
  {
    return Integer.compare(type, ((DriverClassInfo) other).type);
  }
}
