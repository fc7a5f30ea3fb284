/*
 * Builds a support zip for the slideshows on this device. A fresh temporary directory collects a
 * copy of every slideshow's definition file, plus its backup when one exists, alongside a
 * device.txt report. The report holds the device description, year class, installation id,
 * signed-in email and some ad and trial preference values. The directory is then zipped to zipDest
 * and the same path is returned. The temporary directory is deleted in the finally block, so it is
 * removed even when a copy, write or zip step throws; the IOException still reaches the caller.
 */
package com.ixneren.slideshow;

import android.content.Context;

import com.facebook.device.yearclass.YearClass;
import com.google.firebase.auth.FirebaseUser;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.InstallationId;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Diagnostics {

	public static String createDiagnosticsZip(Context context, String zipDest) throws IOException {
		File tempDir = null;
		try {
			tempDir = FileUtil.createTempDirectory(null);
			List<String> slideshows = Files.listSlideshows(context, null);
			String tempDirPath = tempDir.getAbsolutePath();
			for (String shortName : slideshows) {
				String slideshowDir = Files.getSlideshowDir(context, shortName);
				String defPath = Files.getSlideshowFilePath(slideshowDir);
				// The backup path is the definition path with ".1" appended. It is copied only if
				// it exists, while the definition itself is copied without a check.
				String bakPath = defPath + '.' + 1;

				// Copies are named after each slideshow's short name, so every slideshow gets its
				// own entries in the flat temp directory.
				String copyDefPath = FileUtil.joinPaths(tempDirPath, shortName + ".def");

				FileUtil.copyFilePath(defPath, copyDefPath);

				if (FileUtil.fileExists(bakPath)) {
					String copyBakPath = FileUtil.joinPaths(tempDirPath, shortName + ".1");
					FileUtil.copyFilePath(bakPath, copyBakPath);
				}
			}

			String devicePath = FileUtil.joinPaths(tempDirPath, "device.txt");
			StringBuilder deviceInfoSb = new StringBuilder(AndroidUtil.getDeviceDescription(context));
			deviceInfoSb.append("\nYear class: ").append(YearClass.get(context));
			deviceInfoSb.append("\nSupport Tag: ").append(InstallationId.getInstallationId(context));
			FirebaseUser u = Authentication.getCurrentUser();
			// When nobody is signed in, the report shows "n/a" instead of failing on a null user.
			String email = u == null ? "n/a" : u.getEmail();
			deviceInfoSb.append("\nLogged-in as: ").append(email);

			Prefs prefs = Prefs.getInstance(context);
			deviceInfoSb.append("\nIEOP: ").append(prefs.shouldShowAds());
			deviceInfoSb.append("\nTrial start: ").append(prefs.getSessionStartTime()).append(" ended: ").append(prefs.isAdFreeInTrial());

			FileUtil.writeStringToFile(devicePath, deviceInfoSb.toString());

			FileUtil.zipPaths(zipDest, tempDirPath);

		} finally {
			if (tempDir != null) {
				FileUtil.deleteRecursively(tempDir);
			}
		}

		return zipDest;

	}
}
