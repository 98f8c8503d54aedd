/*
 * Holds one notification's fields as a Serializable value and manages files stored for
 * notification URLs. Static helpers map a URL's path to a file under the app's private
 * "notifications" directory and refuse any path that resolves outside it. The same mapping is used
 * to save, test for and delete that file, and deleteAllData removes the whole directory.
 * getManifest(key) treats the manifest string as a JSON object and looks up one key.
 */
package fr.norroto.library;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification implements Serializable{

	public static final int TYPE_NOTIFICATION = 0;

	private long id;
	private long id_server;

	private String id_message_google;
	private String title;
	private String date;
	private String url;
	private String name;
	private String manifest;
	private String type;
	private String body;

	public Notification(long id, long id_server, String id_message_google,
			String title, String date, String url, String name,
			String manifest, String type, String body) {
		super();
		this.id = id;
		this.id_server = id_server;
		this.id_message_google = id_message_google;
		this.title = title;
		this.date = date;
		this.url = url;
		this.name = name;
		this.manifest = manifest;
		this.type = type;
		this.body = body;
	}

	// Storage
	public static String storeLocation(Context context) {
		// This is the root of all stored notification data; the URL helpers and deleteAllData
		// resolve against it.
		return context.getFilesDir().getPath() + "/notifications";
	}

	/**
	 * The URL path is appended to the root, so "/a/b.png" maps to notifications/a/b.png. Both
	 * paths are made canonical before they are compared, so a path such as "/../x" that resolves
	 * outside the root throws IllegalArgumentException. A failure to resolve a path throws that
	 * exception too.
	 */
	public static String storePathForURL(Context context, URL url) {
		String filePath = storeLocation(context) + url.getPath();
		try {
			String base = new File(storeLocation(context)).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// The separator in the prefix test stops a sibling such as "notifications2" from
			// passing as inside the root.
			if (!target.equals(base) && !target.startsWith(base + File.separator)) {
				throw new IllegalArgumentException("URL path outside of notification storage: " + url);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return filePath;
	}

	public static boolean saveDataForURL(Context context, InputStream data, URL url) throws IOException {
		String filePath = storePathForURL(context, url);

		FileOutputStream fos = null;
		try {
			File file = new File(filePath);
			// Missing folders along the URL path are created first; otherwise opening the stream
			// would fail.
			file.getParentFile().mkdirs();
			file.createNewFile();

			byte[] buffer = new byte[1024];
			fos = new FileOutputStream(file);
			// The stream is copied in 1024-byte chunks until read returns -1. The input stream is
			// not closed here; that is left to the caller.
			while (true) {
				int size = data.read(buffer);
				if (size <= -1) {
					break;
				}
				fos.write(buffer, 0, size);
			}
			fos.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
		return false;
	}

	public static boolean dataExistsForURL(Context context, URL url) {
		String filePath = storePathForURL(context, url);
		File file = new File(filePath);
		return file.exists();
	}

	public static void deleteDataForURL(Context context, URL url) {
		String filePath = storePathForURL(context, url);
		deleteRecursive(new File(filePath));
	}

	public static void deleteAllData(Context context) {
		String path = storeLocation(context);
		deleteRecursive(new File(path));
	}

	/**
	 * Children are deleted before their directory, because File.delete fails on a directory that
	 * is not empty.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	public long getId() {
		return id;
	}

	public long getId_server() {
		return id_server;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getManifest() {
		return manifest;
	}

	public void setManifest(String manifest) {
		this.manifest = manifest;
	}

	/**
	 * The manifest is parsed again on each call. A string that is not valid JSON, or a missing
	 * key, is logged and gives null.
	 */
	public Object getManifest(String key) {
		try {
			JSONObject json = new JSONObject(manifest);
			return json.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getType() {
		return type;
	}

	public String getBody() {
		return body;
	}

}
