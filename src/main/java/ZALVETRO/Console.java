/*
 * Sends status messages either to a log file or to a Swing text window, a choice made once in the
 * constructor from the daemon flag. In daemon mode PrintOut writes each message plus a newline to
 * the file, flushes it and echoes it to standard output. Otherwise it appends the message to a
 * read-only text area shown in a window. CloseConsole flushes and closes the file, and does
 * nothing in window mode.
 */
package ZALVETRO;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class Console
{
	boolean running_as_daemon;
	String AppName;
	JFrame frame;
	JTextArea console;
	FileWriter outFile;
	String Msgfile;

	public Console(String AppNameIn, boolean run_as_daemon, String msgOutfile)
	{

		AppName = AppNameIn;
		//create file for message output if running as daemon
		Msgfile = msgOutfile;
		if(run_as_daemon)
		{
			running_as_daemon = true;
			try
			{
				// FileWriter(String) truncates any existing file at this path; if opening fails
				// the error is printed and outFile stays null, so PrintOut then only echoes to
				// standard output.
				outFile = new FileWriter(msgOutfile);
			}
			catch (FileNotFoundException fnfe)
			{
				System.out.println(fnfe.toString());
			}
			catch (IOException ioe)
			{
				System.out.println(ioe.toString());
			}
		}
		else //run as normal console GUI
		{
			console = new JTextArea();
			console.getDocument();
			console.setEditable(false);
			console.setAutoscrolls(true);
			frame = new JFrame(AppName + " -- Console and Control Window");
			//prevent user from terminating server
			//accidentally by only exiting if user
			//confirms action from popup box
			frame.setDefaultCloseOperation(
				    JFrame.DO_NOTHING_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() 
				{
				 public void windowClosing(WindowEvent e) 
				 {
				   int confirm = 
					 JOptionPane.showConfirmDialog(frame,
					 "Are you sure you want to terminate this\n "
					 + AppName + "?", "Select an Option",
					   JOptionPane.YES_NO_OPTION);
				   // 0 is JOptionPane.YES_OPTION, so only a Yes answer ends the JVM; No or
				   // dismissing the dialog keeps the window open.
				   if (confirm == 0) 
				   {
				     System.exit(0);
				   }
				 }
			   }
			);
			frame.getContentPane().add(new JScrollPane(console),
			  BorderLayout.CENTER);
			 	
			frame.setSize(800, 230);
			Toolkit tk  = Toolkit.getDefaultToolkit();
			Image icon  = tk.getImage("redx.gif");
			tk.prepareImage(icon, 5, 5, null);
			frame.setIconImage(icon);
			frame.setVisible(true);
		}
		
		
	}//end constructor

	public void PrintOut(String message)
	{
		if(running_as_daemon)
		{
			if(outFile != null)
			try
			{
			    outFile.write(message + "\n");
				outFile.flush();
			}
			catch (IOException ioex)
	    		{
		    		System.out.print(ioex);
	    		}
			System.out.println("File write: "
				+ message);
		}
		else
		console.append(message +"\n");
	}//end PrintOut

	public void CloseConsole()
	{
		// In window mode there is no file, and the window is left open.
		if(running_as_daemon && outFile != null)
		{
			try
			{
				System.out.println("Closing log file...");
			    outFile.flush();
			    outFile.close();
			}
			catch (IOException ioex)
	    	{
	    		System.out.print(ioex);
	    	}
		}
	}
}//end Console
