/*
 * Holds the verified purchases collected by FunyoursIabHelper's inventory query, and renders them
 * as text with the JSON and signature joined by a semicolon.
 */
package IAB;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the player owns whose signatures verified.
 */
public class Inventory
{
	List<Purchase> m_Purchases = new ArrayList<Purchase>();

	/** Each purchase as originalJson;signature, one to a line. */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (Purchase p : m_Purchases)
		{
			// A newline goes before every entry but the first, so one purchase gives a single line
			// and no purchases give an empty string.
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(p.getOriginalJson()).append(';').append(p.getSignature());
		}
		return sb.toString();
	}
}
