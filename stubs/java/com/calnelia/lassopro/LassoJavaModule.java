package com.calnelia.lassopro;

/**
 * Stand-in for the host's module interface: the host creates the module and calls
 * registerLassoModule().
 */
public interface LassoJavaModule
{
	void registerLassoModule();
}
