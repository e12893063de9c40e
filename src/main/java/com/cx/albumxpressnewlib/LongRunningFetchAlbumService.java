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
    public interface LongRunningFetchCatalogServiceHandler {
        public void LongRunningFetchCatalogServiceComplete
                (
                        boolean absSuccess,
                        String absName,
                        String absEmail,
                        String absMobile,
                        String absAccessCode,
                        boolean absServiceException,
                        String absMessageText,
                        String absMyDetailsCode,
                        String absexpiryDate,
                        String CompleteFile,
                        String sPhotographerId,
                        String HttpBasePath,
                        String sUpdateDate,
                        String sStatus,
                        String sCategory,
                        String sKeyWord,
                        JSONObject CompanyDetailsJSonObject,
                        JSONObject PublisherDetailsJsonObject,
                        boolean blolIsUpgrade,
                        String sCatalogUrl
                );
    }

    private boolean myIsFromUpdate = false;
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
    private String mySpErrorPrefix = "L3";

    public LongRunningFetchAlbumService (Context absCtx,String absInfo, String absName,String absEmail,String absMobile,String absCity,String absCountry,String absAccessCode,String absPlugin,String absAlbumBaseFolderName,boolean absIsFromUpdate,boolean absIsUpgrade)
    {
        ctx=absCtx;
        myInfo = absInfo;
        if(!myInfo.isEmpty())
        {
            progressDlg = new ProgressDialog(absCtx, ProgressDialog.THEME_HOLO_DARK);
            progressDlg.setMessage(absInfo);
            progressDlg.setIndeterminate(true);
            progressDlg.setCancelable(false);

        }
        myPlugin = absPlugin;
        myServiceException=false;
        myMobile = absMobile;
        myEmail = absEmail;
        myName = absName;
        myCity = absCity;
        myCountry = absCountry;
        myIsFromUpdate = absIsFromUpdate;
        myAccessCode = absAccessCode;
        myAlbumBaseFolderName = absAlbumBaseFolderName;
        myIsUpgrade = absIsUpgrade;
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
            String BasePath = ctx.getResources().getString(R.string.service_base_path);
            url = BasePath  +  "/08_getcatalog.php";

            System.out.println("url:"  +  url);

            URL urlText = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection)urlText.openConnection();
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
                versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            // user-entered values are escaped as JSON string literals
            String postData = "{ \"Mobile\": " +  JSONObject.quote(myMobile) + "," + "\"DeviceID\": \""+ CommonUtils.MId + "\"," +  "\"Email\": " + JSONObject.quote(myEmail) + "," + "\"Name\": " + JSONObject.quote(myName) + "," + "\"AccessCode\": " + JSONObject.quote(myAccessCode) + "," +  "\"Version\": \"" + versionName + "\"," + "\"OS\": \"ADRICARDXPRESS\"," + "\"ProductCode\": \"" + myPlugin + "\"," + "\"DeviceType\": \"2\"," + "\"City\": " + JSONObject.quote(myCity) + "," + "\"Country\": " + JSONObject.quote(myCountry) + "}";

            OutputStreamWriter outputStreamWriter=new OutputStreamWriter(httpConnection.getOutputStream());
            outputStreamWriter.write(postData);
            outputStreamWriter.flush();
            outputStreamWriter.close();

            StringBuilder stringBuilder=new StringBuilder();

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
                    authApiResponse = getValuesFromResponse(authApiResponse);
                }
                catch(Exception ex)
                {
                    messageText =  mySpErrorPrefix + "01 - Error : While getting data from server.";
                    ex.printStackTrace();
                }
            }
        } catch(Exception ex) {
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

    private String getValuesFromResponse(String CatResponse)
    {

        Log.d("text",""+CatResponse);

        try
        {
            JSONObject subObjSortFiles = new JSONObject(CatResponse);
            JSONArray jsonArray = subObjSortFiles.getJSONArray("CatalogInfo");

            for (int i = 0; i < jsonArray.length(); ++i)
            {
                JSONObject catInfoJsonObject = jsonArray.getJSONObject(i);
                String catalogResponse = CommonUtils.getStringFromJson(catInfoJsonObject, "Catalog", "");
                JSONObject CatResponseJsonObject = new JSONObject(catalogResponse);
                myUpdateDate = CommonUtils.getStringFromJson(CatResponseJsonObject,"UpdatedOn","");
                myStatus = CommonUtils.getStringFromJson(CatResponseJsonObject,"Status","");
                String myCompleteFile = CommonUtils.getStringFromJson(CatResponseJsonObject, "CompleteFile", "");
                myAlbumUrl = CommonUtils.getStringFromJson(CatResponseJsonObject, "Catalogurl","");
                String myPreviewImage = CommonUtils.getStringFromJson(CatResponseJsonObject, "PreviewImage", "");
                String myAccessCode = CommonUtils.getStringFromJson(CatResponseJsonObject, "AccessCode","");
                String myThumbImage = CommonUtils.getStringFromJson(CatResponseJsonObject, "ThumbImage","");
                myCategory = CommonUtils.getStringFromJson(CatResponseJsonObject, "Category", "");
                myKeyWord = CommonUtils.getStringFromJson(CatResponseJsonObject, "Keywords", "");
                String myAlbumBaseFolderPath = CommonUtils.SDCardBasePath + "/" + myAlbumBaseFolderName;
                if (!isInsideFolder(myAlbumBaseFolderPath, myAlbumBaseFolderPath + "/" + myAccessCode))
                {
                    messageText = mySpErrorPrefix + "12 - Error : Invalid album access code.";
                    myDetailsCode = "11";
                    continue;
                }
                CommonUtils.createExDirectory(myAccessCode,ctx,myAlbumBaseFolderPath);

                try
                {
                    URL publicURL = new URL(myCompleteFile);
                    if(publicURL !=  null)
                    {
                        String sFilePath = publicURL.getPath();
                        File publicURL2 = new File(sFilePath);
                        myHttpBasePath = new URL(publicURL.getProtocol(), publicURL.getHost(), publicURL.getPort(), publicURL2.getParent()).toString();
                    }
                }
                catch(MalformedURLException e)
                {
                    e.printStackTrace();
                }

                String myAlbumDownloadFolderPath = CommonUtils.SDCardBasePath + "/" + myAlbumBaseFolderName + "/" + myAccessCode;

                if(myCompleteFile.toLowerCase().endsWith(".complete"))
                    myCompleteFileSdCardPath = myAlbumDownloadFolderPath + "/" + myAccessCode + ".completeV2";
                else
                    myCompleteFileSdCardPath = myAlbumDownloadFolderPath + "/" + CommonUtils.getFileNameFromURL(myCompleteFile);

                if (!isInsideFolder(myAlbumDownloadFolderPath, myCompleteFileSdCardPath))
                {
                    messageText = mySpErrorPrefix + "12 - Error : Invalid album access code.";
                    myDetailsCode = "11";
                    continue;
                }

                File outCompFile = new File(myCompleteFileSdCardPath);


                if(myIsFromUpdate)// if update album then complete file has to download in temp folder to decide whether to replace existed album files with new files
                {
                    String tempCompleteFilePath = CommonUtils.SDCardBasePath + "/tempCompleteFile/" + myAccessCode + ".completeV2";

                    if (!isInsideFolder(CommonUtils.SDCardBasePath + "/tempCompleteFile", tempCompleteFilePath))
                    {
                        messageText = mySpErrorPrefix + "12 - Error : Invalid album access code.";
                        myDetailsCode = "11";
                        continue;
                    }

                    //create temp file path if not created
                    CommonUtils.createRequiredFolders(ctx,CommonUtils.SDCardBasePath + "/tempCompleteFile");

                    boolean blolIsDownload = false;
                    blolIsDownload = CommonUtils.downloadFile(ctx,myCompleteFile, tempCompleteFilePath);

                    if(blolIsDownload)//if downloading success
                    {
                        String sTempFileContent = CommonUtils.readFile(tempCompleteFilePath);
                        JSONObject publicURL = null;
                        try
                        {
                            publicURL = new JSONObject(sTempFileContent);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        //if the downloaded complete file is valid JSON then replace the existing album folder with it
                        if (publicURL != null)
                        {
                            CommonUtils.DeleteRecursiveFolder(new File(myAlbumDownloadFolderPath),false,true);

                            try
                            {
                                CommonUtils.copyDirectoryOrFile(new File(tempCompleteFilePath) ,  new File(myCompleteFileSdCardPath)) ;
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                messageText = mySpErrorPrefix + "13 - Error : Saving album project file.";
                                myDetailsCode = "11";
                                continue;
                            }
                        }

                        //downloading preview image file
                        String myAlbumPreviewImgUrl = myPreviewImage;
                        String myAlbumPreviewImgFileName = new File(myAlbumPreviewImgUrl).getName();
                        blolIsDownload = CommonUtils.downloadFile(ctx,myAlbumPreviewImgUrl, myAlbumDownloadFolderPath + "/" + myAlbumPreviewImgFileName);

                        if(blolIsDownload)// if download success
                        {
                            messageText =  "Success";

                            //downloading thumb image file
                            String myAlbumThumbImgUrl = myThumbImage;
                            String myAlbumThumbImgFileName = new File(myAlbumThumbImgUrl).getName();
                            blolIsDownload =  CommonUtils.downloadFile(ctx,myAlbumThumbImgUrl, myAlbumDownloadFolderPath + "/" + myAlbumThumbImgFileName);

                            if(blolIsDownload)// if download success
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
                        messageText = mySpErrorPrefix + "08 - Error : Downloading album project file.";
                        myDetailsCode = "11";
                    }

                }



                else
                {
                    boolean blolIsDownload = false;
                    blolIsDownload =  CommonUtils.downloadFile(ctx,myCompleteFile, myCompleteFileSdCardPath);

                    if(blolIsDownload)// if download success
                    {

                        //downloading preview image source
                        String myAlbumPreviewImgUrl = myPreviewImage;
                        String myAlbumPreviewImgFileName = new File(myAlbumPreviewImgUrl).getName();
                        blolIsDownload = CommonUtils.downloadFile(ctx,myAlbumPreviewImgUrl, myAlbumDownloadFolderPath + "/" + myAlbumPreviewImgFileName);

                        if(blolIsDownload)// if download success
                        {
                            messageText =  "Success";

                            //download thumb image file
                            String myAlbumThumbImgUrl = myThumbImage;
                            String myAlbumThumbImgFileName = new File(myAlbumThumbImgUrl).getName();
                            blolIsDownload =  CommonUtils.downloadFile(ctx,myAlbumThumbImgUrl, myAlbumDownloadFolderPath + '/' + myAlbumThumbImgFileName);

                            if(blolIsDownload)// if download success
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

                String myAlbumPath = myAlbumDownloadFolderPath;
                String mycompanyDetail = CommonUtils.getStringFromJson(catInfoJsonObject, "Company", "");
                myCompanyDetailJsonObject = new JSONObject(mycompanyDetail);
                String myComPhoUrl = CommonUtils.getStringFromJson(myCompanyDetailJsonObject, "PhotoURL", "");
                String myCompPhoFileName = "/CompanyPhoto.dgpng";
                CommonUtils.downloadFile(ctx, myComPhoUrl, myAlbumPath+ myCompPhoFileName); // download company photo

                String myPubDetail = CommonUtils.getStringFromJson(catInfoJsonObject, "Publisher", "");
                myPublisherDetailJsonObject = new JSONObject(myPubDetail);
                String mypubPhoto = CommonUtils.getStringFromJson(myPublisherDetailJsonObject, "PhotoURL", "");
                String mypubPhotoName = "/PublisherPhoto.dgpng";
                CommonUtils.downloadFile(ctx, mypubPhoto, myAlbumPath+ mypubPhotoName); // download publisher photo
            }
        }

        catch(JSONException e)
        {
            e.printStackTrace();
        }
        return messageText;
    }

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
        if(!myInfo.isEmpty())
            progressDlg.setMessage(values[0]);

    }

    @Override
    protected void onPostExecute(String authApiResponse)
    {
        if(!myInfo.isEmpty())
            progressDlg.dismiss();

        boolean blolSuccess = false;

        if (authApiResponse !=  null && authApiResponse.equalsIgnoreCase("Success"))
            blolSuccess =  true;
        else
        {
            blolSuccess =  false;

            if (authApiResponse ==  null)
                myServiceException = true;
        }

        handler.LongRunningFetchCatalogServiceComplete(blolSuccess, myName, myEmail, myMobile, myAccessCode, myServiceException,messageText, myDetailsCode,myExpiryDate,myCompleteFileSdCardPath,myPhotographerId,myHttpBasePath,myUpdateDate,myStatus,myCategory,myKeyWord,myCompanyDetailJsonObject,myPublisherDetailJsonObject,myIsUpgrade,myAlbumUrl);
    }
}
