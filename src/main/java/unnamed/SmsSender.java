package unnamed;

import javax.wireless.messaging.MessageConnection;

/**
 * 短信发送任务：在新线程中把发送结果交给回调对象
 */
public final class SmsSender implements Runnable
{
	private String phoneNumber = "123456789";
	private String label = "\u53d1\u9001";
	private MessageConnection messageConnection = null;
	private Config2 callback;

	/**
	 * index is not used. The send runs on a new thread, so the callback is called off the caller's
	 * thread.
	 */
	public final void startSending(Config2 callback, int index, String phoneNumber, String label)
	{
		this.callback = callback;
		this.phoneNumber = phoneNumber;
		this.label = label;
		new Thread(this).start();
	}

	private byte getMessageType()
	{
		return 1;
	}

	/**
	 * The result passed to the callback is always 1.
	 */
	public final void run()
	{
		callback.onSendResult(getMessageType());
	}
}
