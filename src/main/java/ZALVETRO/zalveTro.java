/*
 * Runs a socket print server. main loads the properties file named after -f into static settings,
 * creates the shared Console, then accepts connections on the configured port without end and
 * starts one daemon thread per connection. Each thread peeks at the first two bytes. A leading
 * "QP" makes it run the printer-status command and send that command's output back on the socket;
 * any other data is copied byte for byte into a spool file and, once the peer closes its side, the
 * transform command is run on that file. All threads read the static settings and the Console, so
 * both must be set up before the first accept.
 */
package ZALVETRO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.PropertyResourceBundle;

import javax.swing.JFrame;

/***************************************************************************
 * A Xerox DSI (Direct Socket Interface) Server 
 *
 **************************************************************************/

public class zalveTro extends Thread 
{
    final static String USAGE = "Usage: java zalveTro -f <dsi config file>";
    
    /**
     * Path given after -f; it stays empty if the second argument is the empty string, and opening
     * it then fails in main.
     */
    static String SERVER_CONFIG_FILE = "", 
		SERVER_MSG_PATH;
    
    static boolean DEBUG = false;
    
    /**
     * nextAcceptID holds the remote port of the latest accepted socket; it becomes that
     * connection's id in log lines and in the spool file name.
     */
    static int SERVER_PORT, nextAcceptID = 0;

    // Max clients accepted at a time
    final static int SERVER_MAX_CLIENTS = 1;
    
    /**
     * Set when server.runinbackground equals "true" in any letter case; messages then go to the
     * log file instead of a window.
     */
    static boolean SERVER_RUN_IN_BACKGROUND = false;
    
    /* Filter parameters */
    static boolean FILTER_PURGE_SPOOLED_FILES = false;
    
    /**
     * The transform is run as FILTER_TRANSFORM -f <spool file> -t FILTER_TRANSFORM_TYPE -o
     * FILTER_OUTPUT_QUEUE.
     */
    static String FILTER_SPOOL_PATH, FILTER_TRANSFORM, FILTER_TRANSFORM_TYPE,  
    	FILTER_OUTPUT_QUEUE, FILTER_DESCRIPTION;
    	
    /**
     * PRINTER_QUERY_STR is run as the whole command for a QP request, with no argument appended.
     */
    static String PRINTER_QUERY_ARG, PRINTER_LPR_ARG, PRINTER_LPR_STR,
		PRINTER_QUERY_STR;
    
    /**
     * Bare file name; main prefixes it with server.msg.path and the separator before building the
     * Console.
     */
    static String dsiMsgfile = "dsiMessageFile.log";
    static String PATH_SEP = System.getProperty("file.separator");
    static ServerSocket listenZalveTro;
    static Socket nextSocket;
    static Console dsiConsole;
    /**
     * Created only for a QP request, and getPrinterStatus writes its report here, so it must exist
     * before that call.
     */
    private PrintWriter sendClient;
    static JFrame frame;
    private int acceptID;
    private Socket acceptSocket;

    public zalveTro(Socket s, int nextAcceptID) 
    {
    	acceptSocket = s;
		acceptID = nextAcceptID;
		// Daemon threads do not keep the JVM running once main has returned.
		setDaemon(true);
    }

