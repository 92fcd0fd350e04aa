/*
 * Drains an input stream on its own thread and keeps its most recent characters in memory. Start
 * the thread, then join it before calling getResponse to get the full tail; earlier calls return
 * whatever has been read so far.
 */
package pelteno;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Thread that collects the characters read from an input stream, keeping the last ones
 * 
 */
public class StreamGobbler extends Thread
{
    private static final int MAX_BUFFER_LENGTH = 10000;
    StringBuffer response = new StringBuffer();
    InputStream is;
 
    public StreamGobbler( InputStream is )
    {
        this.is    =    is;
    }
 
    @Override
    public void run()
    {
        try
        {
            int ch;
            while ( (ch = is.read()) != -1 )
            {
            	// Each byte becomes one char directly, so multi-byte text is not decoded.
            	response.append((char)ch);
            	// Once the buffer passes 10000 characters the oldest one is dropped, keeping
            	// exactly the last 10000.
            	if(response.length()>MAX_BUFFER_LENGTH)
            		response.deleteCharAt(0);
            }
        }
        catch ( IOException ioe )
        {
            // On a read error the thread reports it and ends, keeping what it had already read.
            System.out.println("Error(PS34): "+ioe);
            ioe.printStackTrace();
        }
    }
    
    public String getResponse(){
    	return response.toString();
    }
}
