/*
 * Keeps the REST target domain in a private SharedPreferences file, together with the app version
 * code that stored it and a first-login timestamp, and caches the domain in a static field.
 * storeDomain writes all three values and sets the cache. getDomain and hasDomain read the cache
 * first and fall back to the file. reset compares the stored version code with the build's; on a
 * difference it either keeps the domain and updates the version, or clears the whole file and the
 * cache.
 */
package com.galvevik.vera.core.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvevik.vera.BuildConfig;
import com.galvevik.vera.core.domain.CapabilitiesAndVersionSync;
import com.galvevik.vera.core.rest.RestTarget;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.OnBoardingHandler;

public class Domain {

	private static final String KEY_FIRST_LOGIN_TIMESTAMP = "tFirstLogin";
	private static final String KEY_STORAGE_FILE_DOMAIN = "domain-storage";
	private static final String KEY_TARGET_DOMAIN = "tdomain";
	private static final String KEY_CURRENT_VERSION = "domainVersion";

	/**
	 * Process-wide cache of the domain. Null means either not loaded yet or nothing stored, so
	 * getDomain rereads the file on each call until a value is found.
	 */
	private static String DOMAIN = null;

	
	/**
	 * Storing the version code here lets reset treat a later launch of the same build as
	 * unchanged. The first-login timestamp is overwritten on every store, not only the first.
	 */
	public static void storeDomain(Context appContext, String domainToStore) {
		SharedPreferences settings = appContext.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);
		final SharedPreferences.Editor edit = settings.edit();
		edit.putString(KEY_TARGET_DOMAIN, domainToStore);
		edit.putInt(KEY_CURRENT_VERSION, BuildConfig.VERSION_CODE);
		edit.putLong(KEY_FIRST_LOGIN_TIMESTAMP, System.currentTimeMillis());
		edit.apply();
		DOMAIN = domainToStore;
		Logger.i("Store DOMAIN : " + domainToStore + "/ Version " + BuildConfig.VERSION_CODE);
		CrashlyticsUtils.setDomainKey(domainToStore);
	}

	public static String getDomain(Context appContext) {
		if (DOMAIN != null) {
			return DOMAIN;
		}
		final SharedPreferences settings = appContext.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);
		if (settings.contains(KEY_TARGET_DOMAIN)) {
			DOMAIN = settings.getString(KEY_TARGET_DOMAIN, null);
			Logger.i("DOMAIN : " + DOMAIN);
		} else {
			Logger.w("Unknow REST DOMAIN cannot init. Logout ? ");
		}
		return DOMAIN;
	}

	public static boolean hasDomain(Context appContext) {
		return getDomain(appContext) != null;
	}

	
	public static boolean reset(Context appContext) {
		final SharedPreferences settings = appContext.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE);
		//check the version code
		if (BuildConfig.VERSION_CODE != settings.getInt(KEY_CURRENT_VERSION, 0)) {
			Logger.i("Different version code detected. " + BuildConfig.VERSION_CODE);
			// Automated sync is switched off and then on, in that order, so it ends up enabled for
			// the new build.
			CapabilitiesAndVersionSync.setAutomatedSync(appContext, false);
			CapabilitiesAndVersionSync.setAutomatedSync(appContext, true);
			OnBoardingHandler.reset(appContext);

			//deeper check on target domain
			final String currentTargetDomain = settings.getString(KEY_TARGET_DOMAIN, null);
			boolean isReset = true;
			if (currentTargetDomain != null) {
				// Only a stored domain equal, ignoring case, to one of RestTarget.BASE_URL
				// survives a version change. In that case only the version is rewritten, and a
				// missing first-login timestamp is filled with the current time.
				for (String domain : RestTarget.BASE_URL) {
					if (currentTargetDomain.equalsIgnoreCase(domain)) {
						Logger.d("Target domain remains same. No reset. update version only.");
						isReset = false;
						settings.edit().putInt(KEY_CURRENT_VERSION, BuildConfig.VERSION_CODE).apply();
						if (!settings.contains(KEY_FIRST_LOGIN_TIMESTAMP)) {
							settings.edit().putLong(KEY_FIRST_LOGIN_TIMESTAMP, System.currentTimeMillis()).apply();
						}
						break;
					}
				}
			}
			if (isReset) {
				resetDomain(appContext);
				return true;
			}
		}
		// Reached when the version matches or the domain was kept; after a reset the method
		// returns before this call.
		CrashlyticsUtils.setDomainKey();
		return false;
	}

	/**
	 * Returns 0 when no timestamp is stored, which includes right after resetDomain has cleared
	 * the file.
	 */
	public static long getFirstLoginTimestamp(Context appContext) {
		return appContext.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE).getLong(KEY_FIRST_LOGIN_TIMESTAMP, 0);
	}


	/**
	 * Clears every key in the file, not only the domain, so the version code and first-login
	 * timestamp go too. The cache is nulled so the next getDomain rereads the file.
	 */
	private static void resetDomain(Context appContext) {
		appContext.getSharedPreferences(KEY_STORAGE_FILE_DOMAIN, Context.MODE_PRIVATE).edit().clear().apply();
		Logger.i("DOMAIN has been cleared.");
		DOMAIN = null;
	}
}
