/*
 * Supplies fixed timeouts: one minute for default calls, for waiting for a free call and for
 * listening without messages, ten seconds for authorization, five seconds for listen recall.
 */
package torn.omea.net;

/**
 * Implements default timeouts.
 */
public class DefaultTimeouts implements Timeouts{
	public static final TimePeriod	FIVE_SECONDS	= new TimePeriod(5000); 		// 5 s
	public static final TimePeriod	TEN_SECONDS		= new TimePeriod(10000);	// 10 s
	public static final TimePeriod	ONE_MINUTE		= new TimePeriod(60000);	// 1 min

	public TimePeriod defaultTimeout(){
		return ONE_MINUTE;
	}

	public TimePeriod authorizationTimeout(){
		return TEN_SECONDS;
	}

	public TimePeriod waitingForFreeCall(){
		return ONE_MINUTE;
	}

	public TimePeriod listenNoMessageTimeout(){
		return ONE_MINUTE;
	}

	public TimePeriod listenRecallTime(){
		return FIVE_SECONDS;
	}
}
