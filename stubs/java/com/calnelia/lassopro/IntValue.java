package com.calnelia.lassopro;

/**
 * Stand-in for the host's integer holder, filled by LassoCall.
 */
public class IntValue
{
	private long value;

	public void setValue(long value) { this.value = value; }
	public int intValue() { return (int)value; }
	public long longValue() { return value; }
	public short shortValue() { return (short)value; }
	public byte byteValue() { return (byte)value; }
	public boolean booleanValue() { return value != 0; }
}
