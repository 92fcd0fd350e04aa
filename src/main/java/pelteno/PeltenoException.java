/*
 * Unchecked exception that carries an application error message and, optionally, the exception
 * that caused it.
 */
package pelteno;

/**
 * 
 * Unchecked exception for application errors
 * 
 */
public class PeltenoException extends RuntimeException {

	static final long serialVersionUID	=	1L;
	
	public PeltenoException(String message) {
		super(message);
	}
	
	public PeltenoException(String message, Exception e) {
		super(message,e);
	}


}
