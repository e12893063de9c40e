/*
 * Searches the Contacts array of a given JSON object in the background and returns
 * {"SearchedContacts":[...]} to the constructing Context, which must implement
 * LongRunningSearchHandler. With a specific-search JSON string and text of the form key=value, the
 * key is looked up in that JSON to get a comma-separated list of contact fields, and those fields
 * are tested for a case-insensitive prefix match. Otherwise the text is matched as a
 * case-insensitive substring against the SearchFields keys, or against every key of each contact.
 * Each matching contact is added as a copy, at most once per SL.no run.
 */
package com.cx.albumxpressnewlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongRunningSearch extends AsyncTask<String, String, String> {
	protected Context ctx;
	protected ProgressDialog progressDlg;
	String mySearchText;
	String mySpecificSearchJsonString;
	private LongRunningSearchHandler handler;
	private JSONObject mySearchFromJsonObject;
	private String myInfo;
	
	public static interface LongRunningSearchHandler {
		void LongRunningSearchComplete(String result,String SearchText);

	}
	
	public LongRunningSearch(Context context, 
				 String info,
				 String searchText, 				 
				 JSONObject theSearchFromJsonObject,
				 String specificSearchJsonString) {
		ctx = context;
		myInfo = info;
		// Unlike the registration task, the dialog is created and shown even when info is empty.
		progressDlg= new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_DARK);
		progressDlg.setMessage(myInfo);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		mySearchFromJsonObject = theSearchFromJsonObject;
		mySearchText = searchText;    
		mySpecificSearchJsonString = specificSearchJsonString;
	    // Throws ClassCastException at construction if the Context does not implement the handler.
	    handler = (LongRunningSearchHandler) context;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDlg.show();
	}

	@Override
	protected String doInBackground(String... params) {
		JSONObject searchFields = null;
		JSONArray contacts = null;
	    int contactsLength = 0;
	    try {
	    	// Without SearchFields every field of a contact is searched; if Contacts is missing
	    	// the exception is caught and contactsLength stays 0, so the result is empty.
	    	searchFields = mySearchFromJsonObject.optJSONObject("SearchFields");
    		contacts = mySearchFromJsonObject.getJSONArray("Contacts");	            
            contactsLength = contacts.length();
		} catch (JSONException e) {
			  e.printStackTrace();
		}
			
		JSONObject searchResultObject = null;
		JSONArray searchedContacts = new JSONArray();
		Iterator iterator;
		// Trimmed only for the general search; the specific branch replaces it with the untrimmed
		// text after "=".
		String searchText = this.mySearchText.trim();
		boolean checkForStartWith = false;
		String lastSlNo = "";
	    for (int i = 0; i < contactsLength; i++) {
	    	lastSlNo = null;
	    	JSONObject contactObject = null;
	    	try {
				contactObject = contacts.getJSONObject(i);			
			} catch (Exception e) {
			}
	    	if (contactObject != null){
		    	// Specific mode needs both a specific-search JSON string and an "=" in the raw
		    	// search text; only the first "=" splits key from value.
		    	if (this.mySpecificSearchJsonString != null && this.mySearchText.contains("=")) {
				   int equalToIndex = this.mySearchText.indexOf("=");
				   String jsonkeyWithSpaces =  this.mySearchText.substring(0,equalToIndex);
				   // Removes the spaces inside the key, so "Home City=Pu" gives the key
				   // "HomeCity", which is then lowercased for the comparison below.
				   String jsonkey = jsonkeyWithSpaces.replaceAll(" " , "");
				   System.out.println("jsonkey:"+jsonkey);
				   String[] jsonValues = null;
				   ArrayList<String> listOfJsonValues = new ArrayList<String>();
				   try {
				       JSONObject searchObjectFields = new JSONObject(this.mySpecificSearchJsonString);
				       iterator = searchObjectFields.keys();
				       String currentKey = null;
				       while (iterator.hasNext()) {
				    	   currentKey = (String) iterator.next();
				    	   System.out.println("key111:"+currentKey);
						   // The lowercased search key is compared exactly, so only lowercase keys
						   // in the specific-search JSON can match.
						   if (currentKey.equals(jsonkey.toLowerCase().trim())) {
						       // For example, {"city":"HomeCity,WorkCity"} yields the fields
						       // HomeCity and WorkCity. Parts are not trimmed, so "HomeCity,
						       // WorkCity" would look up " WorkCity".
						       jsonValues = CommonUtils.getStringFromJson(searchObjectFields, currentKey, "").split(",");
						       for (int j=0 ; j < jsonValues.length ; j++) {
						    	   listOfJsonValues.add(jsonValues[j]);
						       }
						   }
				      }
			       } catch (JSONException e) {
					  e.printStackTrace();
			   }
				      
				      // The value after "=" keeps its spaces: "city = Pu" searches for " Pu". If
				      // the JSON failed to parse, the list is empty and nothing matches.
				      searchText = this.mySearchText.substring(equalToIndex + 1, this.mySearchText.length());
				      checkForStartWith = true;
				      iterator = listOfJsonValues.iterator();
		    	
				}
				else {
					if (searchFields != null) {
						iterator = searchFields.keys();
					}
					else {
					   // With no SearchFields, every key of this contact is tested, including
					   // SL.no itself.
					   iterator = contactObject.keys();
					}
				}
			
				
				String currKey = null;
		    	while (iterator.hasNext()) {
		    			currKey = (String) iterator.next();
		    			System.out.println("key:"+currKey);
		    			System.out.println("jsonvalue:" + CommonUtils.getStringFromJson(contactObject, currKey, ""));
		    			
		    			//check whether the string contains the searchText, if it is not a specific search
		    			//if it is a specific search then check whether it startswith the searchText
		    			
		    			if (checkForStartWith)
		  	          	{
		    				// For example, the value "Pune" matches the search text "pu", because
		    				// both sides are lowercased before startsWith.
		    				if (CommonUtils.getStringFromJson(contactObject, currKey, "").toLowerCase().startsWith(searchText.toLowerCase())){
		    					try{
		    						String tempSlNo = CommonUtils.getStringFromJson(contactObject, "SL.no", "");
		    						// A contact is added once, when its first field matches; later
		    						// matching fields see the same SL.no and are skipped. lastSlNo starts
		    						// as null for each contact, so one with an empty or missing SL.no is
		    						// added too.
		    						if (!tempSlNo.equals(lastSlNo))
		    						{
		    					      // Adds a copy made by a JSON round trip, so the result does
		    					      // not share objects with the input array.
		    					      searchedContacts.put(new JSONObject(contactObject.toString()));
		    					      lastSlNo = tempSlNo;
		    						}
		    					    }catch(JSONException e) {
		    						  e.printStackTrace();	 
		    					  }
		    				} 
		  	          	
		  	            }
		    			else {
		    				
		    				// The general search uses a substring match instead: "ne" matches
		    				// "Pune".
		    				if (CommonUtils.getStringFromJson(contactObject, currKey, "").toLowerCase().contains(searchText.toLowerCase())){
		    					try{
		    						String tempSlNo = CommonUtils.getStringFromJson(contactObject, "SL.no", "");
		    						if (!tempSlNo.equals(lastSlNo))
		    						{
		    							searchedContacts.put(new JSONObject(contactObject.toString()));
		    							lastSlNo = tempSlNo;
		    						}
		    					    }catch(JSONException e) {
		    						  e.printStackTrace();	 
		    					  }
		    				}
		    			}			
		    	    }
				}
	    }//End of first for loop
	    // An input with no Contacts, or no matches, still produces {"SearchedContacts":[]}.
	    searchResultObject = new JSONObject();
	    try {
			searchResultObject.put("SearchedContacts", searchedContacts);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return searchResultObject.toString();		
	}

	@Override
	protected void onPostExecute(String result) {
		progressDlg.dismiss();
		// Passes back the original untrimmed search text, not the value used for matching.
		handler.LongRunningSearchComplete(result, mySearchText);
	}
	
	@Override
	protected void onProgressUpdate(String... values) {	
		super.onProgressUpdate(values);
		
	}
}
