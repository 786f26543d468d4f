import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console input in the manner of C's gets() and getpass().
 */
public class libc {
	// standard input, shared by gets() and getpass() so piped lines stay in order
	private static BufferedReader reader = new BufferedReader( new InputStreamReader( System.in ) );

/**
 * Reads the next line of standard input.
 *
 * @return the line without its line end, or null at end of input
 */
	public static String gets() throws IOException {
		return( reader.readLine() );
	}

/**
 * Shows a prompt and reads a line, without echo when there is a console.
 *
 * @param  prompt  the prompt to show
 * @return the line without its line end, or null at end of input
 */
	public static String getpass( String prompt ) throws IOException {
		Console console = System.console();
		if ( console == null ) {
			System.out.printf( "%s", prompt );
			return( gets() );
		}
		char[] password = console.readPassword( "%s", prompt );
		return( password == null ? null : new String( password ) );
	}
}
