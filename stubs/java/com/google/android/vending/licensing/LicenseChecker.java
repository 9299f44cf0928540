// Stand-in for the licence client and, behind it, the store's licence server, which is not here.
// It stands for a server that always refuses: every check is answered NOT_LICENSED.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
