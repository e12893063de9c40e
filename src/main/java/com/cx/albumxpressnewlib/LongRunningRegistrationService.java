/*
 * Registers an album with the server in the background. doInBackground POSTs the user's details as
 * JSON to the Fetch endpoint and parses the reply. On a success reply it downloads the album
 * project file, the cover image and the photographer data under CommonUtils.SDCardBasePath. The
 * constructing Context must implement LongRunningRegistrationServiceHandler, and onPostExecute
 * passes it the outcome together with the fields doInBackground filled in. messageText carries the
 * text shown to the user, while the returned string decides the outcome: "Success" means done,
 * null marks a service exception, and any other string is a failure reported by the server.
 */
package com.cx.albumxpressnewlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LongRunningRegistrationService extends AsyncTask<String, String, String> {
	protected Context ctx;
	protected ProgressDialog progressDlg;
	private LongRunningRegistrationServiceHandler handler;
	/**
	 * Set to true only in onPostExecute, when doInBackground returned null.
	 */
	private boolean myServiceException;
	/**
	 * Keeps this initial value when the server answers with a non-200 status, because no branch
	 * below overwrites it in that case.
	 */
	private String messageText = "false";
	private String myName = "";
	private String myMobile = ""; 
	private String myEmail = "";
	/**
	 * Filled from each response element's ResponseCode, then replaced with "11" when a local
	 * download step fails.
	 */
	private String myDetailsCode = "";	
	private String myExpiryDate = "";
	private String myAccessCode = "";
	
	
	/**
	 * An empty value means no progress dialog is created, and every dialog call checks isEmpty
	 * first; it must not be null, since isEmpty is called on it.
	 */
	String myInfo = "";
	/**
	 * True replaces an album that is already stored; false is a first download that refuses to
	 * overwrite an existing project file or cover image.
	 */
	boolean myIsFromUpdate = false;
	String myHttpBasePath;
	String myUpdateDate;
	String myStatus;
	String myCompleteFileSdCardPath;
	String myPhotographerId;
	private File myFilePreference;
	private static Properties myPreferenceProperties;
	String myPlugin;
	String myAlbumBaseFolderName; 	
	
	
	 /**
	  * Called once on the UI thread from onPostExecute; fields that doInBackground never reached
	  * are passed as they were initialised, which can be null.
	  */
	 public static interface LongRunningRegistrationServiceHandler {
			void LongRunningRegistrationServiceComplete(boolean result, 
					String name, 
					String email, 
					String mobile, 
					String accessCode,
					boolean serviceException,
					String pMessageText, 
					String pDetailsCode, 
					String expiryDate,
					String completeFileSdcardPath,
					String photographerId,
					String httpBasePath,
					String updatedOn,
					String status);

		}
	
	public LongRunningRegistrationService(Context ctx, String info, String name, String email, String mobile, String accessCode, String plugin, String albumBaseFolderName, boolean isFromUpdate) {
		this.ctx = ctx;
		myInfo = info;
		if(!myInfo.isEmpty()){
			progressDlg= new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_DARK);
			progressDlg.setMessage(info);
			progressDlg.setIndeterminate(true);
			progressDlg.setCancelable(false);
		}
		myPlugin = plugin;
		myServiceException = false;
		myMobile = mobile;
		myEmail = email;
		myName = name;
		myIsFromUpdate = isFromUpdate;
		myAccessCode = accessCode;		
		myAlbumBaseFolderName = albumBaseFolderName;
		
	    // Throws ClassCastException here, before the task starts, if the Context does not
	    // implement the handler interface.
	    handler = (LongRunningRegistrationServiceHandler) ctx;
		
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(!myInfo.isEmpty()){		
			progressDlg.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
        OutputStreamWriter outputStreamWriter = null;
        String result = null;         
        String line = "";
        StringBuilder builder;
        BufferedReader bufferedReader = null;        
        
		try{            
            String serviceUrl = ctx.getResources().getString(R.string.service_base_path) + "/AxDevice.svc/Fetch";
          	System.out.println("url:" + serviceUrl);
    		
          	URL url = new URL(serviceUrl);
          	
          	HttpURLConnection con = (HttpURLConnection) url.openConnection();    
            // Both timeouts are in milliseconds: 10 s to connect and 30 s for each read.
            con.setConnectTimeout(10000);
            con.setReadTimeout(30000);    
            con.setDoOutput(true);
            con.setDoInput(true);       
            con.setRequestProperty("Content-Type", "application/json");   
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("charset", "utf-8");  
            con.setRequestMethod("POST");			
            
           String version = "0.0";
           
           //Get app version code
           try {
        	   // Falls back to "0.0" when the package lookup throws NameNotFoundException.
        	   version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
           } catch (PackageManager.NameNotFoundException e) {
        	   e.printStackTrace();
           }
        	
         
           // Built with JSONObject so that quotes and backslashes in the user's input are escaped
           JSONObject payloadObj = new JSONObject();
           payloadObj.put("Mobile", String.valueOf(myMobile));
           payloadObj.put("DeviceId", String.valueOf(CommonUtils.MId));
           payloadObj.put("Email", String.valueOf(myEmail));
           payloadObj.put("Name", String.valueOf(myName));
           payloadObj.put("AccessCode", String.valueOf(myAccessCode));
           payloadObj.put("Version", String.valueOf(version));
           payloadObj.put("OS", "ADRICARDXPRESS");
           payloadObj.put("PluginId", String.valueOf(myPlugin));
           String payload = payloadObj.toString();
        			
           outputStreamWriter = new OutputStreamWriter(con.getOutputStream());
           outputStreamWriter.write(payload);
           outputStreamWriter.flush();
           outputStreamWriter.close();
             
          int statusCode;
          // Sends the request body written above and blocks until the status line arrives.
          statusCode = con.getResponseCode();
        
       builder = new StringBuilder();

       // Only a 200 body is read. Any other status leaves result null, which skips parsing and
       // ends as a service exception.
       if (statusCode == HttpURLConnection.HTTP_OK) {
          bufferedReader = new BufferedReader(new    InputStreamReader(con.getInputStream(), "utf-8"));
          while ((line = bufferedReader.readLine()) != null) {
           builder.append(line + "\n");
          }
          bufferedReader.close();
          result = builder.toString();
          
       }
       else {
    	   result = null;
       }
       con.disconnect();
       
  
       if(result != null)
       {
           publishProgress("Please wait, querying data from server .... ");
    	  try{
    		  // A single object such as {"ResponseHeader":...} becomes [{...}], so both reply
    		  // shapes go through the same loop.
    		  if(!result.startsWith("[")){
    			  result = "[" + result + "]";
    		  }
    		
        	  JSONArray jsonArray = new JSONArray(result);
        	 
        		  // Each element decides the outcome on its own. The error branches (4001 to 4005)
        		  // do not return, so the loop moves on, and if no element returns, the method
        		  // ends with null.
        		  for(int i=0; i < jsonArray.length(); i++) {
        			   JSONObject responseElement = jsonArray.getJSONObject(i);
        			   JSONObject responseHeader = responseElement.getJSONObject("ResponseHeader");
        		       String responseType = CommonUtils.getStringFromJson(responseHeader, "ResponseType", "");
        		       String detailsCode  = CommonUtils.getStringFromJson(responseHeader, "ResponseCode", "");
        		       myDetailsCode = detailsCode;
        		       
        		       // Success with code "1" sets up the album. Success with any other code
        		       // returns the response type unchanged, and onPostExecute counts that as
        		       // success. Every other type is returned as is and reported as a failure.
        		       if (responseType.equalsIgnoreCase("Success")) {
        		    	   if (detailsCode.equals("1"))
        		    	   {
        		    		   messageText = responseType;  
        		    		   
        		    		   JSONObject responseDetail = responseElement.getJSONObject("ResponseDetail");
        		    		   
        		    		   myUpdateDate = CommonUtils.getStringFromJson(responseDetail, "UpdatedOn", "");
        		    		   myStatus = CommonUtils.getStringFromJson(responseDetail, "Status", "");
        		    		   
        		    		   JSONObject content = responseDetail.getJSONObject("Content");
        		    		   String completeFile = CommonUtils.getStringFromJson(content, "CompleteFile", "");
        		    		   CommonUtils.getStringFromJson(content, "Catalogurl", "");
        		    		   String previewImage = CommonUtils.getStringFromJson(content, "PreviewImage", "");
        		    		   
        		    		   String accessCode = CommonUtils.getStringFromJson(content, "AccessCode", "");
        		    		   String albumType = CommonUtils.getStringFromJson(content, "AlbumType", "");        		    		   
        		    		   
	    		    		   // Accepts only a name that resolves to a direct child of the album
	    		    		   // base folder: "ABC" passes, while "../x" or "a/b" throws, and the
	    		    		   // catch below turns that into message 4006.
	    		    		   if (!isChildOf(CommonUtils.SDCardBasePath + "/" + myAlbumBaseFolderName, accessCode)) {
	    		    			   throw new IOException("Invalid access code: " + accessCode);
	    		    		   }
	    		    		   CommonUtils.createExDirectory(accessCode, ctx, CommonUtils.SDCardBasePath + "/" + myAlbumBaseFolderName);
	    		    		   
	    		    		   URL compFileUrl = new URL(completeFile);
	    		    		   File compFileUrlPath = new File(compFileUrl.getPath()); 
	    		    		   
	    		    		   String completeFileBasePath = compFileUrlPath.getParent();
	    		    		   
	    		    		   myHttpBasePath = new URL(compFileUrl.getProtocol(), compFileUrl.getHost(),
	    		    		    compFileUrl.getPort(), completeFileBasePath).toString();
	    		    		   
	    		    		   String albumBasePath = CommonUtils.SDCardBasePath + "/" + myAlbumBaseFolderName + "/" + accessCode;
	    		    		   
	    		    		   //Private albums use a different project file extension
		        				String ext = ".complete";
		        				if (albumType.equals("Private"))
		        				{
		        					ext = ".xcomplete";
		        				}        				
	    		    		   
	    		    		   // For example, access code "ABC" in a private album gives
	    		    		   // <base>/<albumBaseFolder>/ABC/ABC.xcomplete.
	    		    		   myCompleteFileSdCardPath = albumBasePath + "/" +  accessCode + ext;
	    		    		   
	    		    		   File compFilePath = new File(myCompleteFileSdCardPath);
        				 
	        				// Update path: downloads into a temporary folder first, so the current
	        				// album is cleared only after a new project file has arrived.
	        				if (myIsFromUpdate)
	        				{
		        				String compFileTempSdCardPath = CommonUtils.SDCardBasePath + "/" + "tempCompleteFile" + "/" +  accessCode + ext;

		        				//fetch the album project file..
		        				CommonUtils.createRequiredFolders(ctx,CommonUtils.SDCardBasePath + "/" + "tempCompleteFile");
	        				
			    				if (CommonUtils.downloadFile(ctx, completeFile, compFileTempSdCardPath)){
			    					
			    					String jsonString = CommonUtils.readFile(compFileTempSdCardPath);	
				    				JSONObject temp = null;
				    				try {
				    					temp = new JSONObject(jsonString);
				    				} catch (JSONException e) {
				    					e.printStackTrace();
				    				}
				    					
				    				// If the download is not valid JSON, the existing album folder
				    				// is left untouched, but the cover and photographer steps
				    				// below still run and can return Success.
				    				if (temp != null)
				    				{
				    					// Empties the album folder before copying in the new
				    					// project file, so files from the previous version do not
				    					// remain.
				    					CommonUtils.DeleteRecursiveFolder(new File(albumBasePath), false, true);
					    				CommonUtils.copyDirectoryOrFile(new File(compFileTempSdCardPath), new File(myCompleteFileSdCardPath));
		        					}
			    					
			    					File img = new File(previewImage);
		    		    			if (CommonUtils.downloadFile(ctx, previewImage, albumBasePath + "/" + img.getName())){
			    						
		    		    				JSONObject photographerDetail = responseDetail.getJSONObject("Photographer");
		    		    				myPhotographerId = CommonUtils.getStringFromJson(photographerDetail, "PhotographerId", "");
		    		    				String photographerPath = CommonUtils.SDCardBasePath + "/" + "Photographer";
		    		    				// Same direct-child check as for the access code, applied
		    		    				// to the photographer folder; a rejection reaches the
		    		    				// inner catch.
		    		    				if (!isChildOf(photographerPath, myPhotographerId)) {
		    		    					throw new IOException("Invalid photographer id: " + myPhotographerId);
		    		    				}
		    		    				CommonUtils.createExDirectory(myPhotographerId, ctx, photographerPath);
		    		    				String photPreview = CommonUtils.getStringFromJson(photographerDetail, "PhotoPreview", "");
				    		    		File photo = new File(photPreview);
		    		    				CommonUtils.downloadFile(ctx, photPreview, photographerPath + "/" + myPhotographerId + "/" + photo.getName());
		    		    				CommonUtils.writeFileToSDCard(photographerDetail.toString(), photographerPath + "/" + myPhotographerId + "/" + myPhotographerId + ".json");
		    		    				
		    		    			    // The temporary folder is removed only on this fully
		    		    			    // successful path.
		    		    			    CommonUtils.DeleteRecursiveFolder(new File(CommonUtils.SDCardBasePath + "/" + "tempCompleteFile"), false, true);
			    		    			    //complete the operation and return the response..
				    						return messageText;
				    				}
				    				else
				    				{
				    					 // Code "11" marks a local failure. Because there is no
				    					 // return, the method still ends with null unless a later
				    					 // element succeeds.
				    					 messageText = "4001 - Error : Downloading album cover file.";
				    					 myDetailsCode = "11";	
				    				}	    					
			    				}
			    				else
			    				{
			    					 messageText = "4002 - Error : Downloading album project file.";
			    					 myDetailsCode = "11";
			    				}
			    				
	        				}
	        				else
	        				{
		        				 File img = new File(albumBasePath + "/" + new File(previewImage).getName());
	        					 // Goes ahead only when neither the project file nor the cover
	        					 // image exists locally; otherwise it reports 4005.
	        					 if (!compFilePath.exists() && !img.exists())
			        			 {    
					        			if (CommonUtils.downloadFile(ctx, completeFile, myCompleteFileSdCardPath)){
			        				//if it is a private album then save the complete file encrypting the data before saving
		        					 String jsonString;
						        	 
						        	 // A private album's project file is rewritten encrypted, with
						        	 // AlbumType added. A failure here is only logged and leaves
						        	 // the file as it was downloaded.
						        	 if (albumType.equals("Private"))
					        		 {
					        			jsonString = CommonUtils.readFile(myCompleteFileSdCardPath);
					        			
					        			try {
											JSONObject tempObj = new JSONObject(jsonString);
											
											CommonUtils.putStringToJson(tempObj, "AlbumType", albumType);
											 
											String encryptedString = CommonUtils.getEncryptedKeyAndData(tempObj.toString());							        			
											CommonUtils.writeFileToSDCard(encryptedString, myCompleteFileSdCardPath);
										} catch (Exception e) {
											e.printStackTrace();
										}
						        			 
					        		 }
					        				File img1 = new File(previewImage);
			    		    				if (CommonUtils.downloadFile(ctx, previewImage, albumBasePath + "/" + img1.getName())){
					        					JSONObject photographerDetail = responseDetail.getJSONObject("Photographer");
					        					myPhotographerId = CommonUtils.getStringFromJson(photographerDetail, "PhotographerId", "");
    		    								final String photographerPath = CommonUtils.SDCardBasePath + "/" + "Photographer";
    		    								if (!isChildOf(photographerPath, myPhotographerId)) {
    		    									throw new IOException("Invalid photographer id: " + myPhotographerId);
    		    								}
    		    								CommonUtils.createExDirectory(myPhotographerId, ctx, photographerPath);
    		    								String photPreview = CommonUtils.getStringFromJson(photographerDetail, "PhotoPreview", "");
    		    								final File photo = new File(photPreview);
    		    								CommonUtils.downloadFile(ctx, photPreview, photographerPath + "/" + myPhotographerId + "/" + photo.getName());
    		    								CommonUtils.writeFileToSDCard(photographerDetail.toString(), photographerPath + "/" + myPhotographerId + "/" + myPhotographerId + ".json");
    		    								   
    		    								//complete the operation and return the response..
    		    								return messageText;
			        						}
    		    							else
    		    							{
    		    								 messageText = "4003 - Error : Downloading album cover file.";
    		    								 myDetailsCode = "11";
    		    							}	   		    						
			        					}
			        					else {
			        						 messageText = "4004 - Error : Downloading album project file.";
			        						 myDetailsCode = "11";
			        					}			          				
			        			 } else {
		        						 // The message uses the code the user entered, not the
		        						 // accessCode returned by the server.
		        						 messageText = "4005 - Error : Album configuration file of '" + myAccessCode + "' already exists in your list. ";
		        						 myDetailsCode = "11";
			        			 }
	        				}
        		    	   } 
        		    	   else {
        		    		   messageText = responseType;
        		    		   return messageText;
        		    	   }
        		       }    
        		       else if (detailsCode.equals("2")){
        		    	   messageText = responseType;
        		    	   return messageText;
        		       } else {
		    		   messageText = responseType;
		    		   return messageText;
		    	   }
        		  }
        	  
    	  }catch(Exception e)
    	  {
    		  // Covers JSON parsing errors, malformed URLs and the IOExceptions from the folder
    		  // checks. The result is still reset to null below, so these end as service
    		  // exceptions.
    		  messageText = "4006 - Error : While getting data from server.";     		 
    		  e.printStackTrace();
    	  }
       }
       // Only the explicit returns above hand a string back; every other path through the parsing
       // block reaches the end with null.
       result = null;
	   
		} 
		catch(Exception e)
		{
			// Picks the connection message from the exception type. Anything unrecognised gets
			// 4010, and result stays null.
			if(e instanceof UnknownHostException) {
				messageText = "4007 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
			} else if(e instanceof ConnectTimeoutException) {
				messageText = "4008 - Error : While establishing connection with the server, You may try again later.";			
			} else if (e instanceof SocketTimeoutException) {
			messageText = "4009 - Error : While getting data from the server, You may try again later.";			
			} else
			{
				messageText = "4010 - Error : Unable to communicate with the server due to unexpected reason, You may try again later.";
			}
			
		}
		
		return result;
	}

	/**
	 * Both paths are made canonical, so "." and ".." segments and symbolic links are resolved
	 * before the parent is compared. For example, base "/sd/Albums" with "ABC" gives true, while
	 * "../ABC" resolves to "/sd/ABC", whose parent is "/sd", giving false.
	 */
	static boolean isChildOf(String baseFolder, String name) throws IOException {
		File base = new File(baseFolder).getCanonicalFile();
		File child = new File(base, name).getCanonicalFile();
		return base.equals(child.getParentFile());
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		if(!myInfo.isEmpty())
		{
			// Runs on the UI thread and replaces the dialog text with the message passed to
			// publishProgress.
			progressDlg.setMessage(values[0]);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if(!myInfo.isEmpty()){
			progressDlg.dismiss();
		}
		
		 boolean operationResult = false;
		 
		 // The check ignores case, matching how doInBackground compared ResponseType.
		 if (result != null && result.equalsIgnoreCase("Success"))
		 {
			 operationResult = true;
		 }
		 else
		 {
			 // Only a null result sets the service-exception flag; a failure string from the
			 // server leaves it false.
			 if(result == null){
				 myServiceException = true;
			 }
		 }
		 
		handler.LongRunningRegistrationServiceComplete(operationResult, 
													   myName, 
													   myEmail, 
													   myMobile, 
													   myAccessCode, 
													   myServiceException, 
													   messageText, 
													   myDetailsCode, 
													   myExpiryDate,
													   myCompleteFileSdCardPath, 
													   myPhotographerId, 
													   myHttpBasePath, 
													   myUpdateDate, 
													   myStatus);
	}
}
