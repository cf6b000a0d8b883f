/*
 * Pairs a billing response code with a log message; success means exactly code 0, so every other
 * code, positive from the service or negative from the helper, counts as failure.
 */
package IAB;

/**
 * The outcome of a billing call: a response code of Google Play's billing service (0 is OK) or
 * one of the helper's own negative codes, with a message for the log.
 */
public class FunyoursIabResult
{
	int m_Response;
	String m_Message;

	public FunyoursIabResult(int response, String message)
	{
		m_Response = response;
		m_Message = message;
	}

	public boolean isSuccess()
	{
		return m_Response == FunyoursIabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	@Override
	public String toString()
	{
		return "IabResult: " + m_Message + " (response " + m_Response + ")";
	}
}
