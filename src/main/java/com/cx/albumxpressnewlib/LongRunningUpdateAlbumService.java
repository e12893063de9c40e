/*
 * Sends every local album's access code, with the device id and the profile fields, to the Update
 * endpoint in the background, and turns the Albums array of the reply into UpdatedAlbumData
 * entries. No dialog is shown. onPostExecute hands the list to the handler that the creating
 * context implements, or null after a non-200 status or any exception. The list is built from the
 * reply alone, in the server's order, and is not matched against the albums that were sent.
 */
package com.cx.albumxpressnewlib;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for the latest UpdatedOn, Status and Catalogurl of the local albums, without a
 * dialog. The handler gets the list, or null on any failure.
 */
public class LongRunningUpdateAlbumService extends AsyncTask<String, String, ArrayList<UpdatedAlbumData>> {
	protected Context ctx;
	private LongRunningUpdateCatalogServiceHandler handler;
	/**
	 * Only each album's accessCode is read from these.
	 */
	private ArrayList<AlbumData> myAlbums;
	private String myName;
	private String myEmail;
	private String myMobile;
	private String myCity;
	private String myCountry;

	public static interface LongRunningUpdateCatalogServiceHandler {
		void LongRunningUpdateCatalogServiceComplete(ArrayList<UpdatedAlbumData> list);
	}

	public LongRunningUpdateAlbumService(Context ctx, ArrayList<AlbumData> albums, String name, String email, String mobile, String city, String country) {
		this.ctx = ctx;
		myAlbums = albums;
		myName = name;
		myEmail = email;
		myMobile = mobile;
		myCity = city;
		myCountry = country;
		// The context must implement LongRunningUpdateCatalogServiceHandler or this cast throws
		// ClassCastException.
		handler = (LongRunningUpdateCatalogServiceHandler) ctx;
	}

	@Override
	protected ArrayList<UpdatedAlbumData> doInBackground(String... params) {
		try {
			String serviceUrl = ctx.getString(R.string.service_base_path) + "/AxDevice.svc/Update";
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

			JSONArray accessCodes = new JSONArray();
			// Codes are sent in the list's order, and an empty list sends an empty AccessCodes
			// array.
			for (AlbumData album : myAlbums) {
				accessCodes.put(album.accessCode);
			}
			JSONObject payloadObj = new JSONObject();
			payloadObj.put("AccessCodes", accessCodes);
			payloadObj.put("DeviceId", String.valueOf(CommonUtils.MId));
			// String.valueOf sends a null profile field as the text "null".
			payloadObj.put("Name", String.valueOf(myName));
			payloadObj.put("Email", String.valueOf(myEmail));
			payloadObj.put("Mobile", String.valueOf(myMobile));
			payloadObj.put("City", String.valueOf(myCity));
			payloadObj.put("Country", String.valueOf(myCountry));

			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(con.getOutputStream());
			outputStreamWriter.write(payloadObj.toString());
			outputStreamWriter.flush();

			// A non-200 status gives null, the same as an exception, so the handler cannot tell
			// the two apart.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			StringBuilder builder = new StringBuilder();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				builder.append(line).append("\n");
			}
			bufferedReader.close();

			// A reply without an Albums array throws here; the catch below turns that into null.
			JSONArray albums = new JSONObject(builder.toString()).getJSONArray("Albums");
			ArrayList<UpdatedAlbumData> list = new ArrayList<>();
			for (int i = 0; i < albums.length(); i++) {
				JSONObject album = albums.getJSONObject(i);
				UpdatedAlbumData data = new UpdatedAlbumData();
				data.mAccessCode = CommonUtils.getStringFromJson(album, "AccessCode", "");
				data.mUpdateDate = CommonUtils.getStringFromJson(album, "UpdatedOn", "");
				data.mStatus = CommonUtils.getStringFromJson(album, "Status", "");
				// The album URL is read from the reply key "Catalogurl", spelled exactly so.
				data.mAlbumUrl = CommonUtils.getStringFromJson(album, "Catalogurl", "");
				list.add(data);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<UpdatedAlbumData> result) {
		// Runs on the UI thread, so the handler may update views; it must check for a null list.
		handler.LongRunningUpdateCatalogServiceComplete(result);
	}
}
