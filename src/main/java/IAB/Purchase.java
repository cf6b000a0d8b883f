/*
 * An unchanging pair of purchase JSON and base64 signature; FunyoursIabHelper builds one only
 * after the signature verifies.
 */
package IAB;

/**
 * A purchase as Google Play reports it: its JSON and the signature over that JSON.
 */
public class Purchase
{
	String m_OriginalJson;
	String m_Signature;

	Purchase(String originalJson, String signature)
	{
		m_OriginalJson = originalJson;
		m_Signature = signature;
	}

	public String getOriginalJson()
	{
		return m_OriginalJson;
	}

	public String getSignature()
	{
		return m_Signature;
	}
}
