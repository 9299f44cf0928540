/*
 * Walks every nested class of R by reflection. For each field, it checks that the id resolves back
 * to the field's name and to its class's type name, and that every drawable id loads.
 */
package mpp.JellyCar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void everyIdOfTheCommittedRNamesItsResourceAndEveryDrawableLoads() throws IllegalAccessException
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses())
			for (Field field : type.getFields())
			{
				// Static int fields are read with a null owner.
				int id = field.getInt(null);
				assertEquals(field.getName(), resources.getResourceEntryName(id));
				// The field name is the failure message, so a mismatch names its entry.
				assertEquals(field.getName(), type.getSimpleName(), resources.getResourceTypeName(id));
				if (type == R.drawable.class)
					assertNotNull(field.getName(), resources.getDrawable(id, null));
			}
	}
}
