package net.sylerix.flip.engine;

/**
 * Specifies special processing flags for a message.
 * @see Message#setObject
 */

public class MessageRequest {
	/**
	 * Default state for message.
	 */
	public static final int NONE = 0;
	/**
	 * Specifies that the message and all directly related messages should be immediately removed from the Flip Factory.
	 * This includes any and all messages queued or distributed to the system after receiving the message in question.
	 * Related messages include clones of the message or its children.
	 * It does not include messages that were queued at a prior time, even if under the same session id,
	 * so long as the messages are unique copies queued individually.
	 */
	public static final int REMOVE = 1;
	/**
	 * Specifies that the message and all message that are children of this message should be paused.
	 */
	public static final int PAUSE = 2;
	/**
	 * Specifies that the message and all message that are children of this message should be resumed.
	 */
	public static final int RESUME = 3;
	
	/**
	 * Starts at NONE until the constructor sets it. The constructor accepts any int without
	 * checking it.
	 */
	private int request = 0;

	/**
	 * Specifies the special processing request for the message.
	 * @param request the request value enumerator.
	 */

	public MessageRequest(int request) {
		this.request = request;
	}

	/**
	 * Checks to see if message has requested processing state.
	 * @param state to check for.
	 * @return <code>true</code> if the request matches the given state.
	 */

	public boolean isType(int state) {
		// Exact match against one of the constants above. A request is only ever a single state,
		// never a combination.
		if (request == state)
			return true;
		else
			return false;
	}
}
