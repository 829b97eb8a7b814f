package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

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

	/**
	 * Sends the text to the number over sms:// and passes the number of messages sent to the
	 * callback: 1 on success, 0 when opening or sending fails.
	 */
	public final void run()
	{
		int sent = 0;
		try
		{
			messageConnection = (MessageConnection) Connector.open("sms://" + phoneNumber);
			TextMessage message = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(label);
			messageConnection.send(message);
			sent = 1;
			messageConnection.close();
		}
		catch (Exception e)
		{
		}
		callback.onSmsSent(sent);
	}
}
