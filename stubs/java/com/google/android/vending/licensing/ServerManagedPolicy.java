// Stand-in for the licence client's server-managed policy: the licence server is not here, so
// there is no answer of its to keep.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
