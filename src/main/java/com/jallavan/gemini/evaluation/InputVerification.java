package com.jallavan.gemini.evaluation;

/**
 * This class was devised to carry the verification message to the user
 * when the user has submitted his plugin specific data.
 * 
 */
public class InputVerification {
	
	private boolean validInput;
	private String message;
	
	/**
	 * Returns true or false depending on what the implementor desired.  If this
	 * method returns false, the message returned by the getMessage method will be
	 * displayed to the user, informing the user why the input is incorrect.
	 * @return boolean
	 * 
	 */
	public boolean isValidInput(){
		
		return validInput;
		
	}
	
	/**
	 * Returns the message to display to the user, or a generic message
	 * if none was given.
	 * @return String
	 * 
	 */
	public String getMessage(){
		
		// A null message is replaced by a generic one, so callers can always show a non-null text.
		if(message == null){
			return "Your query string is invalid, please consult the directions for this plugin.";
		}else{
			return message;
		}
		
	}
	
	/**
	 * The constructor must define the parameters for this object, which are 
	 * for whether or not the user had input that met the plugin's requirements,
	 * and what their message to the user will be if it does not.
	 * 
	 */
	public InputVerification(boolean valid, String mess){
		
		// The message matters only when valid is false, where it explains the rejection to the
		// user.
		validInput = valid;
		message = mess;
		
	}

}
