/*
 * Accepts client sockets on a port and wraps each in a SocketConnection that exchanges
 * Java-serialized objects, with incoming classes checked by PEER_CLASSES. open must run before
 * listenTo or say, because it builds both object streams. close runs on demand and after any read
 * or write failure other than a timeout; it closes the socket and streams and nulls them, so later
 * calls throw. Reads and writes lock the stream itself rather than the connection, so close is not
 * held up by a pending read.
 */
package torn.omea.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ServerSocketFactory;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

public class DefaultServer extends GenericServer{
	/** A peer may send the JDK's value classes and the classes outside the JDK (Omea's and its caller's) */
	private static final ObjectInputFilter PEER_CLASSES = ObjectInputFilter.Config.createFilter(
		"java.lang.*;java.util.*;java.math.*;java.sql.*;java.time.*;!java.**;!javax.**;!jdk.**;!sun.**;!com.sun.**");
	private ServerSocket serverSocket;
	
	public DefaultServer(int port, GenericServer.Delegate authorizer) throws OmeaException{
		super(port, authorizer);
	}
	protected void initializeServer() throws OmeaException{
		try{
			serverSocket = ServerSocketFactory.getDefault().createServerSocket(port);
		}catch(IOException e){
			throw new OmeaException(e);
		}
	}
	protected void shutdownServer(){
		try{
			// Closing the server socket makes an accept blocked in acceptCall fail, which surfaces
			// as OmeaException.
			serverSocket.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		serverSocket = null;
	}
	protected ServerConnection acceptCall() throws OmeaException{
		try{
			return new SocketConnection(serverSocket.accept());
		}catch(IOException e){
			throw new OmeaException(e);
		}
	}

	private class SocketConnection extends ServerConnection{
		private final Socket socket;
		private ObjectInputStream	input = null;
		private ObjectOutputStream	output = null;

		public SocketConnection(Socket socket){
			this.socket = socket;
			// The same hashCode appears in the Connection closed messages, tying log lines to one
			// connection.
			System.out.println("Accepted connection: " + hashCode());
		}
		public synchronized void open() throws OmeaIOException{
			try{
				// The input stream is opened first, and its constructor blocks until the peer's
				// stream header arrives; the filter must be set before any object is read.
				input = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
				input.setObjectInputFilter(PEER_CLASSES);
				output = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			}catch(IOException e){
				// Nulling both makes a half-opened connection look closed to listenTo and say.
				input = null;
				output = null;
				throw new OmeaIOException(e);
			}
			super.open();
		}
		public synchronized void close(){
			super.close();
			if(socket!=null){
				try{
					socket.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			if(input!=null)
				try{
					input.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			if(output!=null)
				try{
					output.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			input = null;
			output = null;
		}
		public synchronized void setListenTimeout(TimePeriod timeout) throws OmeaIOException{
			long miliseconds;
			if(timeout.isEmpty())
				miliseconds = 0;
			else{
				miliseconds = timeout.getMiliseconds();
				if(miliseconds<=0)
					miliseconds = 1;
			}
			try{
				// Empty means no timeout (0), a non-empty period of 0 or less becomes 1 ms, and
				// values above Integer.MAX_VALUE are clamped.
				socket.setSoTimeout(miliseconds>Integer.MAX_VALUE?Integer.MAX_VALUE:(int)miliseconds);
			}
			catch(SocketException exc){
				throw new OmeaIOException(exc);
			}

		}
		public synchronized TimePeriod getListenTimeout() throws OmeaIOException{
			try{
				int timeout = socket.getSoTimeout();
				return timeout==0?new TimePeriod():new TimePeriod(timeout);
			}
			catch(SocketException exc){
				throw new OmeaIOException(exc);
			}
		}
		public Object listenTo() throws OmeaIOException{
			final ObjectInputStream input;
			// Only the field copy happens under this lock; the read itself does not, so close can
			// still close the socket and end a blocked read.
			synchronized(this){
				input = this.input;
			}
			if(input==null)
				throw new OmeaIOException("Connection closed "+hashCode());
			
			try{
				synchronized(input){
					return input.readObject();
				}
			}catch(SocketTimeoutException e){
				throw new OmeaIOTimeoutException(e);
			}catch(Exception e){
				close();
				throw new OmeaIOException(e);
			}
		}
		public void say(Object data) throws OmeaIOException{
			final ObjectOutputStream output;
			synchronized(this){
				output = this.output;
			}
			if(output==null)
				throw new OmeaIOException("Connection closed "+hashCode());
			
			try{
				synchronized(output){
					output.reset();
					output.writeObject(data);
					output.flush();
				}
			}catch(IOException e){
				close();
				throw new OmeaIOException(e);
			}
		}
	}
}
