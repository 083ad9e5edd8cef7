package torn.omea.net;

/** Period of time in miliseconds; an empty period means no limit. */
public class TimePeriod{
	private final long miliseconds;
	private final boolean empty;

	public TimePeriod(){
		this.miliseconds = 0;
		this.empty = true;
	}
	public TimePeriod(long miliseconds){
		this.miliseconds = miliseconds;
		this.empty = false;
	}
	public boolean isEmpty(){
		return empty;
	}
	public long getMiliseconds(){
		return miliseconds;
	}
	/** Count of miliseconds to wait; no limit for an empty period. */
	public long getCount(){
		return empty ? Long.MAX_VALUE : miliseconds;
	}
}
