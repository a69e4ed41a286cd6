package com.dalbebex.models;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerResponse {
	public static final String KEY_API_NAME = "name";
	public static final String KEY_API_STATUS = "status";
	public static final String KEY_API_PARAMS = "params";
	public static final String KEY_API_PARAMS_NAME = "name";
	public static final String KEY_API_PARAMS_VALUE = "value";
	public static final String KEY_API_SECTIONS = "sections";
	public static final String KEY_API_DATA = "data";
	
	protected int _status;
	protected String _name;
	protected Map<String,String> _params;
	protected Map<String,ServerDataSection> _sections;
	
	public ServerResponse() {
		// Initialise params hashmap
		this._params = new HashMap<String,String>();
		// Initialise data sections hashmap
		this._sections = new HashMap<String,ServerDataSection>();
	}
	
	public int get_status() {
		return this._status;
	}
	
	public String getName() {
		return this._name;
	}
	
	public Map<String,String> getParams() {
		return this._params;
	}
	
	public Map<String,ServerDataSection> getSections() {
		return this._sections;
	}
	
	/**
	 * Gets a ServerDataSection by sectionName if it exists.
	 * @param sectionName The name of the section to retrieve.
	 * @return ServerDataSection or null if section not found
	 */
	public ServerDataSection getSection(String sectionName) {
		ServerDataSection section = new ServerDataSection();
		
		// If section has name get section from sections map
		if(this._sections.containsKey(sectionName))
		{
			section = this._sections.get(sectionName);
		}
		// else no section by that name
		else
		{
			section = null;
		}
		
		return section;
	}
	
	/**
	 * Creates and returns a new ServerResponse from a JSONObject containing the response
	 * data from the server.
	 * @param jsonObj The ServerResponse to be represented in JSON
	 * @return ServerResponse
	 * @throws Exception
	 */
	public static ServerResponse getServerResponseFromJSON(JSONObject jsonObj) throws Exception {
		//Create a new ServerResponse to return
		ServerResponse response = new ServerResponse();
		
		try {
			// Check the jsonObj contains the status element then a. retrieve the status and b. set Status property
			if(jsonObj.has(KEY_API_STATUS))
			{
				response._status = jsonObj.getInt(KEY_API_STATUS);
			}
			// Set ServerResponse name property
			if(jsonObj.has(KEY_API_NAME))
			{
				response._name = jsonObj.getString(KEY_API_NAME);
			}
			
			// Check ServerResponse has params and add them to the params dictionary
			if(jsonObj.has(KEY_API_PARAMS))
			{
				// Get JSONArray of params elements
				JSONArray jsonParams = jsonObj.getJSONArray(KEY_API_PARAMS);
				
				// Loop through all param elements
				for(int i=0, i_l=jsonParams.length(); i<i_l; i++)
				{
					// Get the single param
					JSONObject jsonParam = jsonParams.getJSONObject(i);
					
					// add the param to the Params Dictionary
					response._params.put(jsonParam.getString(KEY_API_PARAMS_NAME), jsonParam.getString(KEY_API_PARAMS_VALUE));
				}
			}
			
			// Check ServerResponse has data sections and add objects to the sections map
			if(jsonObj.has(KEY_API_SECTIONS))
			{
				// Get JSONArray of section elements
				JSONArray jsonSections = jsonObj.getJSONArray(KEY_API_SECTIONS);
				
				// Create a new section object
				ServerDataSection section = new ServerDataSection();
				
				// Loop through all section elements
				for(int i=0, i_l=jsonSections.length(); i<i_l; i++)
				{
					// Get jsonObject of the section
					JSONObject jsonSection = jsonSections.getJSONObject(i);
					// create comms data section object
					section = ServerDataSection.getServerDataSectionFromJSON(jsonSection);
					// add section object to sections map
					response._sections.put(section.getName(), section);
				}
			}
		}
		catch(Exception ex)
		{
			throw ex;
		}
		
		// return new ServerResponse
		return response;
	}
}
