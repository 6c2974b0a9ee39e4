package com.calnelia.lassopro;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cytetro.lassopro.FloatValue;
import com.cytetro.lassopro.LassoValue;

/**
 * Stand-in for the host's request object: one request to a data source, built by LassoHost from a
 * request line, and the results the data source hands back. Every int method returns 0 on success
 * and a non-zero code otherwise.
 */
public class LassoCall
{
	private static final int ERR = -1;

	private Map fields;			// the request's key=value fields
	private List params;		// the tag parameters, as LassoValues

	String message, statement;
	Integer resultCode, found;
	List columns = new ArrayList(), rows = new ArrayList(), results = new ArrayList();
	Object tagValue;
	boolean hasTagValue;

	LassoCall(Map fields, List params)
	{
		this.fields = fields;
		this.params = params;
	}

	public static void log(int level, String message)
	{
		System.err.println("log " + level + ": " + message);
	}

	private String field(String key)
	{
		String value = (String)fields.get(key);
		return value == null ? "" : value;
	}

	private int intField(String key, IntValue v)
	{
		if(!fields.containsKey(key))
			return ERR;
		try { v.setValue(Long.parseLong(field(key).trim())); }
		catch (NumberFormatException e) { return ERR; }
		return 0;
	}

	/*------- The request --------------------------------------------*/

	public int getDataHost(LassoValue host, LassoValue user)
	{
		return getDataHost(host, user, null);
	}

	public int getDataHost(LassoValue host, LassoValue user, LassoValue password)
	{
		if(host != null)
		{
			host.setName(field("host"));
			host.setData(field("hostdata"));
		}
		if(user != null)
		{
			user.setName(field("user"));
			user.setData(field("password"));
		}
		if(password != null)
			password.setData(field("password"));
		return 0;
	}

	public int getDataHostID(IntValue id)
	{
		return intField("hostid", id);
	}

	public int getDataSourceName(LassoValue db, LassoValue schema, LassoValue table)
	{
		if(db != null)
			db.setData(field("database"));
		if(schema != null)
			schema.setData(field("schema"));
		if(table != null)
			table.setData(field("table"));
		return 0;
	}

	public int getSchemaName(LassoValue v) { return getDataSourceName(null, v, null); }
	public int getTableName(LassoValue v) { return getDataSourceName(null, null, v); }
	public int getSkipRows(IntValue v) { return intField("skip", v); }
	public int getMaxRows(IntValue v) { return intField("max", v); }
	public int getIsStatementOnly() { return fields.containsKey("statementonly") ? 0 : ERR; }
	public Object getDSConnection() { return null; }

	/*------- Members of search building, which no request sets ------*/

	public int getPrimaryKeyColumn(LassoValue v) { return ERR; }
	public int getInputColumnCount(IntValue v) { v.setValue(0); return 0; }
	public int getInputColumn(int i, LassoValue v) { return ERR; }
	public int getLogicalOp(IntValue v) { v.setValue(0); return ERR; }
	public int getReturnColumnCount(IntValue v) { v.setValue(0); return 0; }
	public int getReturnColumn(int i, LassoValue v) { return ERR; }
	public int getSortColumnCount(IntValue v) { v.setValue(0); return 0; }
	public int getSortColumn(int i, LassoValue v) { return ERR; }

	/*------- Tag parameters -----------------------------------------*/

	private LassoValue findParam(String name)
	{
		for(Iterator i = params.iterator(); i.hasNext(); )
		{
			LassoValue v = (LassoValue)i.next();
			if(v.name() != null && v.name().equalsIgnoreCase(name))
				return v;
		}
		return null;
	}

	public int tagParamIsDefined(String name)
	{
		return findParam(name) == null ? ERR : 0;
	}

	public int getTagParamCount(IntValue count)
	{
		count.setValue(params.size());
		return 0;
	}

	private LassoValue param(int i)
	{
		return i < 0 || i >= params.size() ? null : (LassoValue)params.get(i);
	}

	private static int copyParam(LassoValue p, LassoValue v)
	{
		if(p == null)
			return ERR;
		v.setName(p.name());
		v.setData(p.data());
		return 0;
	}

	public int getTagParam(int i, LassoValue v) { return copyParam(param(i), v); }
	public int findTagParam(String name, LassoValue v) { return copyParam(findParam(name), v); }

	public int findTagParam2(String name, LassoTypeRef ref)
	{
		LassoValue p = findParam(name);
		if(p == null)
			return ERR;
		ref.value = parse(p.data());
		return 0;
	}

	public int getTagParam2(int i, LassoTypeRef ref)
	{
		LassoValue p = param(i);
		if(p == null)
			return ERR;
		ref.value = parse(p.data() != null ? p.data() : p.name());
		return 0;
	}

	// Text as a typed value: "null" is null, "[a,[b,c],null]" an array, anything else a string.

	static Object parse(String s)
	{
		if(s == null || s.equals("null"))
			return null;
		if(s.length() < 2 || !s.startsWith("[") || !s.endsWith("]"))
			return s;
		List list = new ArrayList();
		String inner = s.substring(1, s.length() - 1);
		int depth = 0, start = 0;
		for(int i=0; i<inner.length(); i++)
		{
			char ch = inner.charAt(i);
			if(ch == '[')
				depth++;
			else if(ch == ']')
				depth--;
			else if(ch == ',' && depth == 0)
			{
				list.add(parse(inner.substring(start, i).trim()));
				start = i + 1;
			}
		}
		if(inner.trim().length() > 0)
			list.add(parse(inner.substring(start).trim()));
		return list;
	}

	/*------- Results ------------------------------------------------*/

