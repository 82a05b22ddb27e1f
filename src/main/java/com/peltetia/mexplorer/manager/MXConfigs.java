/*
 * Keeps the app's configuration in shared preferences behind one lazily created instance, with
 * typed getters and setters that each read or write one key through MXPreferenceConnector. On
 * construction it reads mexplorer_config.properties from the assets and copies the host, default
 * credentials, project and theme into the preferences, which also decides whether guess mode is
 * on. Session, project and profile entries are grouped so that cleanCredentitals can drop them
 * together. Each profile is stored as several keys suffixed with its name. Per-user general
 * settings live only in memory and exist only after loadUserSettings has run.
 */
package com.peltetia.mexplorer.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.model.MXGeneralSettings;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXProfile.MXImageQuality;
import com.peltetia.mexplorer.model.MXProfile.MXProfileType;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.util.MXEnum.MXGridType;
import com.peltetia.mexplorer.util.MXEnum.MXLoginMode;
import com.peltetia.mexplorer.util.MXEnum.MXTheme;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;
import com.peltetia.mexplorer.util.MXPreferenceConnector;
import com.peltetia.mexplorer.util.MXUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MXConfigs {

	/**
	 * Shared instance, set by sharedInstance or initWithAppContext; every later caller reuses it.
	 */
	protected static MXConfigs _instance;

	/**
	 * Context used for every preference read and write and for asset and resource lookups.
	 */
	private Context _context;
	/**
	 * Set to true by the constructor, so it records whether any instance has been built, whichever
	 * entry point built it.
	 */
	protected static boolean _isInitial;
	
	/**
	 * Stays null until loadUserSettings runs, so getUserSettings returns null before that.
	 */
	private MXGeneralSettings _generalSettings;
	public MXGeneralSettings getUserSettings() {
		return _generalSettings;
	}
	/**
	 * Builds a new settings object on each call, replacing any settings held for a previous user.
	 */
	public void loadUserSettings(String userId) {
		_generalSettings =  new MXGeneralSettings(_context);
		_generalSettings.loadSettings(userId);
	}

	/**
	 * The asset config is applied first, then the name and version keys are overwritten with fixed
	 * values on every construction.
	 */
	protected MXConfigs(Context context) {
		_context = context;
		 
		loadConfigFromAssets();
			
		seteXplorerName("MeXplorer");
		seteXplorerVersion("0.1");

		_isInitial = true;

		MXLog.Log(LogType.General, "Initial MXConfigs");
	}

	/**
	 * Lazily builds the instance from the application manager's context when none exists yet; this
	 * has no locking.
	 */
	public static MXConfigs sharedInstance() {
		if (_instance == null) {
			_instance = new MXConfigs(MXApplicationManager.sharedInstance()
					.getApplicationContext());
		}
		return _instance;
	}

	/**
	 * Does nothing once any constructor has run, including one triggered by an earlier
	 * sharedInstance call, so calling it after sharedInstance keeps the existing context.
	 */
	public static void initWithAppContext(Context context) {
		// Only create the instance once
		if (!_isInitial) {
			_instance = new MXConfigs(context);
		}
	}
	
	private void loadConfigFromAssets() {
		Resources resources = _context.getResources();
		AssetManager assetManager = resources.getAssets();
		// If the asset is missing or unreadable, the catch below runs before anything is written,
		// so all stored values keep what they held before.
		try (InputStream inputStream = assetManager.open("mexplorer_config.properties")) {
			Properties prop = new Properties();  
			prop.load(inputStream); 
			
			if (prop.containsKey("QTEST_HOST")) {
				String qtestHost = prop.getProperty("QTEST_HOST", "");
				// The saved host has to be read before setqTestHost overwrites it, otherwise the
				// comparison could never detect a change.
				String savedHost = getqTestHost();
				
				// Credentials are cleared only when a host was saved before and differs from the
				// new one. A first run with an empty saved host keeps whatever is stored.
				if (!TextUtils.isEmpty(savedHost) && 
						!TextUtils.equals(qtestHost, savedHost)) {
					//clean all credentitals
					cleanCredentitals();
				}
				setqTestHost(qtestHost);
				
				// This true can be reset to false by the username or password branches below, so
				// guess mode ends enabled only when all three of QTEST_HOST,
				// QTEST_DEFAULT_USER_NAME and QTEST_DEFAULT_PASSWORD are present.
				setGuessModeEnable(true);
			} else {
				//Disable guess login mode
				setGuessModeEnable(false);
			}
			
			if (prop.containsKey("QTEST_DEFAULT_USER_NAME")) {
				String defaultUserName = prop.getProperty("QTEST_DEFAULT_USER_NAME", "");
				setqTestDefaultUsername(defaultUserName);
			} else {
				setqTestDefaultUsername(null);
				setGuessModeEnable(false);
			}
			
			if (prop.containsKey("QTEST_DEFAULT_PASSWORD")) {
				String defaultPassword = prop.getProperty("QTEST_DEFAULT_PASSWORD", "");
				setqTestDefaultPassword(defaultPassword);
			} else {
				setqTestDefaultPassword(null);
				setGuessModeEnable(false);
			}
				
			// Both keys must be present. If only one is, no project is written and any previously
			// stored project stays.
			if (prop.containsKey("PROJECT_ID") && prop.containsKey("PROJECT_NAME")) {
				MXProject project = new MXProject();
				project.projectId = prop.getProperty("PROJECT_ID");
				project.name = prop.getProperty("PROJECT_NAME");
				setProject(project);
			}
			
			// Only the exact value "light" changes the theme. Any other value, or no key, leaves
			// the stored theme untouched instead of resetting it to dark.
			if (prop.containsKey("THEME") && prop.getProperty("THEME").equals("light")) {
				setTheme(MXTheme.MXThemeLight);
			}
			
			MXLog.Log(LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			MXLog.Log(LogType.General, "Load configuration");
			MXLog.Log(LogType.General, "QTEST_HOST: " + getqTestHost());
			MXLog.Log(LogType.General, "QTEST_DEFAULT_USER_NAME: " + getqTestDefaultUsername());
			// The password is logged as a fixed mask when set and as null otherwise, so its value
			// never reaches the log.
			MXLog.Log(LogType.General, "QTEST_DEFAULT_PASSWORD: " + (getqTestDefaultPassword() != null ? "******" : null));
			MXProject project = getProject();
			if (project != null) {
				MXLog.Log(LogType.General, "PROJECT_ID: " + project.projectId);
				MXLog.Log(LogType.General, "PROJECT_NAME: " + project.name);			
			}
			MXLog.Log(LogType.General, "THEME: " + getTheme().name());
			MXLog.Log(LogType.General, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		} catch (IOException e) {
			System.err.println("Failed to open config file. Load default value");
			e.printStackTrace();
		}	
	}

	public String getqTestHost() {
		return MXPreferenceConnector.readString(_context, "Q_TEST_HOST", "");
	}
	public void setqTestHost(String qTestHost) {
		MXPreferenceConnector.writeString(_context, "Q_TEST_HOST", qTestHost);
	}
	
	/**
	 * Defaults to false, which is also the value left when the config asset could not be read on a
	 * fresh install.
	 */
	public boolean isGuessModeEnable() {
		return MXPreferenceConnector.readBoolean(_context, "GUESS_MODE_ENABLE", false);
	}
	public void setGuessModeEnable(boolean enable) {
		MXPreferenceConnector.writeBoolean(_context, "GUESS_MODE_ENABLE", enable);
	}
	
	public String geteXplorerHost() {
		return MXPreferenceConnector.readString(_context, "EXPLORER_HOST", null);
	}
	public void seteXplorerHost(String eXplorerHost) {
		MXPreferenceConnector.writeString(_context, "EXPLORER_HOST", eXplorerHost);
	}
	
	public String getqTestDefaultUsername() {
		return MXPreferenceConnector.readString(_context, "Q_TEST_DEFAULT_USENAME", null);
	}
	public void setqTestDefaultUsername(String qTestDefaultUsername) {
		MXPreferenceConnector.writeString(_context, "Q_TEST_DEFAULT_USENAME", qTestDefaultUsername);
	}
	
	public String getqTestDefaultPassword() {
		return MXPreferenceConnector.readString(_context, "Q_TEST_DEFAULT_PASSWORD", null);
	}
	public void setqTestDefaultPassword(String qTestDefaultPassword) {
		MXPreferenceConnector.writeString(_context, "Q_TEST_DEFAULT_PASSWORD", qTestDefaultPassword);
	}
	
	public String getqTestUsername() {
		return MXPreferenceConnector.readString(_context, "QTEST_USERNAME", null);
	}
	public void setqTestUsername(String qTestUsername) {
		MXPreferenceConnector.writeString(_context, "QTEST_USERNAME", qTestUsername);
	}
	
	public String getqTestPassword() {
		return MXPreferenceConnector.readString(_context, "QTEST_PASSWORD", null);
	}
	public void setqTestPassword(String qTestPassword) {
		MXPreferenceConnector.writeString(_context, "QTEST_PASSWORD", qTestPassword);
	}
	
	public MXLoginMode getLoginMode() {
		// The mode is stored as its int value and mapped back through fromInt. Without a stored
		// value it falls back to the normal mode.
		return MXLoginMode.fromInt(MXPreferenceConnector.readInteger(_context, "LOGIN_MODE", MXLoginMode.MXLoginModeNormal.intValue()));
	}
	
	public void setLoginMode(MXLoginMode loginMode) {
		MXPreferenceConnector.writeInteger(_context, "LOGIN_MODE", loginMode.intValue());
	}
	
	public String geteXplorerName() {
		return MXPreferenceConnector.readString(_context, "MEXPLORER_NAME", null);
	}
	public void seteXplorerName(String eXplorerName) {
		MXPreferenceConnector.writeString(_context, "MEXPLORER_NAME", eXplorerName);
	}
	
	public String geteXplorerVersion() {
		return MXPreferenceConnector.readString(_context, "MEXPLORER_VERSION", null);
	}
	public void seteXplorerVersion(String eXplorerVersion) {
		MXPreferenceConnector.writeString(_context, "MEXPLORER_VERSION", eXplorerVersion);
	}
	
	public String getToken() {
		return MXPreferenceConnector.readString(_context, "NETWORK_TOKEN", null);
	}
	
	public void setToken(String token) {
		MXPreferenceConnector.writeString(_context, "NETWORK_TOKEN", token);
	}
	
	public String getTesterName() {
		return MXPreferenceConnector.readString(_context, "TESTER_NAME", null);
	}
	public void setTesterName(String testerName) {
		MXPreferenceConnector.writeString(_context, "TESTER_NAME", testerName);
	}
	
	public String getSessionTitle() {
		return MXPreferenceConnector.readString(_context, "SESSION_TITLE", null);
	}
	public void setSessionTitle(String title) {
		MXPreferenceConnector.writeString(_context, "SESSION_TITLE", title);
	}
	
	/**
	 * A project exists only when a non-empty ID is stored. The name may still be null if only the
	 * ID key is present.
	 */
	public MXProject getProject() {
		String projectId = MXPreferenceConnector.readString(_context, "PROJECT_ID", null);
		String projectName = MXPreferenceConnector.readString(_context, "PROJECT_NAME", null);
		
		MXProject project = null;
		if (!TextUtils.isEmpty(projectId)) {
			project = new MXProject();
			project.name = projectName;
			project.projectId = projectId;
		}
		return project;
	}
	
	/**
	 * Passing null removes both project keys in one editor commit, so getProject then returns
	 * null.
	 */
	public void setProject(MXProject project) {
		if (project != null) {
			MXPreferenceConnector.writeString(_context, "PROJECT_ID", project.projectId);
			MXPreferenceConnector.writeString(_context,  "PROJECT_NAME", project.name);
		} else {
			SharedPreferences pref = MXPreferenceConnector.getPreferences(_context);
			SharedPreferences.Editor editor = pref.edit();
			if (pref.contains("PROJECT_ID")) {
				editor.remove("PROJECT_ID");
			}
			if (pref.contains("PROJECT_NAME")) {
				editor.remove("PROJECT_NAME");
			}
			editor.commit();
		}
	}
	
	public float getBlurOpacity() {
		// Opacity defaults to 0.25 when nothing has been stored.
		return MXPreferenceConnector.readFloat(_context, "DEFAULT_OPACITY", 0.25f);
	}
	
	public void setBlurOpacity(float opacity) {
		MXPreferenceConnector.writeFloat(_context, "DEFAULT_OPACITY", opacity);	
	}

	public int getGridColor() {
		// The grid, shape and text colours all default to the mx_draw_red colour resource.
		return MXPreferenceConnector.readInteger(_context, "GRID_COLOR", _context.getResources().getColor(R.color.mx_draw_red));	
	}
	public void setGridColor(int color) {
		MXPreferenceConnector.writeInteger(_context, "GRID_COLOR", color);
	}
	
	public MXGridType getGridType() {
		int val = MXPreferenceConnector.readInteger(_context, "GRID_TYPE", MXGridType.NoGrid.intValue());
		return MXGridType.fromInt(val);		
	}
	public void setGridType(MXGridType gridType) {
		MXPreferenceConnector.writeInteger(_context, "GRID_TYPE", gridType.intValue());
	}
	
	public float getShapeLineWidth() {
		// The default is 2 dp converted to pixels for the current context. The stored value is
		// read back unconverted as pixels.
		return MXPreferenceConnector.readFloat(_context, "SHAPE_LINE_WIDTH", MXUtils.convertDpToPixel(_context, 2.0f));
	}
	/**
	 * Writes the same key that getShapeLineWidth reads.
	 */
	public void setBorderSize(float borderSize) {
		MXPreferenceConnector.writeFloat(_context, "SHAPE_LINE_WIDTH", borderSize);
	}

	public int getShapeColor() {
		return MXPreferenceConnector.readInteger(_context, "SHAPE_COLOR", _context.getResources().getColor(R.color.mx_draw_red));	
	}
	/**
	 * Writes the same key that getShapeColor reads.
	 */
	public void setBorderColor(int borderColor) {
		MXPreferenceConnector.writeInteger(_context, "SHAPE_COLOR", borderColor);
	}
	
	public int getTextColor() {
		return MXPreferenceConnector.readInteger(_context, "TEXT_COLOR", _context.getResources().getColor(R.color.mx_draw_red));
	}
	public void setTextColor(int color) {
		MXPreferenceConnector.writeInteger(_context, "TEXT_COLOR", color);
	}
	
	public float getFontSize() {
		return MXPreferenceConnector.readFloat(_context, "FONT_SIZE", 14.0f);
	}
	public void setFontSize(float fontSize) {
		MXPreferenceConnector.writeFloat(_context, "FONT_SIZE", fontSize);
	}
	
	public boolean getEditorTutorial() {
		// Defaults to false. The setter stores whether the tutorial has been viewed.
		return MXPreferenceConnector.readBoolean(_context, "SHOW_EDITOR_TUTORIAL", false);
	}
	
	public void setEditorTutorial(boolean isViewed) {
		MXPreferenceConnector.writeBoolean(_context, "SHOW_EDITOR_TUTORIAL", isViewed);
	}
	
	/**
	 * Clears the session token, password, host, project and session title. It then removes the
	 * three built-in profiles and the profile selection, so the next getSelectedProfile falls back
	 * to the regular profile and saves a fresh default for it.
	 */
	public void cleanCredentitals() {
		//Clear session and project information
		setqTestPassword(null);
		seteXplorerHost(null);
		setProject(null);
		setSessionTitle(null);
		setToken(null);
		
		//Clean profile information
		cleanProfile("MX_PROFILE_REGULAR_NAME");
		cleanProfile("MX_PROFILE_GAME_NAME");
		cleanProfile("MX_PROFILE_MANUAL_NAME");
		
		SharedPreferences.Editor editor = MXPreferenceConnector.getEditor(_context);
		editor.remove("SELECTED_PROFILE_NAME");	
		editor.commit();
	}
	
	//utilities
	public boolean hasCredentials() {
		// Only a non-empty token counts as having credentials. The username and password are not
		// checked.
		boolean result = true;
		if (TextUtils.isEmpty(getToken())) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Goes through getProfile, so reading the selection can also write a default profile to
	 * preferences.
	 */
	public MXProfile getSelectedProfile() {
		String profileName = getSelectedProfileName();
		return getProfile(profileName);
	}
	
	public MXProfile getProfile(String profileName) {
		SharedPreferences pref = MXPreferenceConnector.getPreferences(_context);
		
		MXProfile profile = null;
		// Keys are built as a prefix plus the profile name: for "MX_PROFILE_GAME_NAME" the
		// existence check uses "PROFILE_NAME_MX_PROFILE_GAME_NAME". Missing fields fall back to a
		// regular type, high quality, all flags true and a duration of 0.
		if (pref.contains("PROFILE_NAME_" + profileName)) {
			//Profile exists
			profile = new MXProfile();
			profile.setName(MXPreferenceConnector.readString(_context, "PROFILE_NAME_" + profileName, null));
			int profileType = MXPreferenceConnector.readInteger(_context, "PROFILE_TYPE_" + profileName, MXProfileType.MXProfileTypeRegular.intValue());
			profile.setType(MXProfileType.fromInt(profileType));
			int imageQuality = MXPreferenceConnector.readInteger(_context, "PROFILE_IMAGE_QUALITY_" + profileName, MXImageQuality.MXImageQualityHigh.intValue());
			profile.setImageQuality(MXImageQuality.fromInt(imageQuality));
			profile.setCaptureUserAction(MXPreferenceConnector.readBoolean(_context, "PROFILE_CAPTURE_ACTION_" + profileName, true));
			profile.setUpdateScreenOnStop(MXPreferenceConnector.readBoolean(_context, "PROFILE_UPDATE_IMAGE_ON_STOP_" + profileName, true));
			profile.setUpdateScreenOnTouch(MXPreferenceConnector.readBoolean(_context, "PROFILE_UPDATE_IMAGE_ON_TOUCH_" + profileName, true));
			profile.setCaptureScreenDuration(MXPreferenceConnector.readLong(_context, "PROFILE_CAPTURE_DURATION_" + profileName, 0L));
		} else {
			//Create new default profile
			profile = MXProfile.defaultProfileByName(profileName);
			//Save default profile
			saveProfile(profile); 
		}
		
		return profile;
	}
	
	public void saveProfile(MXProfile profile) {	
		// Every key is derived from the profile's own name, so getProfile finds the entry again
		// only under that name.
		String profileName = profile.getName();
		MXPreferenceConnector.writeString(_context, "PROFILE_NAME_" + profileName, profile.getName());
		MXPreferenceConnector.writeInteger(_context, "PROFILE_TYPE_" + profileName, profile.getType().intValue());
		MXPreferenceConnector.writeInteger(_context, "PROFILE_IMAGE_QUALITY_" + profileName, profile.getImageQuality().intValue());
		MXPreferenceConnector.writeBoolean(_context, "PROFILE_CAPTURE_ACTION_" + profileName, profile.isCaptureUserAction());
		MXPreferenceConnector.writeBoolean(_context, "PROFILE_UPDATE_IMAGE_ON_TOUCH_" + profileName, profile.isUpdateScreenOnTouch());
		MXPreferenceConnector.writeBoolean(_context, "PROFILE_UPDATE_IMAGE_ON_STOP_" + profileName, profile.isUpdateScreenOnStop());
		MXPreferenceConnector.writeLong(_context, "PROFILE_CAPTURE_DURATION_" + profileName, profile.getCaptureScreenDuration());
	}
	
	public void cleanProfile(String profileName) {
		// Removes the same seven keys that saveProfile writes, in a single commit. Names with no
		// stored entry are simply ignored.
		SharedPreferences.Editor editor = MXPreferenceConnector.getEditor(_context);
		editor.remove("PROFILE_NAME_" + profileName);	
		editor.remove("PROFILE_TYPE_" + profileName);
		editor.remove("PROFILE_IMAGE_QUALITY_" + profileName);
		editor.remove("PROFILE_CAPTURE_ACTION_" + profileName);
		editor.remove("PROFILE_UPDATE_IMAGE_ON_TOUCH_" + profileName);
		editor.remove("PROFILE_UPDATE_IMAGE_ON_STOP_" + profileName);
		editor.remove("PROFILE_CAPTURE_DURATION_" + profileName);	
		editor.commit();
	}
	
	public String getSelectedProfileName() {
		// Defaults to the regular profile name when no selection is stored, for example after
		// cleanCredentitals.
		return MXPreferenceConnector.readString(_context, "SELECTED_PROFILE_NAME", "MX_PROFILE_REGULAR_NAME");
	}
	public void setSelectedProfileName(String profileName) {
		MXPreferenceConnector.writeString(_context, "SELECTED_PROFILE_NAME", profileName);
	}
	
	public MXTheme getTheme() {
		// The theme is stored as an int. Without a stored value it is dark, which is why the
		// config asset only ever needs to switch it to light.
		int val =  MXPreferenceConnector.readInteger(_context, "THEME", MXTheme.MXThemeDark.intValue());
		return MXTheme.fromInt(val);
	}
	public void setTheme(MXTheme theme) {
		MXPreferenceConnector.writeInteger(_context, "THEME", theme.intValue());
	}
}
