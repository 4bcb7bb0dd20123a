package com.ellafen.yolas;

/**
 * Class for exceptions related to Service interactions.
 * 
 */
public class ServiceException extends Exception {
	/**
	 * SerialVersionUID allows for consistent serialization of this exception
	 * across application versions. If we do not label a {@link Serializable} class with a
	 * serialVersionUID, when we make any changes to the object, the serialization format
	 * of the instances will change violating old versions of the application that may depend
	 * on the potentially serialized instances from other applications.
	 */
	private static final long serialVersionUID = -4163535236587624746L;
	
	/**
	 * Carries a message only, with no cause.
	 */
	public ServiceException(String arg0) {
		super(arg0);
	}
	/**
	 * Keeps e as the cause, so its stack trace is preserved, and uses e's toString as this
	 * exception's message.
	 */
	public ServiceException(Exception e) {
		super(e);
	}

}
