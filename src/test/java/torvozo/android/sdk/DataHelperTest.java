/*
 * Checks the round trip of DataHelper's encrypt and decrypt: the leading "*" is dropped on
 * decrypt, another key throws, and a null key works both ways.
 */
package torvozo.android.sdk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
	@Test
	public void decryptsOnlyWithTheSameKeyLessTheLeadingStar() throws Exception {
		String saved = DataHelper.encrypt("*101:2,102:1", "device-1");
		assertFalse(saved.contains("101"));
		assertEquals("101:2,102:1", DataHelper.decrypt(saved, "device-1"));
		try {
			DataHelper.decrypt(saved, "device-2");
			fail("decrypted with another key");
		} catch (Exception expected) {
		}
		assertEquals("101:1", DataHelper.decrypt(DataHelper.encrypt("*101:1", null), null));
	}
}