    public void run() 
    {
		int i, acceptCount = 0;
		BufferedInputStream acceptIn;
		BufferedOutputStream tempOut;
		String ServerThreadName = this.getName();
		// Example: spool path /var/spool and connection id 51234 give /var/spool/dsiSF.51234.out,
		// using the platform separator.
		String spoolFileName = new String(FILTER_SPOOL_PATH	+ this.PATH_SEP
			+ "dsiSF." + acceptID + ".out");
		try 
		{
			if (DEBUG) 
				dsiConsole.PrintOut(new Date() + " **zalveTro spawned "+ ServerThreadName + " to handle connection id( "+ acceptID + " )");

			/* Input stream for socket */
			acceptIn = new BufferedInputStream(acceptSocket.getInputStream());
			/* Look ahead for QP query */
			if(acceptIn.markSupported())
			{
				// The mark lets the two look-ahead reads be undone, so a non-QP job still reaches
				// the spool file from its first byte.
				acceptIn.mark(2); //set mark in stream (2 bytes)
				// On an empty stream both reads return -1, the QP test fails, and an empty spool
				// file is written and transformed.
				int char1 = acceptIn.read(), char2 = acceptIn.read(); //get first two chars 
				acceptIn.reset(); //reset stream to beginning of accepted request
				/* 
				 * This switch will detect the QP query and send related
				 * printer status information to client.
				 */
				if((char1 == 'Q') && (char2 == 'P'))
				{
					// Autoflush makes each println go out at once, so the acknowledgement line
					// precedes the status report.
					sendClient = new PrintWriter(
						new OutputStreamWriter(acceptSocket.getOutputStream()),true);
					sendClient.println(new Date() + " **zalveTro received QP request "
						+ "from " + acceptSocket.getInetAddress() + " ( " + acceptID +" )");
					/* Query printer status and send report to client */
					getPrinterStatus(PRINTER_QUERY_STR);
					// Returning here skips spooling and the transform; the finally block still
					// runs.
					acceptSocket.close();
					return;
				}
			}//end marksupported
			// FileOutputStream overwrites any earlier spool file with the same id.
			tempOut = new BufferedOutputStream(new FileOutputStream(spoolFileName));
			try 
			{
		    	// Reads until the peer closes its side; acceptCount gives the byte total logged
		    	// below.
		    	while ((i = acceptIn.read()) > -1) 
		    	{
    	    		tempOut.write(i);
    				acceptCount++;
		    	}
	    		tempOut.flush();
	    		tempOut.close();
			} 
			catch (IOException e) {dsiConsole.PrintOut(e.toString()); tempOut.close(); return;}
	    
			dsiConsole.PrintOut(new Date() + " **zalveTro received " + acceptCount + " bytes from " 
			    + acceptSocket.getInetAddress() + " ( " + acceptID + " )");
			// Closing before the transform releases the client while the transform runs.
			acceptSocket.close();
			dsiTransform(spoolFileName,acceptID);
		} 
		catch (IOException e) 
		{
			dsiConsole.PrintOut(e.toString());
		} 
		finally 
		{
			// Runs on every path, including the QP return and errors; closing an already closed
			// socket has no effect, and any exception is ignored.
			if (acceptSocket != null) 
			{
				try 
				{
					acceptSocket.close();
				} 
				catch (Exception e) 
				{
				}
			}
		}
	}//end run

    /**
     * Builds the transform command line, runs it and blocks until it exits, then deletes the spool
     * file if purging is on and logs the exit code. file_cntr appears only in the final log line.
     */
    public void dsiTransform(String spoolFileName, int file_cntr)
    {
    
    	try
    	{
    	    if (DEBUG) dsiConsole.PrintOut("Executing transform...");
			String execString = new String(FILTER_TRANSFORM + " -f "
				+ spoolFileName
				+ " -t "+ FILTER_TRANSFORM_TYPE
				+ " -o " + FILTER_OUTPUT_QUEUE);
    	    if (DEBUG) dsiConsole.PrintOut("cmd= "+execString);  
			// Runtime.exec(String) splits on whitespace, so a setting or spool path containing
			// spaces becomes several arguments.
			Process xfrmProc = Runtime.getRuntime().exec(execString);
			waitForProcess(xfrmProc);
    	    if (DEBUG) 
    		dsiConsole.PrintOut(new Date() + " **dsiTransform ( " 
			+ execString+ " ) completed with exit code "+xfrmProc.exitValue()); 
			
			/* delete spool file if purging is enabled */
			try
			{
				if(FILTER_PURGE_SPOOLED_FILES)
				{
					String delOutputStr = new String("rm "+spoolFileName);
					if(DEBUG) 
						dsiConsole.PrintOut("cmd="+delOutputStr);
					// The rm process is started but not waited for, so the spool file may still
					// exist when this method returns.
					Runtime.getRuntime().exec(delOutputStr);
				}
			}//end try
			catch(Exception e)
			{
				dsiConsole.PrintOut(e.toString());
			}					
			dsiConsole.PrintOut(new Date() + " **dsiTransform ( " + file_cntr
			+ " ) completed with exit code "+xfrmProc.exitValue()); 			
    	}//end try
    	catch (IOException ioe)
    	{
    		dsiConsole.PrintOut(ioe.toString());
    	}
    }

    /**
     * Starts a StreamGobbler thread on the process's error stream and another on its output
     * stream, then blocks in waitFor; returns the exit code, or -9 after destroying the process if
     * this thread is interrupted.
     */
    private static int waitForProcess(Process proc) 
    {
		int ret = -9;
		try 
		{
			StreamGobbler errorGobbler = new StreamGobbler(proc
				.getErrorStream());
			StreamGobbler outGobbler = new StreamGobbler(proc
				.getInputStream());
			errorGobbler.start();
			outGobbler.start();
			ret = proc.waitFor();
		} 
		catch (InterruptedException iex) 
		{
			proc.destroy();
		}
		return ret;
    }

