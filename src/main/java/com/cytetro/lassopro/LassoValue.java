package com.cytetro.lassopro;

/**
 * LassoValue
 * Holds a named Lasso value together with the type code of its data.
 *
 * This class uses public final integers to provide the
 * type associated with the LassoValue.
 *
 */
public class LassoValue
{

    /**
     * The TYPE_* constants are the four-character codes identifying the type of a value.
     */
    static public final int TYPE_CHAR            = 0x54455854;
    static public final int TYPE_NULL			 = 0x6E756C6C;
    static public final int TYPE_INT             = 0x6C6F6E67;
    static public final int TYPE_BOOLEAN         = 0x626F6F6C;
    static public final int TYPE_PICT            = 0x50494354;
    static public final int TYPE_BLOB            = 0x626C6F62;
    static public final int TYPE_DECIMAL         = 0x646F7562;
    static public final int TYPE_DATETIME        = 0x44617465;
    static public final int TYPE_OBJECT          = 0x4F424A5F;
    static public final int TYPE_ARRAY           = 0x61727279;
    static public final int TYPE_MAP             = 0x6D61705F;
    static public final int TYPE_CODE            = 0x636F6465;
    static public final int TYPE_REFERENCE       = 0x7265665F;
    static public final int TYPE_PAIR            = 0x70616972;
    static public final int TYPE_CUSTOM          = 0x56657273;

	private String	name;
	private String	data;
	private int		nameSize;
	private int		dataSize;
	private int		type;


	public LassoValue()
	{
		type = TYPE_NULL;
	}

	/**
	 * Name and data stay null, and the type is stored as given without checking it against the
	 * TYPE_* codes.
	 */
	public LassoValue(int type) 
	{
		this.type = type;
	}

	public LassoValue(String data)
	{
		this(null,data);
	}

	public LassoValue(String name,String data)
	{
		// A null data string gets TYPE_NULL and any other string TYPE_CHAR; use the three-argument
		// constructor to store another type.
		this(name,data,(data==null) ? TYPE_NULL : TYPE_CHAR);
	}

	public LassoValue(String name,String data,int type)
	{
		this.name = name;
		this.data = data;
		this.type = type;
	}

	
	public String name() { return name; }
	public String data() { return data; }
	public int type() { return type; }

	/**
	 * Each setter returns the value it replaced, so a caller can put it back afterwards.
	 */
	public String setName(String value)
	{
		String old_value = this.name;
		this.name = value;
		return old_value;
	}

	public String setData(String value)
	{
		String old_value = this.data;
		this.data = value;
		return old_value;
	}

	public int setType(int value)
	{
		int old_value = this.type;
		this.type = value;
		return old_value;
	}

	/**
	 * Returns true if this object has a null or empty name and data
	 */

	public boolean isEmpty()
	{
		// Both parts must be null or zero-length; a value with only a name, or only data, is not
		// empty.
		return ((name==null || name.length()==0) && (data==null || data.length()==0));
	}

	/**
	 * Returns a string represenation ofthis lasso value object
	 */

	public String toString()
	{
		// A null name or data prints as "<null>", so it prints the same as the literal text
		// "<null>".
		return new StringBuffer()
			.append((name==null) ? "<null>" : name)
			.append('=')
			.append((data==null) ? "<null>" : data)
			.toString();
	}
	
}
