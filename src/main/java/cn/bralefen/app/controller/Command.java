/*
 * Describes one unit of queued work: a Runnable, an optional listener, a description and a
 * foreground flag. Each instance takes a sequence number from a counter shared by all instances
 * when it is constructed. Natural ordering puts foreground commands first and then orders by that
 * sequence, so commands of equal priority run in creation order.
 */
package cn.bralefen.app.controller;

import java.util.concurrent.atomic.AtomicInteger;

public class Command implements Comparable<Command>
{
	private Runnable runnable;
	private MessagingListener listener;
	private String description;
	private static AtomicInteger sequencing = new AtomicInteger(0);
	private boolean isForeground;
	/**
	 * Assigned once per construction from the shared atomic counter, so numbers stay distinct even
	 * when commands are created on different threads.
	 */
	int sequence = sequencing.getAndIncrement();
	
    public final static String PENDING_COMMAND_APPEND = "cn.bralefen.app.MessagingController.append";
    public final static String PENDING_COMMAND_SET_FLAG_BULK = "cn.bralefen.app.MessagingController.setFlagBulk";
    public final static String PENDING_COMMAND_SET_FLAG = "cn.bralefen.app.MessagingController.setFlag";
    public final static String PENDING_COMMAND_MARK_ALL_AS_READ = "cn.bralefen.app.MessagingController.markAllAsRead";
    public final static String PENDING_COMMAND_MOVE_OR_COPY_BULK = "cn.bralefen.app.MessagingController.moveOrCopyBulk";
    public final static String PENDING_COMMAND_MOVE_OR_COPY_BULK_NEW = "cn.bralefen.app.MessagingController.moveOrCopyBulkNew";
    public final static String PENDING_COMMAND_MOVE_OR_COPY = "cn.bralefen.app.MessagingController.moveOrCopy";
    public final static String PENDING_COMMAND_EMPTY_TRASH = "cn.bralefen.app.MessagingController.emptyTrash";
    public final static String PENDING_COMMAND_EXPUNGE = "cn.bralefen.app.MessagingController.expunge";
	@Override
	public int compareTo(Command other)
	{
		// A foreground command always sorts before a background one, whatever their sequence
		// numbers.
		if (other.isForeground && !isForeground)
		{
			return 1;
		}
		else if (!other.isForeground && isForeground)
		{
			return -1;
		}
		else
		{
			// Same priority: lower sequence comes first, e.g. sequences 3 and 5 give -2, so
			// command 3 precedes command 5.
			return sequence - other.sequence;
		}
	}
	
    public Runnable getRunnable() {
		return runnable;
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	public MessagingListener getListener() {
		return listener;
	}

	public void setListener(MessagingListener listener) {
		this.listener = listener;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isForeground() {
		return isForeground;
	}

	public void setForeground(boolean isForeground) {
		this.isForeground = isForeground;
	}

	public int getSequence() {
		return sequence;
	}

	/**
	 * Overwriting the sequence changes where this command sorts among commands of equal priority.
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
