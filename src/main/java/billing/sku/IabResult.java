/*
 * Carries a response code and message; zero alone counts as success, and any other code, from the
 * service or the helper, counts as failure.
 */
package billing.sku;

public class IabResult {
	public int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() { return response; }
	public boolean isSuccess() { return response == 0; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
