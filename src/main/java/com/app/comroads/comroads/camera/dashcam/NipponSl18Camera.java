/*
 * Manages a dashcam by sending numbered commands as HTTP queries to a fixed address and reading
 * status text from the first Function element of each reply with Jsoup. The date-then-time sync
 * and the two-step recording start each stop at the first step whose status isn't "0". The segment
 * length is fetched once and cached in cachedDuration. parseTimestamp turns a file name of the
 * form yyyyMMdd_HHmmss plus an extension into a Date, and the remaining overrides return fixed
 * directories, suffixes and a display name.
 */
package com.app.comroads.comroads.camera.dashcam;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import logging.core.Logger;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class NipponSl18Camera extends CameraType {

	/**
	 * -1 marks "not fetched"; only a derived value other than -1 is stored, so failures leave the
	 * next call to query again.
	 */
	private int cachedDuration = -1;

	public NipponSl18Camera() {
		super();
	}

	public NipponSl18Camera(final String ssid) {
		super(ssid);
	}

	@Override
	public boolean syncTime() {
		// Formatting one Date twice keeps the date and time strings consistent with each other.
		final Date currentDate = new Date();
		final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
		final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		final String dateStr = dateFormat.format(currentDate);
		final String timeStr = timeFormat.format(currentDate);

		String status;
		final String cmdUrl = CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3005&str=" + dateStr;
		try {
			final Connection connection = Jsoup.connect(cmdUrl);
			final Document doc = connection.get();

			Logger.log("Parsing sync document");
			final Elements functions = doc.select("Function");
			// An empty reply is rejected here before any status is read.
			if (functions.isEmpty()) {
				Logger.warn("doc sync empty");
				return false;
			}
			status = functions.get(0).select("status").text();
		} catch (IOException e) {
			Logger.logError(e, "doc sync parsing");
			return false;
		}

		if (status.equals("0")) {
			final String cmdUrl2 = CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3006&str=" + timeStr;
			try {
				final Connection connection = Jsoup.connect(cmdUrl2);
				final Document doc = connection.get();

				Logger.log("Parsing time set document");
				// No empty check here: eq(0) on an empty selection gives "", so the method returns
				// false.
				status = doc.select("Function").eq(0).select("status").text();
			} catch (IOException e) {
				Logger.logError(e, "doc time set parsing");
				return false;
			}
			
			Logger.log("status = %s", status);
			return status.equals("0");
		}

		return false;
	}

	@Override
	public List<String> getDirectories() {
		// A front-video folder and a lock folder are both returned.
		return Arrays.asList("/CARDV/MOVIE/FRONT", "/CARDV/LOCK");
	}

	@Override
	public boolean startRecording() {
		String status;

		final String cmdCamera = CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3010&par=1";
		try {
			final Connection connection = Jsoup.connect(cmdCamera);
			final Document doc = connection.get();

			Logger.log("Parsing camera connect document");
			final Elements functions = doc.select("Function");
			if (functions.isEmpty()) {
				Logger.warn("doc camera format SD  empty");
				return false;
			}
			status = functions.get(0).select("status").text();
		} catch (IOException e) {
			Logger.logError(e, "doc camera format SD  parsing");
			return false;
		}

		// The second command is sent only after the first one reported "0"; otherwise the final
		// check fails on the first status.
		if (status.equals("0")) {
			final String cmdMovie = CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=2001&par=1";
			try {
				final Connection connection = Jsoup.connect(cmdMovie);
				final Document doc = connection.get();

				Logger.log("Parsing camera connect document");
				final Elements functions = doc.select("Function");
				if (functions.isEmpty()) {
					Logger.warn("doc camera movie record");
					return false;
				}
				status = functions.get(0).select("status").text();
			} catch (IOException e) {
				Logger.logError(e, "doc camera format SD  parsing");
				return false;
			}
		}
		
		return status.equals("0");
	}

	@Override
	public int getSegmentDuration() {
		if (cachedDuration != -1)
			return cachedDuration;

		// A style of "1" selects segmentDurations[1] = 1, giving 1 * 60 = 60, which is then
		// cached.
		final int segmentDurations[] = { 0, 1, 3, 5, 10 };

		int duration = -1;
		int indx = -1;
		String style = "";
		Logger.log("Get Camera directory");

		try {
			final Connection connection = Jsoup.connect(CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3014");
			final Document doc = connection.get();
			final Elements functions = doc.select("Function");

			for (int i = 0; i < functions.size(); ++i) {
				if (functions.isEmpty()) {
					Logger.warn("doc camera movie record");
					return -1;
				}

				final Elements status = functions.get(0).select("status");
				final Elements cmd = functions.get(0).select("Cmd");

				status.text();
				// Take the status that belongs to command 2003
				for (int j = 0; j < cmd.size(); ++j) {
					// The status for command 2003 is found by the position of its Cmd element.
					if (cmd.get(j).text().equals("2003")) {
						style = status.get(j).text();
						break;
					}
				}

				// With no match, style stays empty and duration remains -1, which is returned
				// without caching.
				if (!style.equals("")) {
					indx = Integer.parseInt(style);
					duration = segmentDurations[indx] * 60;
				}
			}
		} catch (IOException e) {
			Logger.logError(e, "doc get status");
			// Returns 60 after a failed fetch, without caching it.
			return 60;
		}

		cachedDuration = duration;
		return duration;
	}

	@Override
	public Date parseTimestamp(final String line) {
		// Splitting on a literal dot and keeping the first part drops the extension; a name with
		// no dot is parsed whole.
		final String[] tokens = line.split("\\.");
		final DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		Date retVal;
		try {
			// Any parse failure, including an empty line, is logged and turns into a null return.
			retVal = formatter.parse(tokens[0]);
		} catch (Exception e) {
			retVal = null;
			Logger.logException(e);
		}
		return retVal;
	}

	@Override
	public CameraType.SdCardStatus getSdCardStatus() throws IOException {
		final String urlSDcrad = CameraType.url("http://192.168.1.254") + "/?custom=1&cmd=3024";
		final Elements functionSD;

		final Connection connectionSDcard = Jsoup.connect(urlSDcrad);
		final Document docSDcard = connectionSDcard.get();
		functionSD = docSDcard.select("Function");

		// Only status "0" with a value of 0, 1 or 2 maps to an SdCardStatus; every other reply
		// ends in a message-less IOException.
		if (functionSD.get(0).select("status").text().equals("0")) {
			final String sdvalue = functionSD.get(0).select("value").text();
			switch (sdvalue) {
			case "0":
				return SdCardStatus.SdCardRemoved;
			case "1":
				return SdCardStatus.SdCardInserted;
			case "2":
				return SdCardStatus.SdCardLocked;
			}
		}

		throw new IOException();
	}

	@Override
	public String getVideoExtension() {
		return ".MP4";
	}

	@Override
	public String getEventExtension() {
		// Ends in ".MP4", so event files also carry the video extension.
		return "A.MP4";
	}

	@Override
	public String getPassword() {
		return "12345678";
	}

	@Override
	public String toString() {
		return "Nippon SL18";
	}
}