	public int setResultMessage(String message) { this.message = message; return 0; }
	public int setResultCode(int code) { resultCode = Integer.valueOf(code); return 0; }
	public int setActionStatement(String sql) { statement = sql; return 0; }
	public int setNumRowsFound(int count) { found = Integer.valueOf(count); return 0; }
	public int addDataSourceResult(String name) { results.add(name); return 0; }
	public int addResultRow(String[] row) { rows.add(row.clone()); return 0; }

	public int addColumnInfo(String name, int nullable, int type, int protection)
	{
		columns.add(name + " nullable=" + nullable + " type=" + type + " protection=" + protection);
		return 0;
	}

	public int returnTagValue(LassoTypeRef ref)
	{
		tagValue = copy(ref.value);
		hasTagValue = true;
		return 0;
	}

	/*------- Values -------------------------------------------------*/

	static Object copy(Object v)
	{
		if(v instanceof List)
		{
			List c = new ArrayList();
			for(Iterator i = ((List)v).iterator(); i.hasNext(); )
				c.add(copy(i.next()));
			return c;
		}
		if(v instanceof Map)
		{
			Map c = new LinkedHashMap();
			for(Iterator i = ((Map)v).entrySet().iterator(); i.hasNext(); )
			{
				Map.Entry e = (Map.Entry)i.next();
				c.put(copy(e.getKey()), copy(e.getValue()));
			}
			return c;
		}
		if(v instanceof Map.Entry)
			return new AbstractMap.SimpleImmutableEntry(copy(((Map.Entry)v).getKey()), copy(((Map.Entry)v).getValue()));
		return v;
	}

	private static Object valueOf(LassoTypeRef ref)
	{
		return ref == null ? null : copy(ref.value);
	}

	public int typeAllocString(LassoTypeRef ref, String s) { ref.value = s; return 0; }
	public int typeAllocInteger(LassoTypeRef ref, long n) { ref.value = Long.valueOf(n); return 0; }
	public int typeAllocDecimal(LassoTypeRef ref, double n) { ref.value = Double.valueOf(n); return 0; }
	public int typeAllocBoolean(LassoTypeRef ref, boolean b) { ref.value = Boolean.valueOf(b); return 0; }
	public int typeAllocNull(LassoTypeRef ref) { ref.value = null; return 0; }
	public int typeAllocReference(LassoTypeRef ref, LassoTypeRef source) { ref.value = valueOf(source); return 0; }

	public int typeAllocArray(LassoTypeRef ref, LassoTypeRef[] elements)
	{
		List list = new ArrayList();
		for(int i=0; elements != null && i<elements.length; i++)
			list.add(valueOf(elements[i]));
		ref.value = list;
		return 0;
	}

	public int typeAllocPair(LassoTypeRef ref, LassoTypeRef first, LassoTypeRef second)
	{
		ref.value = new AbstractMap.SimpleImmutableEntry(valueOf(first), valueOf(second));
		return 0;
	}

	public int typeAllocMap(LassoTypeRef ref, LassoTypeRef[] keys, LassoTypeRef[] values)
	{
		Map map = new LinkedHashMap();
		for(int i=0; i<keys.length; i++)
			map.put(valueOf(keys[i]), valueOf(values[i]));
		ref.value = map;
		return 0;
	}

	public int arrayGetSize(LassoTypeRef ref, IntValue size)
	{
		if(!(ref.value instanceof List))
			return ERR;
		size.setValue(((List)ref.value).size());
		return 0;
	}

	public int arrayGetElement(LassoTypeRef ref, int i, LassoTypeRef element)
	{
		if(!(ref.value instanceof List) || i < 0 || i >= ((List)ref.value).size())
			return ERR;
		element.value = copy(((List)ref.value).get(i));
		return 0;
	}

	public int arraySetElement(LassoTypeRef ref, int i, LassoTypeRef element)
	{
		if(!(ref.value instanceof List) || i < 0)
			return ERR;
		List list = (List)ref.value;
		if(i < list.size())
			list.set(i, valueOf(element));
		else
			list.add(valueOf(element));
		return 0;
	}

	public int typeGetName(LassoTypeRef ref, LassoValue v)
	{
		Object o = ref.value;
		v.setName(o == null ? "null" : o instanceof String ? "string" : o instanceof Long ? "integer" :
			o instanceof Double ? "decimal" : o instanceof Boolean ? "boolean" : o instanceof List ? "array" :
			o instanceof Map ? "map" : "pair");
		return 0;
	}

	public int typeGetString(LassoTypeRef ref, LassoValue v)
	{
		v.setName(ref.value == null ? "" : ref.value.toString());
		return 0;
	}

	// Numbers come from numbers, booleans and text such as "12"; anything else is an error.

	private static BigDecimal number(Object o)
	{
		if(o instanceof Boolean)
			return ((Boolean)o).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		if(o instanceof Number || o instanceof String)
		{
			try { return new BigDecimal(o.toString().trim()); }
			catch (NumberFormatException e) { }
		}
		return null;
	}

	public int typeGetInteger(LassoTypeRef ref, IntValue v)
	{
		BigDecimal n = number(ref.value);
		if(n == null)
			return ERR;
		v.setValue(n.longValue());
		return 0;
	}

	public int typeGetDecimal(LassoTypeRef ref, FloatValue v)
	{
		BigDecimal n = number(ref.value);
		if(n == null)
			return ERR;
		v.setValue(n.doubleValue());
		return 0;
	}

	public int typeGetBoolean(LassoTypeRef ref, IntValue v)
	{
		Object o = ref.value;
		if(o instanceof String && (((String)o).equalsIgnoreCase("true") || ((String)o).equalsIgnoreCase("false")))
			o = Boolean.valueOf((String)o);
		BigDecimal n = number(o);
		if(n == null)
			return ERR;
		v.setValue(n.signum() != 0 ? 1 : 0);
		return 0;
	}
}
