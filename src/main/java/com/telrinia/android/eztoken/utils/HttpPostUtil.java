/*
 * Posts a payload to a URL on a background thread and reports the outcome to a Callback on the UI
 * thread. Setters configure content type, extra headers and a postType tag before execute is
 * called with the URL and payload. The body is sent either as form field(s) named "data" or as raw
 * JSON, with a Device-Info header always added. doInBackground returns the body of a 200 response,
 * a string starting with "socket timeout" for I/O errors, or null otherwise; onPostExecute uses
 * that prefix and null to choose between the two callback methods, echoing the status code and
 * postType.
 */
package com.telrinia.android.eztoken.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.telrinia.android.eztoken.EzTokenApplication;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpPostUtil extends AsyncTask<String, Void, String> {
	public Callback callback;
	private ContentType contentType;
	private HashMap<String, String> headerData;
	/**
	 * Reset to 0 on each run and left at 0 if no response arrives, so the callback sees 0 for
	 * network failures.
	 */
	private int httpStatusCode;
	/**
	 * Opaque tag passed back unchanged so one Callback can tell several requests apart.
	 */
	private int postType;

	
	/**
	 * Rebuilt on every run and shut down in the finally block, so it is never reused across
	 * requests.
	 */
	HttpClient httpClient;
	
	public void setPostType(int type) {
		this.postType = type;
	}

	public void setHeaderData(HashMap<String, String> headerData) {
		this.headerData = headerData;
	}

	public void setContentType(ContentType type) {
		this.contentType = type;
	}

	private final String REQUEST_PARAMETER_NAME = "data";

	public HttpPostUtil(Callback callback) {
		this.callback = callback;
		this.contentType = ContentType.X_WWW_FORM_URLENCODED;
	}

	public enum ContentType {
		X_WWW_FORM_URLENCODED, JSON
	}

	@Override
	protected String doInBackground(String... params) {

		httpStatusCode = 0;

		// params must hold the URL and the payload; a shorter array throws before the try, so the
		// error escapes doInBackground instead of reaching the callback.
		String url = params[0];
		EzTokenApplication.printLog(">> url " + url);
		String payload = params[1];
		EzTokenApplication.printLog(">> payload " + payload);

		BasicHttpParams httpParams = new BasicHttpParams();
		// These 30-second timeouts apply only to the DefaultHttpClient branch below.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);

		try {
			HttpPost httppost = new HttpPost(url);

			if (contentType == ContentType.X_WWW_FORM_URLENCODED) {

				EzTokenApplication.printLog(">> data type = X_WWW_FORM_URLENCODED");

				byte[] originData = payload.getBytes();
				// Payloads up to 6144 bytes go as a single "data" field.
				if (originData.length <= 6144) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
					nameValuePairs.add(new BasicNameValuePair(REQUEST_PARAMETER_NAME, payload));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} else {
					// 6KByte --> 6 * 1024 = 6144 byte
					final int bufSize = 6144;

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);

					int idx = 0;
					
					while (idx < originData.length) {
						int end = Math.min(idx + bufSize, originData.length);
						// Moves the cut back while the byte at end is a UTF-8 continuation byte
						// (10xxxxxx) so no character is split. Example: if a 3-byte character
						// occupies bytes 6142 to 6144 of the first chunk, end steps from 6144 to
						// 6142 and the chunk is 6142 bytes. The end > idx + 1 guard keeps every
						// chunk non-empty.
						while (end < originData.length && end > idx + 1 && (originData[end] & 0xC0) == 0x80) {
							end--;
						}
						// Each chunk becomes another field with the same "data" name, e.g. 10000
						// ASCII bytes produce fields of 6144 and 3856 bytes in order.
						nameValuePairs.add(new BasicNameValuePair(REQUEST_PARAMETER_NAME, new String(originData, idx, end - idx)));
						idx = end;
					}

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				}
			} else if (contentType == ContentType.JSON) {

				// payload is json String
				StringEntity entity = new StringEntity(payload);
				entity.setContentType("application/json");

				httppost.setEntity(entity);
			}

			
			// Builds a JSON object with os.name, os.version, model and manufacturer.name,
			// inserting the Build values as they are.
			httppost.addHeader("Device-Info", "{\"os\":{\"name\":\"Android\",\"version\":\""+Build.VERSION.RELEASE+"\"},\"model\":\""+ Build.MODEL + "\",\"manufacturer\":{\"name\":\""+ Build.MANUFACTURER +"\"}}");
			
			if (headerData != null && headerData.size() > 0) {
				for (String key : headerData.keySet()) {
					// addHeader appends, so a key already present, including Device-Info, is sent
					// twice rather than replaced.
					httppost.addHeader(key, headerData.get(key));
				}
			}

			// URLs with this prefix use the client from HttpsClientBuilder with 8 s connect and 10
			// s read timeouts, ignoring httpParams.
			if (url.startsWith("https://192.168")) {
				httpClient = HttpsClientBuilder.getBelieverHttpsClient();
			}else{
				httpClient = new DefaultHttpClient(httpParams);
			}
			
			HttpResponse response = httpClient.execute(httppost);
			httpStatusCode = response.getStatusLine().getStatusCode();
			// Any other status, or a 200 without an entity, falls through to return null and is
			// reported as a failure.
			if (httpStatusCode == 200) { // Response OK
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					return EntityUtils.toString(entity);
				}
			}
		} 
		
		catch (SocketTimeoutException e){
			Log.v("INFO-0----------------", "Error #0");
			e.printStackTrace();
			return "socket timeout, SocketTimeoutException";
		}
		
		catch (ClientProtocolException e) {
			Log.v("INFO-0-----------------", "Error #0");
			e.printStackTrace();
			return "socket timeout, ClientProtocolException";
		}
		
		catch (IOException e) {
			Log.v("INFO-0-----------------", "Error #0");
			e.printStackTrace();
			return "socket timeout,IOException";
		} 
		
		catch (Exception e) {
			Log.v("INFO-0-----------------", "Error #0");
			e.printStackTrace();
		} finally{
			if(httpClient != null){
				httpClient.getConnectionManager().shutdown();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// Null and "socket timeout" results go to didFailLoadData; every other string, including
		// an empty body, goes to didFinishLoadData.
		if ((result == null) || result.startsWith("socket timeout")) {
			callback.didFailLoadData(result, httpStatusCode, postType);
		} else {
			callback.didFinishLoadData(result, httpStatusCode, postType);	
		}
	}

	@Override
	protected void onCancelled(String result) {
		// A cancelled task reports a null result with whatever status code had been reached.
		callback.didFailLoadData(null, httpStatusCode, postType);
	}

	public interface Callback {
		void didFinishLoadData(String resultText, int httpStatusCode, int postType);

		void didFailLoadData(String resultText, int httpStatusCode, int postType);
	}

	private HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);		
		
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		
		HttpProtocolParams.setUseExpectContinue(params, true);
		
		// Register standard protocols.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		
		return new DefaultHttpClient(manager, params);
	}

	/**
	 * Builds clients with plain http on port 80 and https sockets from Naive_SSLSocketFactory. If
	 * that factory fails to construct, the error is printed and https is left unregistered, so
	 * https requests through this client fail and doInBackground returns null.
	 */
	public static class HttpsClientBuilder {

		public static DefaultHttpClient getBelieverHttpsClient() {
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			try {
				schemeRegistry.register(new Scheme("https", new Naive_SSLSocketFactory(), 443));
			} catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
				e.printStackTrace();
			}

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 8000); // 連線timeout
			HttpConnectionParams.setSoTimeout(httpParams, 10000); // socket timeout
			
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			return new DefaultHttpClient(manager, httpParams);
		}
		
		/**
		 * Same as the overload above, but registers https on the given port instead of 443.
		 */
		public static DefaultHttpClient getBelieverHttpsClient(int port) {
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			try {
				schemeRegistry.register(new Scheme("https", new Naive_SSLSocketFactory(), port));
			} catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
				e.printStackTrace();
			}

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 8000); // 連線timeout
			HttpConnectionParams.setSoTimeout(httpParams, 10000); // socket timeout
			
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			return new DefaultHttpClient(manager, httpParams);
		}
		
		public static class Naive_SSLSocketFactory extends SSLSocketFactory {
			
			/**
			 * Created during field initialisation, before the constructor body initialises it.
			 */
			SSLContext Cur_SSL_Context = SSLContext.getInstance("TLS");

			public Naive_SSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
				super(null, null, null, null, null, null);
				// no trust managers given: the platform's own check the server's certificate
				Cur_SSL_Context.init(null, null, null);
			}

			@Override
			public Socket createSocket(Socket a_Socket, String a_Host_Name, int a_Port, boolean a_Auto_Close) throws IOException {
				// Layers TLS over an existing socket using this context rather than the
				// superclass's own setup.
				return Cur_SSL_Context.getSocketFactory().createSocket(a_Socket, a_Host_Name, a_Port, a_Auto_Close);
			}

			@Override
			public Socket createSocket() throws IOException {
				return Cur_SSL_Context.getSocketFactory().createSocket();
			}
		}

		public static class X509_Trust_Manager implements X509TrustManager {
			@Override
			public void checkClientTrusted(X509Certificate[] a_Certificates, String a_Auth_Type) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] a_Certificates, String a_Auth_Type) throws CertificateException {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		}
	}
}
