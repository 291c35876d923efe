/*
 * Debug mode is on only when the environment variable TA_SIGNER_DEBUG is exactly "true".
 */
package stc.client;

public class ClientVersion {

	public static boolean getDebugModeFlag() {
		return "true".equals(System.getenv("TA_SIGNER_DEBUG"));
	}
}