	/**
	 * Runs Qexec, collects its standard output up to end of stream, and sends it to the client in
	 * a single println; its error stream is not read.
	 */
	public void getPrinterStatus(String Qexec)
	{
		try 
		{
			if(DEBUG) 
				dsiConsole.PrintOut("cmd="+Qexec);
			Process PqueryProc = Runtime.getRuntime().exec(Qexec);
		    InputStream qStat = PqueryProc.getInputStream();
		    int c;
			StringBuffer line = new StringBuffer();
		    // Each byte becomes one char by its numeric value, with no charset decoding.
		    while((c = qStat.read()) > -1)	
		       line.append((char) c);
		       
		    sendClient.println(line);
		    qStat.close();	    
		    try
		    {
			    // Waiting only after the output is fully read lets the process finish writing;
			    // exitValue below relies on this wait having completed.
			    PqueryProc.waitFor();
		    }
		    catch(InterruptedException ie)
		    {
		    	dsiConsole.PrintOut(ie.toString());		    	
		    }
	    	if(DEBUG) 
	    		dsiConsole.PrintOut(new Date() + " **dsiTransform Query command ( " 
			+ Qexec + " ) completed with exit code "+PqueryProc.exitValue()); 			
	    }
	    catch (IOException ioe)
	    {
	    	dsiConsole.PrintOut(ioe.toString());
	    }
	}
  	    
