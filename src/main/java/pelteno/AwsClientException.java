package pelteno;

/** Unchecked. An AWS client could not be created. */
public class AwsClientException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public AwsClientException(String message, Exception cause) {
		super(message, cause);
	}
}
