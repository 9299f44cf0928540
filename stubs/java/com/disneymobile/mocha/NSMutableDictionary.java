// Stand-in for the analytics service's dictionary of event details.
package com.disneymobile.mocha;

import java.util.HashMap;

public class NSMutableDictionary extends HashMap<String, Object>
{
}
