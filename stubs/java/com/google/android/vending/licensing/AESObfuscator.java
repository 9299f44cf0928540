// Stand-in for the licence client's obfuscator of stored answers: with no licence server, nothing
// is stored.
package com.google.android.vending.licensing;

public class AESObfuscator
{
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
