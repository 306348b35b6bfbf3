package org.garnetra.updater.utils;

public class Constant {

	// The media player: its data lives in <external storage>/Android/data/<package>/files/.kodi
	public static final String MEDIA_PLAYER_PACKAGE = "org.xbmc.kodi";
	/**
	 * The local file name for whichever APK is fetched; both URLs save under it.
	 */
	public static final String MEDIA_PLAYER_FILE_NAME = "mediaplayer.apk";

	// Where the player's APK is served: below SDK 21, and for SDK 21 and up
	public static final String MEDIA_PLAYER_URL = "https://updates.example/app/master/mediaplayer.apk";
	public static final String MEDIA_PLAYER2_URL = "https://updates.example/app/master/mediaplayer2.apk";
	/**
	 * These codes pair with the two URLs above by name: 1 for the first, 2 for the second.
	 */
	public static final int MEDIA_PLAYER_VERSIONCODE = 1;
	public static final int MEDIA_PLAYER2_VERSIONCODE = 2;

	// Lengths of those APKs, used when the server gives none
	public static final int MEDIA_PLAYER_FILE_SIZE = 176;
	public static final int MEDIA_PLAYER2_FILE_SIZE = 178;

	/**
	 * Mutable app-wide statics; the two ids start empty, not null, until something sets them.
	 */
	public static int mWidth;
	public static int mHeight;
	public static String MacAddress = "";
	public static String DeviceID = "";
}
