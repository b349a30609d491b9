package br.com.torlavia;

import java.util.HashMap;
import java.util.Timer;

public class LSGTimerPing {
	
	/**
	 * Intervalo do ping em milissegundos
	 */
	private static final int TIMER_TIME = 1000 * 60 * 4;//4 minutos
	
	/**
	 * Timers por ID de mensagem
	 */
	private static HashMap<String, Timer> timers;
	
	/**
	 * The map is static, so all instances share one registry of timers keyed by message ID.
	 */
	public LSGTimerPing(){
		if(timers == null){
			timers = new HashMap<>();
		}
	}
	
	
	/**
	 * Registra um evento de ping, a cada X minutos pela conexão websocket
	 * indicada
	 * @param message Mensagem retornada 
	 */
	public void doRegisterPingEvent(LSGMessage message){
		//Listener
		LSGTimerPingListener listener = new LSGTimerPingListener(message.getPrincipal());
		//Timer
		Timer timer = new Timer(false);
		//agendando execução
		timer.scheduleAtFixedRate(listener, TIMER_TIME, TIMER_TIME);
		//Armazenando
		timers.put(message.getId(), timer);
	}
	
	/**
	 * Remove um evento ping
	 * @param idMessage ID da mensagem
	 */
	public void doUnRegisterPingEvent(String idMessage){
		// Cancelling ends the non-daemon timer thread. Otherwise it keeps the JVM alive and pings
		// every 240000 ms (4 minutes).
		if(timers.containsKey(idMessage)){
			timers.remove(idMessage).cancel();
		}
	}
}
