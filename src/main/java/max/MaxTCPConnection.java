/*
 * Listens on a TCP port read from ./max.properties, accepts one client at a time and passes
 * everything it receives, as text, to the registered MaxProxyBody and MaxProxyKeyFrame. The
 * constructor starts the accept thread at once, so SetData can run after data has started to
 * arrive; chunks received before a receiver is set are logged and dropped. TCPConnectionClean
 * stops the loop by clearing threadloop, closing the sockets so that a blocked accept or read
 * returns, and then joining the thread.
 */
package max;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

import util.Logger;

/**
 * MaxTCPConnectionクラス
 */
public class MaxTCPConnection extends Thread 
{
	MaxProxyBody mpb = null;
	MaxProxyKeyFrame mpkf = null;

    /**
     * Upper bound on how many bytes a single read can deliver; a longer message arrives over
     * several reads.
     */
    static final int    MAX_BUFFER = 100024;  // read,write buff

	InputStream		instr = null;
	OutputStream	outstr = null;

	String	adr;
	String  port;
	ServerSocket	serversocket = null;
	/**
	 * Volatile because CloseServerSocket, called from another thread, closes and clears it while
	 * run is blocked on it.
	 */
	volatile Socket 		 	socket = null;

    volatile boolean 		 threadloop = true;
	
    byte[]           buff = new byte[MAX_BUFFER]; 
    
    public void TCPConnectionStart() throws MaxConnectionException
    {
		threadloop = true;
		try {
			// Backlog of 1, so at most one pending connection is queued. If portNumber is missing
			// from the properties, port is null and parseInt throws, which is reported as
			// MaxConnectionException.
			serversocket = new ServerSocket(Integer.parseInt(port), 1);
		}
		catch ( Exception e )  {
			System.err.println( " wrsocket open err..." + e );	
			throw new MaxConnectionException( " wrsocket open err..." + e );
		}
		start();    	    	
	}

    public void TCPConnectionClean()
    {
        Logger.log("MaxTCPConnectionClean call");
 		// Cleared before the sockets are closed, so run does not go back to accept once its
 		// blocked call fails.
 		threadloop = false;
		CloseServerSocket();	
		try {
			join();
		} catch (InterruptedException e) {
			System.err.println( "MaxTCPConnectionClean" +e);
		}
    }

    synchronized 	void CloseServerSocket()
	{
		try {	
			if( serversocket != null ) {
				System.err.println("serversocket.close()");
				serversocket.close();
				serversocket = null;
			}
			if( socket != null ) {
				socket.close();
				socket=null;
			}
		}
		catch ( Exception e )  {
			System.err.println( e + " wrsocket close err..." );	
		}
		System.err.println( "CloseServerSocket End" );	
	}
     
   	public void run()
	{
		int n;
		boolean cont = true;

        Logger.log( "run Start" );	
		
		while ( threadloop ) {
			Logger.log( "accept..." );
			try {
				// Blocks until a client connects; closing serversocket from CloseServerSocket
				// makes this throw SocketException, which ends run.
				socket = serversocket.accept();	
                if ( socket != null ) {
					outstr = socket.getOutputStream();
					instr = socket.getInputStream();
                    cont = true;
				}	
                else
                {
                	cont = false;
                	outstr = null;
                	instr = null;
                }
			} catch (SocketException e) {
            	cont = false;
            	outstr = null;
            	instr = null;
                break;
        	} catch (Exception e) {
				System.err.println( "MaxTCPConnectionAccept:" + e );
            	cont = false;
            	outstr = null;
            	instr = null;
				break;
			}
			Logger.log( "read..." );
			while ( threadloop && cont) {
				buff[0] = 0x0;
				buff[1] = 0x0;
				buff[2] = 0x0;
				buff[3] = 0x0;
				try {
					// Each read returns whatever bytes have arrived, so one logical message may be
					// split or merged across reads. Every chunk is forwarded unchanged, and -1
					// (peer closed) leaves this loop.
					n = instr.read( buff );	// 送信数からのテキスト受信
					if ( n >= 0 ) {
						// Decoded with the platform default charset.
						String str = new String( buff, 0, n );
						Logger.log( "read:" + n  + ":" + str );
						Logger.log( "read:" + n  + ":" + str );
						if( mpb != null ) 	{
							mpb.recvMessage(str);	
						}
						else { System.err.println("mpb is NULL"); }	
						if( mpkf != null ) 	{
							mpkf.recvMessage(str);	
						}
						else { System.err.println("mpkf is NULL"); }	
					}
					else
						break; // exit loop
				} catch (Exception e) {
					System.err.println( "connection has been lost" );	
					cont = false;
				}
			}
			// Closing the socket's stream also closes the socket. The outer loop then goes back to
			// accept the next client.
			try {
				System.err.println( "socket close" );
				if( instr != null ) { 
					instr.close();		
					instr = null;
				}	
				if( outstr != null ) { 
					outstr.close();			
					outstr = null;
				}
			} catch ( Exception e ) {
				System.err.println( "socket close err:" + e );	
				break;
			}
		}	
		// Final cleanup for the break paths, which skip the per-client close above.
		try {
			if( instr != null ) { 
				instr.close();		
				instr = null;
			}	
			if( outstr != null ) { 
				outstr.close();			
				outstr = null;
			}
		} catch ( Exception e ) {
			System.err.println( "socket close err:" + e );	
		}
		Logger.log("run...End");
	}

	// 呼び出すと直ちに受付を開始する
	public MaxTCPConnection() throws MaxConnectionException
    {
        Logger.log( "MaxTCPConnection call  1" );
        // メモリ上に設定ファイルを読み込ませる
        try {
		    // A relative path, resolved against the process working directory.
		    Hashtable h = FileProperties.getProperties("./max.properties");
            adr = (String)h.get("serverName");
            port = (String)h.get("portNumber");
        } catch( FilePropertiesException e ) {
            // メッセージを表示する
            Logger.log( "設定ファイルが読めません 待受Portを10080にします" ); 
            adr = "localhost";
            port = "10080";
        }
		TCPConnectionStart();
	}
    
    public void MaxTCPConnectionClean()
    {
		TCPConnectionClean();
	}


	//	MaxProxyBodyの登録
	public void SetData(MaxProxyBody mpb) 
	{
		Logger.log("SetData(MaxProxyBody mpb)");
		this.mpb = mpb;
	}

	//	MaxProxyKeyFrameの登録
	public void SetData( MaxProxyKeyFrame mpkf ) 
	{
		Logger.log("SetData(MaxProxyKeyFrame mpkf)");
		this.mpkf = mpkf;
	}
}
