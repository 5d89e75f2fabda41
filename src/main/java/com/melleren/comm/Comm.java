/*
 * Keeps app.data.js, a script calling define with the app version and an anonymous id. InitFile
 * creates it once from the installed versionName and a fresh UUID, and writeData overwrites it, as
 * the updater does after a download.
 */
package com.melleren.comm;

import android.app.ActivityThread;
import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONObject;

public class Comm {

	public static byte[] getByte(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	public static void InitFile(String path) {
		new File(path).mkdirs();
		File dataFile = new File(path + "/app.data.js");
		// An existing file is left alone, so the anonymousId stays the same across starts.
		if (dataFile.exists()) {
			return;
		}
		try {
			Application app = ActivityThread.currentApplication();
			writeData(path, app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
					UUID.randomUUID().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeData(String path, String version, String guid) throws Exception {
		FileOutputStream out = new FileOutputStream(path + "/app.data.js");
		// For version 1.0 and guid g1 this writes define({"version":"1.0","anonymousId":"g1"});
		// which the tests read back.
		out.write(("define(" + new JSONObject().put("version", version).put("anonymousId", guid) + ");").getBytes());
		out.close();
	}
}
