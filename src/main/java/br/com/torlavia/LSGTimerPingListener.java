/*
 * Timer task that, on each run, builds a successful message with process "messagePing" and sends
 * it through the principal given at construction.
 */
package br.com.torlavia;

import java.util.TimerTask;

public class LSGTimerPingListener extends TimerTask {

	private LSGPrincipal principal;
	
	public LSGTimerPingListener(LSGPrincipal principal) {
		super();
		this.principal = principal;
	}


	@Override
	public void run() {
		LSGMessage socketMessage = new LSGMessage();
		socketMessage.setSuccess(true);
		socketMessage.setProcess("messagePing");
		principal.doSendMessage(socketMessage);
	}

}
