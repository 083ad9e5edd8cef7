/*
 * Connects a client to a host and port over plain sockets and exchanges Java-serialized objects;
 * createConnection reports socket creation errors as OmeaIOException. Each SocketConnection owns
 * one socket and creates its object streams on the first read or write. It closes the socket on
 * any read or write failure other than a timeout; restart reopens the socket and drops both
 * streams so new ones are built. startUsing and stopUsing record the thread holding the
 * connection, and listenTo and say assert that the caller is that thread.
 */
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

public class DefaultClient extends GenericClient{

	public DefaultClient(String host, int port, int maxConn, GenericClient.Delegate delegate, Timeouts timeouts){
		super(host, port, maxConn, delegate, timeouts);
	}
	protected Connection createConnection(boolean forNewCalls) throws OmeaException{
		try{
			return new SocketConnection(forNewCalls);
		}catch(IOException e){
			throw new OmeaIOException(e);
		}
	}
	private class SocketConnection implements Connection{
		private Socket				socket;
		private ObjectInputStream	input = null;
		private ObjectOutputStream	output = null;
		private final boolean		forNewCalls;
		private Thread				current = null;
		private Exception			callStack = null;
		private User[]				authorizedUser = {null};

		public SocketConnection(boolean forNewCalls) throws IOException{
			this.forNewCalls = forNewCalls;
			initializeSocket();
		}
		private void initializeSocket() throws IOException{
			socket = SocketFactory.getDefault().createSocket(host, port);
			// Connections for new calls favour latency, then connection time; others favour
			// bandwidth and turn on TCP keep-alive.
			if(forNewCalls)
				socket.setPerformancePreferences(1, 2, 0);
			else
				socket.setPerformancePreferences(0, 0, 1);
			if(!forNewCalls)
				socket.setKeepAlive(true);
		}
		public void setListenTimeout(TimePeriod timeout) throws OmeaIOException{
			long miliseconds;
			// An empty period means wait forever (socket timeout 0); a non-empty period of 0 or
			// less becomes 1 ms, since 0 would also mean forever; larger values are clamped, e.g.
			// 3,000,000,000 ms becomes 2,147,483,647.
			if(timeout.isEmpty())
				miliseconds = 0;
			else{
				miliseconds = timeout.getMiliseconds();
				if(miliseconds<=0)
					miliseconds = 1;
			}
			try{
				socket.setSoTimeout(miliseconds>Integer.MAX_VALUE?Integer.MAX_VALUE:(int)miliseconds);
			}
			catch(SocketException e){
				throw new OmeaIOException(e);
			}
		}
		public TimePeriod getListenTimeout() throws OmeaIOException{
			try{
				int timeout = socket.getSoTimeout();
				return timeout==0?new TimePeriod():new TimePeriod(timeout);
			}
			catch(SocketException exc){
				throw new OmeaIOException(exc);
			}
		}
		public Object listenTo() throws OmeaIOException{
			assert current==Thread.currentThread();
			// Built on first read because the ObjectInputStream constructor blocks until it has
			// read the peer's stream header.
			if(input==null){
				try{
					input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				}catch(IOException e){
					throw new OmeaIOException(e);
				}
			}
			
			try{
				return input.readObject();
			}catch(SocketTimeoutException e){
				throw new OmeaIOTimeoutException(e);
			}catch(Exception e){
				tryFinish();
				throw new OmeaIOException(e);
			}
		}
		public void tryFinish(){
			if(socket.isClosed())
				return;
			try{
				socket.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		public void restart() throws IOException{
			tryFinish();
			initializeSocket();
			// The old streams belong to the closed socket; nulling them makes listenTo and say
			// build new ones, with new headers, on the new socket.
			input = null;
			output = null;
		}
		public boolean isRunning(){
			return !socket.isClosed();
		}
		public void startUsing(){
			assert current==null;
			current = Thread.currentThread(); 
			callStack = new Exception();
		}
		public void stopUsing(){
			assert current!=null;
			current = null;
			callStack = null;
		}
		public void setAuthorizedUser(User user){
			synchronized(authorizedUser){
				authorizedUser[0] = user;
			}
		}
		public User getAuthorizedUser(){
			synchronized(authorizedUser){
				return authorizedUser[0];
			}
		}
		public void say(Object object) throws OmeaIOException{
			assert current==Thread.currentThread();
			if(output==null){
				try{
					output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				}catch(IOException e){
					throw new OmeaIOException(e);
				}
			}
			
			try{
				// reset makes the stream forget objects written earlier, so an object sent again
				// is written in full with its current state rather than as a back-reference.
				output.reset();
				output.writeObject(object);
				output.flush();
			}catch(IOException e){
				tryFinish();
				throw new OmeaIOException(e);
			}
		}
	}
}
