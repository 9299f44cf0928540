// Stand-in for the vendor SDK's event-queue activity (not available here). JellyCar3Activity uses
// nothing of it beyond what android.app.Activity has.
package com.nvidia.devtech;

import android.app.Activity;

public class NvEventQueueActivity extends Activity
{
}
