package com.jallavan.gemini;

/**
 * This class is needed to transfer user information
 * between the QM and the listener.
 *
 */
public class OutputShuttle {

	/**
	 * The system message is null when the one-argument constructor is used.
	 */
	private String message;
	private String sysMessage;
	private OutputType type;
	
	public String getSystemMessage() { return sysMessage; }
	
	public String getMessage() { return message; }
	
	public OutputType getType() { return type; } 
	
	/**
	 * Use this to create an output object.
	 * @param msg
	 * @param type
	 */
	protected OutputShuttle(String msg, OutputType type, String systemMsg) {
		message = msg;
		this.type = type;
		sysMessage = systemMsg;
  }

	/**
	 * Automatically sets the OutputType to OutputType.NORMAL_MSG.
	 * @param msg
	 */
	protected OutputShuttle(String msg) {
		message = msg;
		this.type = OutputType.NORMAL_MSG;
	}
	
	/**
	 * Class used to define different types of output.
	 *
	 */
	public static class OutputType {
		/** What we'll use most of the time */
		public static final OutputType NORMAL_MSG = new OutputType(0);
		/** Error/bad-news messages go here */
		public static final OutputType WARNING_MSG = new OutputType(1);
		/**
		 * Marks the message sent when no seed addresses could be obtained.
		 */
		public static final OutputType NO_SEED_ADDR = new OutputType(2);
		
		/**
		 * Ordinal value; compare instances by identity.
		 */
		private final int type;
		
		private OutputType(int type) {
			this.type = type;
		}
	}
}
