/*
 * Uploads a base64-encoded PNG avatar on an IntentService worker thread and reports the outcome by
 * broadcast. onHandleIntent stores the "method" and "base64String" extras in fields, then calls
 * updateAvatar or updateAvatarAsJson. updateAvatar sends a raw data-URI body, while
 * updateAvatarAsJson sends a JSON object with an "avatar" field and first saves that JSON to the
 * files directory. Both check the response's meta code and finish through sendSucceedBroadcast or
 * sendFailBroadcast. Those fields are refilled for each intent, and IntentService handles intents
 * one at a time.
 */
package mam.reader.ilibrary.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;

import org.json.JSONObject;

public class UpdateAvatarService extends IntentService {


	/**
	 * A "method" extra equal to this value, or a missing extra, selects updateAvatar. Any other
	 * value selects updateAvatarAsJson.
	 */
	public static int	DEFAULT_METHOD	= 1;

	ZalvivioApp 		app;
	Context 			context;
	int 				method;
	String				base64String;
	
	public UpdateAvatarService() {
		super("update-avatar");		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (ZalvivioApp)getApplication();
		context = this;
	}	

	public void updateAvatar() {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(app.getBaseUrl() + API.USER_EDIT_AVATAR + "?access_token=" + app.getToken()).openConnection();
			con.addRequestProperty("Content-type", "canvas/upload");
			
			con.setDoOutput(true);
			
			OutputStream os = con.getOutputStream();
			// The body is the data-URI prefix plus the stored string, so "abc" becomes
			// "data:image/png;base64,abc". It is encoded with the platform default charset.
			byte [] bytes = ("data:image/png;base64," + base64String).getBytes();
			os.write(bytes);
			con.connect();
			// HttpURLConnection throws an IOException here for error statuses. The catch below
			// then broadcasts the exception text.
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			
			String response = sb.toString();

			// The response must be JSON holding a meta object. A non-success code broadcasts that
			// object's "error_message".
			JSONObject meta = new JSONObject(response).getJSONObject(API.RESPONSE.META);
			if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS)
				sendSucceedBroadcast("Update avatar berhasil");
			else sendFailBroadcast(meta.getString("error_message"));
		}
		catch (Exception ex) {
			// Any failure, including network or JSON parsing errors, ends in a fail broadcast
			// carrying the exception text.
			sendFailBroadcast(ex.toString());
		}
		finally {
			if (con != null)
				con.disconnect();
		}
	}


	public void updateAvatarAsJson() {
		HttpURLConnection con = null;
		InputStream is = null;
		try {

			con = (HttpURLConnection) new URL(app.getBaseUrl() + API.USER_EDIT_AVATAR +
					"?access_token=" + app.getToken()).openConnection();
			con.addRequestProperty("Content-Type", "canvas/upload");
			
			con.setDoOutput(true);

			JSONObject body = new JSONObject();
			body.put("avatar", "data:image/png;base64," + base64String);

			// The file name embeds the stored email, so with no stored email it is
			// ".upload_avatar_.txt".
			String filename = "." + app.getSharedPreferences()
					.getString("email", "") + "upload_avatar_.txt";
			app.copyToFilesDir(filename, body.toString());

			OutputStream os = con.getOutputStream();
			byte[] input = body.toString().getBytes("utf-8");
			os.write(input, 0, input.length);
			
			con.connect();

			int respCode = con.getResponseCode();
			// Only HTTP 200 has its body parsed. Any other status broadcasts the generic failed
			// string and logs the code and message.
			if (respCode == HttpURLConnection.HTTP_OK) {

				is = con.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuffer sb = new StringBuffer();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			
				String response = sb.toString();

				JSONObject meta = new JSONObject(response).getJSONObject(API.RESPONSE.META);
				app.log(context, "META " + meta.toString());
				if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
					sendSucceedBroadcast("Update avatar berhasil");
					app.log(this, response);
				}
				else {
					sendFailBroadcast(meta.getString("error_message"));
					app.log(context, meta.getString("error_message"));
				}

			}
			else {
				sendFailBroadcast(getString(R.string.failed));
				app.log(context, con.getResponseCode() + " / " + con.getResponseMessage());
			}

		}
		catch (Exception ex) {
			sendFailBroadcast(ex.toString());
			app.log(context, "Exception " + ex.toString());
		}
		finally {
			if (con != null)
				con.disconnect();
			try {

				// is is set only when a 200 response was read. In any other case close throws, and
				// the catch below logs it.
				is.close();
			}
			catch (Exception ex) {
				app.log(context, "InputStream " + ex.toString());
			}
		}
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing "method" extra counts as DEFAULT_METHOD, which selects updateAvatar.
		method = intent.getIntExtra("method", DEFAULT_METHOD);
		base64String = intent.getStringExtra("base64String");
		
		if (method == DEFAULT_METHOD)
			updateAvatar();
		else updateAvatarAsJson();
	}
	
	void sendSucceedBroadcast(String msg) {
		// Success and failure share this action, and receivers tell them apart by the boolean
		// "succeed" extra.
		Intent intent = new Intent(getPackageName() + ".update_avatar");
		intent.putExtra("succeed", true);
		intent.putExtra("message", msg);
		this.sendBroadcast(intent);
	}
	
	void sendFailBroadcast(String msg) {
		Intent intent = new Intent(getPackageName() + ".update_avatar");
		intent.putExtra("succeed", false);
		intent.putExtra("message", msg);
		sendBroadcast(intent);
	}
}
