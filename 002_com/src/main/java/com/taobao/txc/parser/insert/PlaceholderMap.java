package com.taobao.txc.parser.insert;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bound values per placeholder index, one entry per bound row.
 */
public class PlaceholderMap {
	private final HashMap<Integer, List<Object>> rows;
	
	public PlaceholderMap(){
		rows=new HashMap<Integer, List<Object>>();
	}
	/**
	 * Appends val under the given placeholder index, creating the list on first use. Each call
	 * adds one bound row's value.
	 */
	public void addValue(int length,Object val){
		List<Object> oneRow=null;
		if(rows.containsKey(length)){
			oneRow=rows.get(length);
		}
		else
		{
			oneRow=new ArrayList<Object>();
			rows.put(length, oneRow);
		}
		oneRow.add(val);
	}
	/**
	 * Returns the values bound to the given placeholder index.
	 */
	public List<Object> getValues(int index) throws SQLException{
		if(rows.containsKey(index)){
			return rows.get(index);
		}
		throw new SQLException("PlaceHolderMap has no key["+index+"]");
	}
	public int size2(){
		return this.rows.size();
	}
	// number of bound rows, read from placeholder 1
	public int getRowCount() throws SQLException{
		// An empty map has no index 1, so this returns 0 before getValues could throw.
		if(this.size2() >0)
			return this.getValues(1).size();
		return 0;
	}
}
