// Stand-in for the analytics service's notification type: it keeps the name it is given.
package com.disneymobile.mocha;

public class NSNotification
{
	private final String name;

	private NSNotification(String name)
	{
		this.name = name;
	}

	public static NSNotification notificationWithNameAndObject(String name, Object object)
	{
		return new NSNotification(name);
	}

	public String name()
	{
		return name;
	}
}
