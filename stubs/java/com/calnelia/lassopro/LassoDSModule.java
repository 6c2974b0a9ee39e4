package com.calnelia.lassopro;

/**
 * Stand-in for the host's base class of data source modules.
 */
public abstract class LassoDSModule implements LassoJavaModule
{
}
