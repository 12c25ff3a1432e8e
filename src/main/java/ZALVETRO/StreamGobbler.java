package ZALVETRO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/* Reads a process's output stream to its end, so that the process never blocks on a full pipe */
class StreamGobbler extends Thread
{
	InputStream is;

	StreamGobbler(InputStream isIn)
	{
		is = isIn;
	}

	/**
	 * Reads every line even when DEBUG is off, so the child process keeps draining its pipe and
	 * never stalls on a full buffer.
	 */
	public void run()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (zalveTro.DEBUG)
					zalveTro.dsiConsole.PrintOut(line);
			}
		}
		catch (IOException ioe)
		{
			zalveTro.dsiConsole.PrintOut(ioe.toString());
		}
	}
}//end StreamGobbler
