package vkc.external;

/**
 * A failure of the external API, told by its error code: 1 the root category names no template
 * workspace, 2 the login was refused.
 */
public class VKCExternalException extends Exception {

	private int errorCode;

	public VKCExternalException(int errorCode) {
		super("VKC external error " + errorCode);
		this.errorCode = errorCode;
	}

	public VKCExternalException(int errorCode, Throwable cause) {
		super("VKC external error " + errorCode, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
