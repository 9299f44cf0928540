// Stand-in for the licence client's callback interface, with the error codes Licensor names.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback
{
	public static final int ERROR_INVALID_PACKAGE_NAME = 1;
	public static final int ERROR_NON_MATCHING_UID = 2;
	public static final int ERROR_NOT_MARKET_MANAGED = 3;
	public static final int ERROR_CHECK_IN_PROGRESS = 4;
	public static final int ERROR_INVALID_PUBLIC_KEY = 5;
	public static final int ERROR_MISSING_PERMISSION = 6;

	public void allow(int reason);

	public void dontAllow(int reason);

	public void applicationError(int errorCode);
}
