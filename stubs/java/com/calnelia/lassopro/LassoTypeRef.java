package com.calnelia.lassopro;

/**
 * Stand-in for the host's reference to a typed value. The value is null (Lasso's null type or nothing
 * set), a String, Long, Double, Boolean, a List (array), a Map.Entry (pair) or a Map.
 */
public class LassoTypeRef
{
	Object value;

	public boolean isNull() { return value == null; }
}
