/*
 * Resolves a Bluetooth device's type from its MAC address and talks to a configuration server over
 * HTTP GET. getBtPnFromMac looks the address up in ranges from a private btdevice.xml. It seeds
 * that file from the app's assets on first use, and replaces it with the server's list when the
 * server reports a newer version; setAdiBtPN then hands a type to the device API. broadCast
 * registers a receiver that shows a retry prompt on a "Dialog" broadcast; the prompt's buttons set
 * retryConfirmed and isChanged and unregister the receiver. The server URLs, the cached XML and
 * the two flags are static state shared by all callers.
 */
package com.cylalix.adiplugins;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.cylalix.bluetooth.manage.util.BlueToothConfig;
import com.cylalix.device.inter.AndroidDeviceApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ADIPlugin {

	private static String TAG = ADIPlugin.class.getSimpleName();
	/**
	 * Contents of btdevice.xml as last read by getBtPnFromMac; its version tag is compared with
	 * the server's.
	 */
	private static String localXml = "";
	/**
	 * The dialog buttons set this to true on confirm and false on cancel, and set isChanged to
	 * true after either, so isChanged marks that the user has answered.
	 */
	public static boolean retryConfirmed = false;
	public static boolean isChanged = false;
	// configuration server base address; the system property "cylalix.configServer" points it elsewhere
	public static final String CONFIG_SERVER = System.getProperty("cylalix.configServer", "http://203.0.113.10:5001");
	/**
	 * These three URLs are replaced by any non-null net_urlpath passed to the matching method, and
	 * the replacement stays for all later calls.
	 */
	private static String paramsUrl = CONFIG_SERVER + "/DeviceConfigsServer/queryParam";
	private static String uploadUrl = CONFIG_SERVER + "/DeviceConfigsServer/uploadUnsupportPhone";
	private static String btAddressUrl = CONFIG_SERVER + "/DeviceConfigsServer/queryBtAddress";

	/**
	 * Must run before a "Dialog" broadcast can show the prompt; since each button unregisters the
	 * receiver, it must be called again before each further prompt. From Android 13 the receiver
	 * is registered as not exported, so only broadcasts from this app reach it.
	 */
	public static void broadCast(Context context) {
		IntentFilter dialogFilter = new IntentFilter();
		dialogFilter.addAction("Dialog");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(dialogReceiver, dialogFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(dialogReceiver, dialogFilter);
		}

	}

	private static DialogInterface.OnKeyListener keyListener = new BackKeyBlocker();

	static BroadcastReceiver dialogReceiver = new DialogReceiver();

	/**
	 * Not cancelable and with the back key consumed by BackKeyBlocker, so the dialog closes only
	 * through one of its two buttons.
	 */
	static void showRetryDialog(Context context) {

		Log.e(TAG, "show dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示").setOnKeyListener(keyListener).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert).setMessage("上次音频连接失败，是否重试连接？");
		builder.setPositiveButton("确定", new PositiveClickListener(context));
		builder.setNegativeButton("取消", new NegativeClickListener(context));
		builder.create().show();
	}

	/**
	 * Asks the server for commType parameters for this phone model and returns the response body,
	 * or an empty string on any failure (connect timeout 3 s, read timeout 10 s). commType is
	 * appended without URL encoding, unlike the model.
	 */
	public static String paramsDownload(String commType,
			String net_urlpath) {

		if (net_urlpath != null) {
			paramsUrl = net_urlpath;
		}
		
		String phoneType = Build.MODEL;
		Log.d(TAG, "phone type: " + phoneType);

		String body = "";

		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
		try {
			String targetUrl = paramsUrl + "?type=" + commType + "&model="
					+ URLEncoder.encode(phoneType, "utf-8");
			HttpGet getMethod = new HttpGet(targetUrl);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			body = client.execute(getMethod, responseHandler);
			// BasicResponseHandler decodes bodies without a declared charset as ISO-8859-1;
			// turning the text back into those bytes and decoding them as UTF-8 recovers UTF-8
			// text sent by the server.
			body = new String(body.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "connect server success.");
		} catch (Exception e) {
			Log.d(TAG, "connect server fail.");
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike, so each call's client releases its connections.
			client.getConnectionManager().shutdown();
		}
		return body;
	}

	/**
	 * Reports this phone's model, manufacturer and OS release together with commType and
	 * deviceType, and returns the server's reply or an empty string on failure; only the three
	 * Build values are URL-encoded.
	 */
	public static String uploadUnsupportPhone(String commType,
			String deviceType, String net_urlpath) {
		if (net_urlpath != null) {
			uploadUrl = net_urlpath;
		}
		String phoneType = Build.MODEL;
		
		String phoneCompany = Build.MANUFACTURER;
		String phoneOSVersion = Build.VERSION.RELEASE;
		String body = "";
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			String targetUrl = uploadUrl
					+ "?model="
					+ URLEncoder.encode(phoneType, "utf-8")
					+ "&factory="
					+ URLEncoder.encode(phoneCompany,
							"utf-8") + "&OSVersion="
					+ URLEncoder.encode(phoneOSVersion, "utf-8") + "&commType="
					+ commType + "&deviceType=" + deviceType;
			HttpGet getMethod = new HttpGet(targetUrl);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			body = client.execute(getMethod, responseHandler);
			body = new String(body.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "Upload Unsupport Phone：" + body);
			Log.d("HttpClientConnector", "connect server success.");
		} catch (Exception e) {
			Log.d("HttpClientConnector", "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return body;
	}

	/**
	 * Returns the type of the first range containing the address, or null when the address is null
	 * or no range matches. A non-hex address makes Long.parseLong throw NumberFormatException to
	 * the caller.
	 */
	public static String getBtPnFromMac(String bluetoothAddress,
			Context context, String net_urlpath) {

		if (net_urlpath != null) {
			btAddressUrl = net_urlpath;
		}

		if (null == bluetoothAddress) {
			return null;
		}

		Log.d(TAG, "mac:" + bluetoothAddress);
		// For example "00:11:22:33:44:55" becomes "001122334455", which a range from
		// "001122000000" to "0011223FFFFF" contains.
		bluetoothAddress = bluetoothAddress.replaceAll(":", "");
		Long macValue = Long.parseLong(bluetoothAddress, 16);
		Log.d(TAG, "macValue:" + macValue);

		boolean isExist = hasLocalBtXml(context);
		Log.d(TAG, "btdevice.xml exist? " + isExist);

		// On first use the bundled asset is copied so there is a local list to read; if the copy
		// fails, readLocalBtXml returns an empty string and parsing yields null.
		if (!isExist) {
			AssetManager am = context.getAssets();
			try {
				InputStream is = am.open("btdevice.xml");
				saveLocalBtXml(context, is);
				Log.d(TAG, "copy btdevice.xml from asset success!");
			} catch (IOException e) {
				Log.e(TAG, "copy btdevice.xml from asset failed!");
				e.printStackTrace();
			}
		}

		localXml = readLocalBtXml(context);
		List<BtAddressBean> btAddressList = null;
		try {
			btAddressList = parseBtAddressList(localXml);
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean isInclude = isMacInList(macValue, btAddressList);
		Log.d(TAG, "local List<BtAdressBean> includes macValue? " + isInclude);

		// The loop repeats isMacInList's range test to fetch the matching type; because isInclude
		// is true, it returns here.
		if (isInclude) {
			for (BtAddressBean btAddressBean : btAddressList) {

				if ((macValue >= Long.parseLong(btAddressBean.getFrom(), 16))
						&& (macValue <= Long.parseLong(btAddressBean.getTo(),
								16))) {

					return btAddressBean.getType();
				}
			}
		}

		if (!isInclude) {
			Log.d(TAG, "get bt adress from net.");
			String netXml = "";
			// fetchBtAddressXml returns an empty string on failure, which has no version tag, so
			// compare stays 0 and the local file is kept.
			netXml = fetchBtAddressXml();
			int compare = 0;
			// A server list without a version is not taken; a local one without a version is older.
			if (netXml.contains("</version>")) {
				String netVersion = netXml.substring(
						netXml.indexOf("<version>") + 9,
						netXml.indexOf("</version>"));
				String localVersion = localXml.contains("</version>") ? localXml.substring(
						localXml.indexOf("<version>") + 9,
						localXml.indexOf("</version>")) : "";
				// Plain string comparison: net "3" against local "2" gives 1 and triggers the
				// update, as does any net version against a missing local one (""), while equal
				// versions give 0.
				compare = netVersion.compareTo(localVersion);
				Log.d(TAG, "localVersion:" + localVersion);
				Log.d(TAG, "netVersion:" + netVersion);
				Log.d(TAG,
						"localVersion compare to netVersion:" + compare);
			}

			if (compare > 0) {
				Log.d(TAG, "update local btdevice.xml.");
				ByteArrayInputStream bais = new ByteArrayInputStream(netXml.getBytes());
				List<BtAddressBean> netBtAddressList = null;

				try {
					// The server list overwrites btdevice.xml before the lookup, so later calls
					// use it even if this address is not in it; if saving throws, parsing is
					// skipped and the lookup below finds nothing.
					saveLocalBtXml(context, bais);
					netBtAddressList = parseBtAddressList(netXml);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (isMacInList(macValue, netBtAddressList)) {
					Log.d(TAG, "net List<BtAdressBean> includes macValue.");
					for (BtAddressBean btAddressBean : netBtAddressList) {
						if ((macValue >= Long.parseLong(
								btAddressBean.getFrom(), 16))
								&& (macValue <= Long.parseLong(
										btAddressBean.getTo(), 16))) {
							return btAddressBean.getType();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Records deviceType in BlueToothConfig, then applies it to the device API; returns false when
	 * the reflective call fails.
	 */
	public static boolean setAdiBtPN(AndroidDeviceApi api, String deviceType) {

		BlueToothConfig.setTargetDeviceType(deviceType);
		return applyConnFromConfig(api, deviceType);
	}

	/**
	 * Reads the API object's private field target and invokes its setConnFromConfig(String) by
	 * reflection; any exception along the way, such as a missing field or method, is printed and
	 * reported as false.
	 */
	private static boolean applyConnFromConfig(AndroidDeviceApi api,
			String deviceType) {
		try {
			Field f = AndroidDeviceApi.class.getDeclaredField("target");
			f.setAccessible(true);
			Object obj = f.get(api);
			Method m = obj.getClass().getDeclaredMethod("setConnFromConfig",
					new Class<?>[] { String.class });
			m.setAccessible(true);
			m.invoke(obj, deviceType);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Builds one BtAddressBean per device element: type comes from its attribute, and from and to
	 * come from the text right after their start tags. Returns null for null or blank input. Each
	 * from and to element must sit inside a device element, since it writes into the current bean.
	 */
	private static List<BtAddressBean> parseBtAddressList(String xmlStr)
			throws XmlPullParserException, IOException {
		List<BtAddressBean> btAddressList = null;
		if (xmlStr == null || xmlStr.trim().length() == 0) {
			Log.d(TAG, "传入的String为空");
			return null;
		}

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser pullParser = factory.newPullParser();
		pullParser.setInput(new StringReader(xmlStr));
		int event = pullParser.getEventType();
		BtAddressBean btBean = null;

		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				// The list exists only once the parser reports the document start.
				btAddressList = new ArrayList<BtAddressBean>();
				break;
			case XmlPullParser.START_TAG:
				if ("device".equals(pullParser.getName())) {
					btBean = new BtAddressBean();
					btBean.setType(pullParser.getAttributeValue(null,
							"type"));
				} else if ("from".equals(pullParser.getName())) {
					// Advances to the text event so getText returns the element's content; the
					// loop's own next() then moves past it.
					event = pullParser.next();
					btBean.setFrom(pullParser.getText());

				} else if ("to".equals(pullParser.getName())) {
					event = pullParser.next();
					btBean.setTo(pullParser.getText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("device".equals(pullParser.getName())) {
					// A bean is added only at its closing tag, after from and to are set.
					btAddressList.add(btBean);
				}
				break;
			default:
				break;
			}
			event = pullParser.next();
		}
		return btAddressList;
	}

	/**
	 * Checks the same file in the app's private files directory that openFileInput and
	 * openFileOutput use.
	 */
	private static boolean hasLocalBtXml(Context context) {
		String filename = "btdevice.xml";
		Context mctx = context.getApplicationContext();
		String path = mctx.getFilesDir().getAbsolutePath() + "/" + filename;
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Fetches the full address list with no query parameters; returns an empty string on failure.
	 */
	private static String fetchBtAddressXml() {
		String body = "";
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 1500);
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
		try {
			HttpGet getMethod = new HttpGet(btAddressUrl);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			body = client.execute(getMethod, responseHandler);
			body = new String(body.getBytes("ISO-8859-1"), "utf-8");
			Log.d(TAG, "connect server success.");
		} catch (Exception e) {
			Log.d(TAG, "connect server fail.");
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return body;
	}

	/**
	 * Returns the file's bytes decoded with the platform charset, or an empty string when the file
	 * is missing or unreadable.
	 */
	private static String readLocalBtXml(Context context) {
		String body = "";

		FileInputStream in;
		try {
			in = context.openFileInput("btdevice.xml");
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			while ((len = in.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			in.close();
			baos.close();
			body = new String(baos.toByteArray());
			return body;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return body;
	}

	/**
	 * Scans every entry without stopping early; returns true if any inclusive from–to hex range
	 * holds macValue. A null list gives false.
	 */
	private static boolean isMacInList(long macValue,
			List<BtAddressBean> btAddressList) {
		boolean isInclude = false;

		if (btAddressList == null) {
			Log.d(TAG, "蓝牙列表为空");
			return false;
		}

		for (BtAddressBean btAddressBean : btAddressList) {
			if (macValue >= Long.parseLong(btAddressBean.getFrom(), 16)
					&& (macValue <= Long.parseLong(btAddressBean.getTo(), 16))) {

				isInclude = true;
			}
		}
		return isInclude;
	}

	/**
	 * MODE_PRIVATE replaces any existing btdevice.xml. Both streams are closed even if copying
	 * fails, so callers must not reuse inputStream.
	 */
	private static void saveLocalBtXml(Context context, InputStream inputStream)
			throws IOException {

		String filename = "btdevice.xml";
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		byte[] buffer = new byte[1024];
		int len = -1;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			out.close();
			inputStream.close();
		}
	}

}
