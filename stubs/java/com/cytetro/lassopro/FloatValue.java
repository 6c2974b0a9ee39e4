package com.cytetro.lassopro;

/**
 * Stand-in for the host's decimal holder, filled by LassoCall.
 */
public class FloatValue
{
	private double value;

	public void setValue(double value) { this.value = value; }
	public float floatValue() { return (float)value; }
	public double doubleValue() { return value; }
}
