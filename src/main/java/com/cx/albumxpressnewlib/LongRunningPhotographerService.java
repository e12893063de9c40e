/*
 * Posts a photographer id and the device id to the Photographer endpoint on a background thread.
 * On a Success reply with code "1", it creates Photographer/<id>, downloads the photo there and
 * writes the detail JSON beside it. The non-cancelable dialog is shown in onPreExecute, relabelled
 * through publishProgress and dismissed in onPostExecute, which then reports to the handler that
 * the creating context implements. doInBackground leaves its outcome in messageText, myDetailsCode
 * and myProceed, and onPostExecute reads those fields after it returns.
 */
package com.cx.albumxpressnewlib;

import android.app.ProgressDialog;
import android.content.Context;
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

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * Fetches a photographer's details from the server and saves them as
 * Photographer/<id>/<id>.json with the photo beside it, behind a progress dialog.
 */
public class LongRunningPhotographerService extends AsyncTask<String, String, String> {
	protected Context ctx;
	protected ProgressDialog progressDlg;
	private LongRunningPhotographerServiceHandler handler;
	private String myInfo;
	private String myPhotographerId;
	/**
	 * Stays "false" unless doInBackground stores the server's ResponseType or an error text; it is
	 * passed to the handler as the message.
	 */
	private String messageText = "false";
	private String myDetailsCode = "";
	/**
	 * Set true only once an HTTP status has come back, so the handler can tell a server answer
	 * from a failure to connect.
	 */
	private boolean myProceed = false;
	/**
	 * Put before each error number, so "001" is reported as "7001".
	 */
	private String mySpErrorPrefix = "7";

	/**
	 * success is true only for a Success reply with code "1"; proceed, message and additionalData
	 * carry myProceed, messageText and myDetailsCode.
	 */
	public static interface LongRunningPhotographerServiceHandler {
		void LongRunningPhotographerServiceComplete(boolean success, boolean proceed, String message, String additionalData, String photographerId);
	}

	public LongRunningPhotographerService(Context ctx, String info, String photographerId) {
		this.ctx = ctx;
		myInfo = info;
		myPhotographerId = photographerId;
		progressDlg = new ProgressDialog(ctx, ProgressDialog.THEME_HOLO_DARK);
		progressDlg.setMessage(myInfo);
		progressDlg.setIndeterminate(true);
		progressDlg.setCancelable(false);
		// The context must implement LongRunningPhotographerServiceHandler or this cast throws
		// ClassCastException.
		handler = (LongRunningPhotographerServiceHandler) ctx;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDlg.show();
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			String serviceUrl = ctx.getString(R.string.service_base_path) + "/AxDevice.svc/Photographer";
			URL url = new URL(serviceUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Times are in milliseconds: 10 s to connect, 30 s to wait for each read.
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("charset", "utf-8");
			con.setRequestMethod("POST");

			JSONObject payloadObj = new JSONObject();
			// String.valueOf sends a null id as the text "null" instead of failing.
			payloadObj.put("PhotographerId", String.valueOf(myPhotographerId));
			payloadObj.put("DeviceId", String.valueOf(CommonUtils.MId));

			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(con.getOutputStream());
			outputStreamWriter.write(payloadObj.toString());
			outputStreamWriter.flush();

			// Reading the status sends the request and waits for the reply; myProceed is set right
			// after, so even a non-200 answer counts as reached.
			int statusCode = con.getResponseCode();
			myProceed = true;
			// Any status other than 200 reports 7001 and returns null, so onPostExecute sees no
			// success.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				messageText = mySpErrorPrefix + "001 - Error : While getting data from server.";
				return null;
			}
			StringBuilder builder = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			bufferedReader.close();

			// Runs onProgressUpdate on the UI thread, which replaces the dialog's message.
			publishProgress("Please wait, querying data from server .... ");
			try {
				JSONObject response = new JSONObject(builder.toString());
				JSONObject responseHeader = response.getJSONObject("ResponseHeader");
				String responseType = CommonUtils.getStringFromJson(responseHeader, "ResponseType", "");
				myDetailsCode = CommonUtils.getStringFromJson(responseHeader, "ResponseCode", "");
				messageText = responseType;
				// ResponseType is compared ignoring case, but the code must be exactly "1". For
				// example, "SUCCESS" with code "1" stores the files, while "Success" with code "2"
				// stores nothing but still returns the type, and onPostExecute then reports it as
				// not a success.
				if (responseType.equalsIgnoreCase("Success") && myDetailsCode.equals("1")) {
					JSONObject photographerDetail = response.getJSONObject("ResponseDetail").getJSONObject("Photographer");
					String photographerPath = CommonUtils.SDCardBasePath + "/" + "Photographer";
					// The id names a folder and a .json file under Photographer, so it must stay a
					// single entry directly under that folder.
					if (!LongRunningRegistrationService.isChildOf(photographerPath, myPhotographerId)) {
						throw new IOException("Invalid photographer id: " + myPhotographerId);
					}
					// The id's folder is created before the photo and the JSON are written into
					// it.
					CommonUtils.createExDirectory(myPhotographerId, ctx, photographerPath);
					String photPreview = CommonUtils.getStringFromJson(photographerDetail, "PhotoPreview", "");
					// Only the last path part of PhotoPreview names the local copy, so
					// ".../img/P1.png" is saved as Photographer/<id>/P1.png.
					File photo = new File(photPreview);
					CommonUtils.downloadFile(ctx, photPreview, photographerPath + "/" + myPhotographerId + "/" + photo.getName());
					CommonUtils.writeFileToSDCard(photographerDetail.toString(), photographerPath + "/" + myPhotographerId + "/" + myPhotographerId + ".json");
				}
				// Returned whether or not files were written; onPostExecute decides success from
				// this string together with myDetailsCode.
				return messageText;
			} catch (Exception e) {
				// Any failure while parsing or storing, including a rejected id, ends here as 7001
				// and falls through to return null.
				messageText = mySpErrorPrefix + "001 - Error : While getting data from server.";
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Only failures outside the inner try reach here, and the exception type selects codes
			// 7002 to 7005.
			if (e instanceof UnknownHostException) {
				messageText = mySpErrorPrefix + "002 - Error : Unable to Connect to the Server as there might be problem with the internet connection or the server may be down, You may try again later.";
			} else if (e instanceof ConnectTimeoutException) {
				messageText = mySpErrorPrefix + "003 - Error : While establishing connection with the server, You may try again later.";
			} else if (e instanceof SocketTimeoutException) {
				messageText = mySpErrorPrefix + "004 - Error : While getting data from the server, You may try again later.";
			} else {
				messageText = mySpErrorPrefix + "005 - Error : Unable to communicate with the server due to unexpected reason, You may try again later.";
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		progressDlg.setMessage(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		progressDlg.dismiss();
		// Both the returned type and the stored code are required, so the null result of every
		// error path is never a success.
		boolean success = result != null && result.equalsIgnoreCase("Success") && myDetailsCode.equals("1");
		handler.LongRunningPhotographerServiceComplete(success, myProceed, messageText, myDetailsCode, myPhotographerId);
	}
}
