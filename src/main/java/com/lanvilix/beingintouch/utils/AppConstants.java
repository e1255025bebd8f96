package com.lanvilix.beingintouch.utils;

import java.util.ArrayList;

public class AppConstants {

	public enum SocialNetwork {
		FACEBOOK, TWITTER, INSTAGRAM
	}

	public enum ToggleState {
		ON, OFF
	}
	
	public enum AppScreen {
		ADD_POST,EDIT_PROFILE,SPLASH , SETTINGS , AUDITION
	}

	public static String applyJobTag = "ApplyJob";
	/**
	 * final fixes only the list reference. The contents are mutable state shared across the
	 * process, with no synchronization.
	 */
	public static final ArrayList<String> pickedPaths = new ArrayList<String>();
	
	public static boolean isBusy = false;
	
	public static String selectedVideoPath="";
	
	public static String galleryMediaType="";
	
	public static final ArrayList<String> pendingList = new ArrayList<String>();

	public static String draftPostText = "";
	public static String resumeFilePath = "";

	/**
	 * The web service every call goes to, ending in "/". The system property
	 * beingintouch.webservice.url points it elsewhere (runs and tests use the stand-in server).
	 */
	public static String getWebServiceUrl() {
		return System.getProperty("beingintouch.webservice.url", "https://www.service.example/admin/apis/v8/webservice/");
	}
}
