package com.dalbebex.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerDataSection {
	public static final String KEY_SECTION_NAME = "name";
	public static final String KEY_SECTION_DATA = "data";
	public static final String KEY_SECTION_TOTAL = "total";
	public static final String KEY_SECTION_OFFSET = "offset";
	public static final String KEY_SECTION_PERPAGE = "perPage";
	
	private String _name;
	private JSONArray _data;
	private int _total;
	private int _offset;
	private int _perPage;
	
	public ServerDataSection() {
		// Initialise data object
		this._data = new JSONArray();
	}
	
	public String getName() {
		return this._name;
	}
	
	public JSONArray getData() {
		return this._data;
	}
	
	public int getTotal() {
		return this._total;
	}
	
	public int getOffset() {
		return this._offset;
	}
	
	public int getPerPage() {
		return this._perPage;
	}
	
	/**
	 * Creates and returns a new ServerDataSection from a JSONObject containing a section
	 * and any data it may have.
	 * @param jsonObj The section and data in JSONObject format
	 * @return A new ServerDataSection
	 * @throws Exception
	 */
	public static ServerDataSection getServerDataSectionFromJSON(JSONObject jsonObj) throws Exception {
		ServerDataSection section = new ServerDataSection();
		
		try {
			// check jsonObj has name element and set property
			if(jsonObj.has(KEY_SECTION_NAME))
			{
				section._name = jsonObj.getString(KEY_SECTION_NAME);
			}
		
			// Check jsonObj has data and set property
			if(jsonObj.has(KEY_SECTION_DATA))
			{
				section._data = jsonObj.getJSONArray(KEY_SECTION_DATA);
			}
			
			// check jsonObj has offset and set property
			if(jsonObj.has(KEY_SECTION_OFFSET))
			{
				section._offset = jsonObj.getInt(KEY_SECTION_OFFSET);
			}
			
			// check jsonObj has total and set property
			if(jsonObj.has(KEY_SECTION_TOTAL))
			{
				section._total = jsonObj.getInt(KEY_SECTION_TOTAL);
			}
			
			// check jsonObj has perPage and set property
			if(jsonObj.has(KEY_SECTION_PERPAGE))
			{
				section._perPage = jsonObj.getInt(KEY_SECTION_PERPAGE);
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		return section;
	}
}