    /**
     * Expects "-f" then a config path; with fewer than two arguments it prints the usage and
     * returns.
     */
    public static void main(String[] args) 
    {
		int i;
		/* Parse command line parameters */
		if (args.length <= 1) 
		{
	    	System.err.println(USAGE);
	    	return;
		}
		// Only positions 0 and 1 are checked and the loop stops once the path is taken, so any
		// further arguments are ignored.
		for (i = 0; i < args.length; i++) 
		{
	    	if (i == 0 && !args[i].equals("-f")) 
	    	{
		    	System.err.println(USAGE);
		    	return;
	    	} 
	    	else if (i == 1 && !args[i].equals("")) 
	    	{
		    	SERVER_CONFIG_FILE = args[i];
		    	System.err.println("Server config file = "+SERVER_CONFIG_FILE);
		    	break;
	    	}
		}//end cmd line param parsing block
	
		try 
		{
		    FileInputStream istream = new FileInputStream(
		    	SERVER_CONFIG_FILE);
	    	PropertyResourceBundle config = new PropertyResourceBundle(
				istream);
	    	istream.close();
	    	// A missing key makes getString throw MissingResourceException and a non-numeric port
	    	// throws NumberFormatException; either reaches the catch below, which returns before
	    	// any socket is opened.
	    	SERVER_PORT = Integer.parseInt(config.getString("server.port"));
	    	System.out.println("Server Port = " + SERVER_PORT);
	    	   
			if (config.getString("server.runinbackground").equalsIgnoreCase("true")) 
			{
		    	SERVER_RUN_IN_BACKGROUND = true;
			}
			
		    SERVER_MSG_PATH = config.getString("server.msg.path");
	    	dsiMsgfile = SERVER_MSG_PATH + PATH_SEP + dsiMsgfile ;
	    
	    	// Created once the message path and background flag are known, and before any PrintOut
	    	// below.
	    	dsiConsole= new Console(    //create console
		    	"Xerox Direct Socket Interface (DSI) Server for Port: "
		    	+ SERVER_PORT
				, SERVER_RUN_IN_BACKGROUND,dsiMsgfile);
	    
	    	/* Debug info enabled? */
	    	if (config.getString("server.debug")
	    		.equalsIgnoreCase("true")) 
	    	{			
			DEBUG = true;
		    dsiConsole.PrintOut(new Date()+" **zalveTro: DEBUG enabled!");
	    	}
		
	    	/* Get printer queue info */
	    	FILTER_TRANSFORM = config.getString("filter.transform.cmd");
	    	FILTER_TRANSFORM_TYPE = config.getString("filter.transform.type");
			FILTER_DESCRIPTION = config.getString("filter.description");
	    	FILTER_OUTPUT_QUEUE= config.getString("filter.output.queue");
			FILTER_SPOOL_PATH = config.getString("filter.spool.path");
			if(config.getString("filter.purge.spooled.files")
				.equalsIgnoreCase("true")) 		
			{			
				FILTER_PURGE_SPOOLED_FILES = true;
			}   
			else dsiConsole.PrintOut(new Date()
				+" **zalveTro: NO SPOOLED FILES WILL BE DELETED!!");
	    
	    
		    // Iconifying applies only in window mode, where frame is not null.
		    if(config.getString("server.iconified.console")
		    	.equalsIgnoreCase("true") && dsiConsole.frame != null) 
		    {
				/* set the iconified state of the console window */
				dsiConsole.frame.setState(JFrame.ICONIFIED);
		    }
		    PRINTER_LPR_STR = config.getString("printer.lpr.cmd");
		    PRINTER_LPR_ARG = config.getString("printer.lpr.prt.arg");
		    PRINTER_QUERY_STR = config.getString("printer.pstat.cmd");
		    PRINTER_QUERY_ARG = config.getString("printer.pstat.prt.arg");
		
		    if(DEBUG) printProperties();
		
		} 
		catch (Exception e) 
		{
		    	if(dsiConsole != null) dsiConsole.PrintOut(e.toString());
		    	else System.err.println(e);
		    	return;		    
		}
		
		try 
		{
		    /* Create a socket to accept the request and call a Thread to handle it */
		    listenZalveTro = new ServerSocket(SERVER_PORT, SERVER_MAX_CLIENTS);
	    	dsiConsole.PrintOut(new Date() + 
			" **zalveTro Started, listening on port: "
			+ listenZalveTro.getLocalPort() + "\n");
	    	while (true) 
	    	{
		    	nextSocket = listenZalveTro.accept();
		    	// The remote port serves as the connection id; a client connecting from port 51234
		    	// is logged and spooled as id 51234, and a later client on the same port reuses
		    	// that id.
		    	nextAcceptID = nextSocket.getPort();
		    	dsiConsole.PrintOut(new Date() + 
				    " **zalveTro accepted connection id( "+ nextAcceptID + " )"
		    		+ " from " + nextSocket.getInetAddress());
	    		new zalveTro(nextSocket, nextAcceptID).start();
	    	}
		} 
		catch (IOException e) 
		{
			if(dsiConsole != null) dsiConsole.PrintOut(e.toString());
	    	else System.err.println(e);
		} 
		finally 
		{
	    	// Only the most recently accepted socket is closed here; handler threads close their
	    	// own sockets.
	    	if (nextSocket != null) 
	    	{
				try 
				{
			    	nextSocket.close();
				} 
				catch (Exception e) 
				{
				}
	    	}
		}
    }//end main
    
    /**
     * Called only when DEBUG is set, after every setting has been read, so each value logged is
     * the one the server uses.
     */
    static void printProperties()
    {
    	dsiConsole.PrintOut(new Date() + "\n ** PROPERTIES: TAG = VALUE ");
    	dsiConsole.PrintOut(" ** Debug run = " + DEBUG);
		dsiConsole.PrintOut(" ** Daemon run = " + SERVER_RUN_IN_BACKGROUND);
		dsiConsole.PrintOut(" ** Server port  = " + SERVER_PORT);
		dsiConsole.PrintOut(" ** Server description  = "
		    + FILTER_DESCRIPTION);
		dsiConsole.PrintOut(" ** Transform type = "
		    + FILTER_TRANSFORM_TYPE);
		dsiConsole.PrintOut(" ** Transform = " + FILTER_TRANSFORM);
		dsiConsole.PrintOut(" ** Output queue = "
		    + FILTER_OUTPUT_QUEUE);
		dsiConsole.PrintOut(" ** Spool path = " + FILTER_SPOOL_PATH);
		dsiConsole.PrintOut(" ** Purge spool files = "
		    + FILTER_PURGE_SPOOLED_FILES);	    
		dsiConsole.PrintOut(" ** Lp string = " + PRINTER_LPR_STR);
		dsiConsole.PrintOut(" ** PQuery string = " + PRINTER_QUERY_STR);
		dsiConsole.PrintOut(" ** Server msg path = "
		    + SERVER_MSG_PATH);
		//always 1 client
		dsiConsole.PrintOut(" ** Max Clients = " + SERVER_MAX_CLIENTS); 
		dsiConsole.PrintOut("");
    }
}
