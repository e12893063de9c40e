/*
 * Posts the user's details and access code as JSON to the catalog service and parses the catalog
 * entries in the reply. For each entry it downloads the album's project file, cover, thumbnail,
 * and company and publisher photos into a folder named by the access code. It then reports all
 * collected values to the launching Context, which must implement
 * LongRunningFetchCatalogServiceHandler because the constructor casts it. doInBackground does the
 * network request and passes a successful reply to getValuesFromResponse, which fills the my*
 * fields and messageText. onPostExecute treats only a returned "Success" as success and passes
 * those fields on; a progress dialog is used only when the info text is non-empty.
 */
package com.cx.albumxpressnewlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongRunningFetchAlbumService extends AsyncTask<String, String, String>
{

    private JSONObject myPublisherDetailJsonObject;
    private JSONObject myCompanyDetailJsonObject;
    /**
     * Receives the outcome on the main thread. serviceException is true only when no reply body
     * was obtained. messageText is "Success", the initial "false", or an error text starting with
     * mySpErrorPrefix.
     */
    public interface LongRunningFetchCatalogServiceHandler {
        public void LongRunningFetchCatalogServiceComplete
                (
                        boolean success,
                        String name,
                        String email,
                        String mobile,
                        String accessCode,
                        boolean serviceException,
                        String messageText,
                        String detailsCode,
                        String expiryDate,
                        String completeFile,
                        String photographerId,
                        String httpBasePath,
                        String updateDate,
                        String status,
                        String category,
                        String keyWord,
                        JSONObject companyDetailsJsonObject,
                        JSONObject publisherDetailsJsonObject,
                        boolean isUpgrade,
                        String catalogUrl
                );
    }

    private boolean myIsFromUpdate = false;
    /**
     * Stays "false" when the reply holds no catalog entries, which onPostExecute then reports as
     * failure without a service exception.
     */
    private String messageText = "false";
    private String myName = "";
    private String myMobile = "";
    private String myEmail = "";
    private String myCity = "";
    private String myCountry = "";
    private String myDetailsCode = "";
    private String myExpiryDate = "";
    private String myAccessCode = "";
    private String myInfo = "";
    private String myPhotographerId;
    private String myCategory;
    private String myKeyWord;
    private String myUpdateDate;
    private String myStatus;
    private String myCompleteFileSdCardPath;
    private String myHttpBasePath;
    protected Context ctx;
    protected ProgressDialog progressDlg;
    private LongRunningFetchCatalogServiceHandler handler;
    private boolean myServiceException;
    private String myPlugin;
    private String myAlbumBaseFolderName;
    private String myAlbumUrl="";
    private boolean myIsUpgrade = false;
    /**
     * Every error text starts with this prefix followed by a two-digit code, for example "L304"
     * for a read timeout.
     */
    private String mySpErrorPrefix = "L3";

    public LongRunningFetchAlbumService (Context theContext,String theInfo, String theName,String theEmail,String theMobile,String theCity,String theCountry,String theAccessCode,String thePlugin,String theAlbumBaseFolderName,boolean theIsFromUpdate,boolean theIsUpgrade)
    {
        ctx=theContext;
        myInfo = theInfo;
        // theInfo must not be null. When it is empty no dialog is created, and every later use of
        // the dialog repeats this same check.
        if(!myInfo.isEmpty())
        {
            progressDlg = new ProgressDialog(theContext, ProgressDialog.THEME_HOLO_DARK);
            progressDlg.setMessage(theInfo);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);

        }
        myPlugin = thePlugin;
        myServiceException=false;
        myMobile = theMobile;
        myEmail = theEmail;
        myName = theName;
        myCity = theCity;
        myCountry = theCountry;
        myIsFromUpdate = theIsFromUpdate;
        myAccessCode = theAccessCode;
        myAlbumBaseFolderName = theAlbumBaseFolderName;
        myIsUpgrade = theIsUpgrade;
        // Throws ClassCastException unless the Context implements the handler interface that
        // onPostExecute calls.
        handler = (LongRunningFetchCatalogServiceHandler)ctx;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(!myInfo.isEmpty())
            progressDlg.show();
    }



    @Override
    protected String doInBackground(String... param)
    {
        String authApiResponse = null;
        String url = null;

        try
        {
            String basePath = ctx.getResources().getString(R.string.service_base_path);
            url = basePath  +  "/08_getcatalog.php";

            System.out.println("url:"  +  url);

            URL urlText = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection)urlText.openConnection();
            // Waits up to 10 seconds to connect and 30 seconds for each read before timing out.
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(30000);
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Accept", "application/json");
            httpConnection.setRequestProperty("charset","utf-8");
            httpConnection.setRequestMethod("POST");

            String versionName = "0.0";

            try
            {
                // If the package lookup fails, the version sent to the server stays "0.0".
                versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // user-entered values are escaped as JSON string literals
            String postData = "{ \"Mobile\": " +  JSONObject.quote(myMobile) + "," + "\"DeviceID\": \""+ CommonUtils.MId + "\"," +  "\"Email\": " + JSONObject.quote(myEmail) + "," + "\"Name\": " + JSONObject.quote(myName) + "," + "\"AccessCode\": " + JSONObject.quote(myAccessCode) + "," +  "\"Version\": \"" + versionName + "\"," + "\"OS\": \"ADRICARDXPRESS\"," + "\"ProductCode\": \"" + myPlugin + "\"," + "\"DeviceType\": \"2\"," + "\"City\": " + JSONObject.quote(myCity) + "," + "\"Country\": " + JSONObject.quote(myCountry) + "}";

            // Writing the body sends the POST; getResponseCode below then waits for the reply.
            OutputStreamWriter outputStreamWriter=new OutputStreamWriter(httpConnection.getOutputStream());
            outputStreamWriter.write(postData);
            outputStreamWriter.flush();
            outputStreamWriter.close();

            StringBuilder stringBuilder=new StringBuilder();

            // Any status other than 200 leaves authApiResponse null, which onPostExecute reports
            // as a service exception.
            if(httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(httpConnection.getInputStream(),"utf-8"));
                String responsestring=null;
                while((responsestring=bufferedReader.readLine()) !=  null)
                {
                    stringBuilder.append(responsestring).append("\n");
                }
                bufferedReader.close();
                authApiResponse=stringBuilder.toString();
            }
            httpConnection.disconnect();

            if (authApiResponse !=  null)
            {
                publishProgress("Please wait, querying data from server .... ");

                try
                {
                    // The parsed result replaces the raw reply, so onPostExecute receives
                    // messageText. If parsing throws, the raw reply is returned instead, and it
                    // never equals "Success" because every line was stored with a trailing
                    // newline.
                    authApiResponse = getValuesFromResponse(authApiResponse);
                }
                catch(Exception ex)
                {
                    messageText =  mySpErrorPrefix + "01 - Error : While getting data from server.";
                    ex.printStackTrace();
                }
            }
        } catch(Exception ex) {
            // The exception type is checked in this order to pick the message code.
            // authApiResponse stays null for any failure before the body is read, so onPostExecute
            // also flags a service exception.
            if(ex instanceof UnknownHostException)
            {
				messageText = mySpErrorPrefix + "02 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
            }

			else if(ex instanceof ConnectTimeoutException)
            {
				messageText = mySpErrorPrefix + "03 - Error : While establishing connection with the server, You may try again later.";
            }

			else if(ex instanceof SocketTimeoutException)
            {
				messageText = mySpErrorPrefix + "04 - Error : While getting data from the server, You may try again later.";
            }

			else
            {
				messageText = mySpErrorPrefix + "05 - Error : Unable to communicate with the server due to unexpected reason, You may try again later.";
            }
        }

        return authApiResponse;
    }

    private String getValuesFromResponse(String theResponse)
    {

        Log.d("text",""+theResponse);

        try
        {
            JSONObject responseJsonObject = new JSONObject(theResponse);
            // A missing CatalogInfo array, or a Catalog value that is not a JSON object, throws
            // JSONException. That ends the whole loop and returns messageText as it stands.
            JSONArray jsonArray = responseJsonObject.getJSONArray("CatalogInfo");

            // Every entry writes the same fields, so with several entries the handler sees the
            // values of the last one processed, and messageText shows the last outcome.
            // myDetailsCode is never reset, so an "11" from an earlier failed entry remains after
            // a later success.
            for (int i = 0; i < jsonArray.length(); ++i)
            {
                JSONObject catInfoJsonObject = jsonArray.getJSONObject(i);
                String catalogResponse = CommonUtils.getStringFromJson(catInfoJsonObject, "Catalog", "");
                JSONObject catalogJsonObject = new JSONObject(catalogResponse);
                myUpdateDate = CommonUtils.getStringFromJson(catalogJsonObject,"UpdatedOn","");
                myStatus = CommonUtils.getStringFromJson(catalogJsonObject,"Status","");
                String completeFile = CommonUtils.getStringFromJson(catalogJsonObject, "CompleteFile", "");
                myAlbumUrl = CommonUtils.getStringFromJson(catalogJsonObject, "Catalogurl","");
                String previewImage = CommonUtils.getStringFromJson(catalogJsonObject, "PreviewImage", "");
                String accessCode = CommonUtils.getStringFromJson(catalogJsonObject, "AccessCode","");
                String thumbImage = CommonUtils.getStringFromJson(catalogJsonObject, "ThumbImage","");
                myCategory = CommonUtils.getStringFromJson(catalogJsonObject, "Category", "");
                myKeyWord = CommonUtils.getStringFromJson(catalogJsonObject, "Keywords", "");
                String albumBaseFolderPath = CommonUtils.SDCardBasePath + "/" + myAlbumBaseFolderName;
                // Rejects access codes that resolve outside the album base folder. "../x" resolves
                // next to the base folder, and an empty code resolves to the base folder itself;
                // both fail because the base path is compared with a trailing separator.
                if (!isInsideFolder(albumBaseFolderPath, albumBaseFolderPath + "/" + accessCode))
                {
                    messageText = mySpErrorPrefix + "12 - Error : Invalid album access code.";
                    myDetailsCode = "11";
                    continue;
                }
                CommonUtils.createExDirectory(accessCode,ctx,albumBaseFolderPath);

                try
                {
                    URL completeFileUrl = new URL(completeFile);
                    if(completeFileUrl !=  null)
                    {
                        File completeFileUrlPath = new File(completeFileUrl.getPath());
                        myHttpBasePath = new URL(completeFileUrl.getProtocol(), completeFileUrl.getHost(), completeFileUrl.getPort(), completeFileUrlPath.getParent()).toString();
                    }
                }
                catch(MalformedURLException e)
                {
                    e.printStackTrace();
                }

                String albumDownloadFolderPath = CommonUtils.SDCardBasePath + "/" + myAlbumBaseFolderName + "/" + accessCode;

                // A URL ending in .complete, in any letter case, is stored as the access code plus
                // ".completeV2"; any other URL keeps the file name taken from it.
                if(completeFile.toLowerCase().endsWith(".complete"))
                    myCompleteFileSdCardPath = albumDownloadFolderPath + "/" + accessCode + ".completeV2";
                else
                    myCompleteFileSdCardPath = albumDownloadFolderPath + "/" + CommonUtils.getFileNameFromURL(completeFile);

                // The derived file name is checked as well, so a name that resolves outside the
                // album folder is refused with the same error as a bad access code.
                if (!isInsideFolder(albumDownloadFolderPath, myCompleteFileSdCardPath))
                {
                    messageText = mySpErrorPrefix + "12 - Error : Invalid album access code.";
                    myDetailsCode = "11";
                    continue;
                }

                File outCompFile = new File(myCompleteFileSdCardPath);


                if(myIsFromUpdate)// if update album then complete file has to download in temp folder to decide whether to replace existed album files with new files
                {
                    // The temp name is built from the access code alone, so it is checked against
                    // the temp folder separately.
                    String tempCompleteFilePath = CommonUtils.SDCardBasePath + "/tempCompleteFile/" + accessCode + ".completeV2";

                    if (!isInsideFolder(CommonUtils.SDCardBasePath + "/tempCompleteFile", tempCompleteFilePath))
                    {
                        messageText = mySpErrorPrefix + "12 - Error : Invalid album access code.";
                        myDetailsCode = "11";
                        continue;
                    }

                    //create temp file path if not created
                    CommonUtils.createRequiredFolders(ctx,CommonUtils.SDCardBasePath + "/tempCompleteFile");

                    boolean isDownloaded = CommonUtils.downloadFile(ctx,completeFile, tempCompleteFilePath);

                    if(isDownloaded)//if downloading success
                    {
                        String tempFileContent = CommonUtils.readFile(tempCompleteFilePath);
                        JSONObject tempCompleteFileJsonObject = null;
                        try
                        {
                            tempCompleteFileJsonObject = new JSONObject(tempFileContent);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        //if the downloaded complete file is valid JSON then replace the existing album folder with it
                        if (tempCompleteFileJsonObject != null)
                        {
                            CommonUtils.DeleteRecursiveFolder(new File(albumDownloadFolderPath),false,true);

                            try
                            {
                                CommonUtils.copyDirectoryOrFile(new File(tempCompleteFilePath) ,  new File(myCompleteFileSdCardPath)) ;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                messageText = mySpErrorPrefix + "13 - Error : Saving album project file.";
                                myDetailsCode = "11";
                                // continue skips the cover, thumbnail and company and publisher
                                // photos for this entry. Error 13 stays unless a later entry
                                // overwrites it.
                                continue;
                            }
                        }

                        //downloading preview image file
                        String previewImageFileName = new File(previewImage).getName();
                        // The cover is saved in the album folder under the last path segment of
                        // its URL string.
                        isDownloaded = CommonUtils.downloadFile(ctx,previewImage, albumDownloadFolderPath + "/" + previewImageFileName);

                        if(isDownloaded)// if download success
                        {
                            // Success is set as soon as the cover downloads and is only replaced
                            // if the thumbnail then fails.
                            messageText =  "Success";

                            //downloading thumb image file
                            String thumbImageFileName = new File(thumbImage).getName();
                            isDownloaded =  CommonUtils.downloadFile(ctx,thumbImage, albumDownloadFolderPath + "/" + thumbImageFileName);

                            if(isDownloaded)// if download success
                            {
                                messageText =  "Success";

                            }
                            else
                            {
                                messageText = mySpErrorPrefix + "06 - Error : Downloading Thumb image file.";
                                myDetailsCode = "11";
                            }
                        }

                        else
                        {
                            messageText = mySpErrorPrefix + "07 - Error : Downloading album cover file.";
                            myDetailsCode = "11";
                        }
                    }

                    else
                    {
                        // Codes 06 to 08 belong to the update path and 09 to 11 to the
                        // first-download path, so the number shows which path failed.
                        messageText = mySpErrorPrefix + "08 - Error : Downloading album project file.";
                        myDetailsCode = "11";
                    }

                }



                else
                {
                    // Without an update, the project file is written straight to its final path in
                    // the album folder.
                    boolean isDownloaded = CommonUtils.downloadFile(ctx,completeFile, myCompleteFileSdCardPath);

                    if(isDownloaded)// if download success
                    {

                        //downloading preview image source
                        String previewImageFileName = new File(previewImage).getName();
                        isDownloaded = CommonUtils.downloadFile(ctx,previewImage, albumDownloadFolderPath + "/" + previewImageFileName);

                        if(isDownloaded)// if download success
                        {
                            messageText =  "Success";

                            //download thumb image file
                            String thumbImageFileName = new File(thumbImage).getName();
                            isDownloaded =  CommonUtils.downloadFile(ctx,thumbImage, albumDownloadFolderPath + '/' + thumbImageFileName);

                            if(isDownloaded)// if download success
                            {
                                messageText =  "Success";
                            }

                            else
                            {
                                messageText = mySpErrorPrefix + "09 - Error : Downloading Thumb image file.";
                                myDetailsCode = "11";
                            }
                        }

                        else
                        {
                            messageText = mySpErrorPrefix + "10 - Error : Downloading album cover file.";
                            myDetailsCode = "11";

                        }
                    }

                    else
                    {
                        messageText = mySpErrorPrefix + "11 - Error : Downloading album project file.";
                        myDetailsCode = "11";
                    }
                }

                // Company and publisher details are parsed after either path, even when a download
                // failed. A Company or Publisher value that is not a JSON object throws
                // JSONException and ends the loop, but messageText keeps what the downloads set,
                // possibly "Success".
                String companyDetail = CommonUtils.getStringFromJson(catInfoJsonObject, "Company", "");
                myCompanyDetailJsonObject = new JSONObject(companyDetail);
                String companyPhotoUrl = CommonUtils.getStringFromJson(myCompanyDetailJsonObject, "PhotoURL", "");
                String companyPhotoFileName = "/CompanyPhoto.dgpng";
                // The photo download result is ignored and does not change messageText; because
                // the file names are fixed, a repeated fetch writes to the same two files.
                CommonUtils.downloadFile(ctx, companyPhotoUrl, albumDownloadFolderPath+ companyPhotoFileName); // download company photo

                String publisherDetail = CommonUtils.getStringFromJson(catInfoJsonObject, "Publisher", "");
                myPublisherDetailJsonObject = new JSONObject(publisherDetail);
                String publisherPhotoUrl = CommonUtils.getStringFromJson(myPublisherDetailJsonObject, "PhotoURL", "");
                String publisherPhotoFileName = "/PublisherPhoto.dgpng";
                CommonUtils.downloadFile(ctx, publisherPhotoUrl, albumDownloadFolderPath+ publisherPhotoFileName); // download publisher photo
            }
        }

        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return messageText;
    }

    /**
     * Resolves both paths to canonical form, following ".." and links, and requires the path to
     * lie strictly below the base folder. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String baseFolderPath, String path)
    {
        try
        {
            String basePath = new File(baseFolderPath).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(basePath);
        }
        catch (IOException e)
        {
            return false;
        }
    }



    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);
        // Shows the progress message from doInBackground, but only when a dialog was created.
        if(!myInfo.isEmpty())
            progressDlg.setMessage(values[0]);

    }

    @Override
    protected void onPostExecute(String authApiResponse)
    {
        if(!myInfo.isEmpty())
            progressDlg.dismiss();

        boolean success = false;

        // The comparison ignores case. A null result means no reply body was obtained, and only
        // that case sets the service-exception flag.
        if (authApiResponse !=  null && authApiResponse.equalsIgnoreCase("Success"))
            success =  true;
        else
        {
            success =  false;

            if (authApiResponse ==  null)
                myServiceException = true;
        }

        // Fields filled from the catalog reply keep their earlier values if parsing stopped before
        // reaching them.
        handler.LongRunningFetchCatalogServiceComplete(success, myName, myEmail, myMobile, myAccessCode, myServiceException,messageText, myDetailsCode,myExpiryDate,myCompleteFileSdCardPath,myPhotographerId,myHttpBasePath,myUpdateDate,myStatus,myCategory,myKeyWord,myCompanyDetailJsonObject,myPublisherDetailJsonObject,myIsUpgrade,myAlbumUrl);
    }
}
