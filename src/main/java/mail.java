import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.search.BodyTerm;
import javax.mail.search.FromStringTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;

/**
 * Console mail client: connects to one store with the given protocol, opens Inbox read-write and
 * runs commands typed at the "mail>" prompt.
 */
public class mail {
	// input line
	private String command = new String();

	// current folder
	private Folder inbox = null;

	// credentials
	private String user = null;
	private String password = null;
	private String host = "pop3.live.com";
	private String smtp = System.getProperty( "mail.smtp.host", "smtp.live.com" );
	private String proto = "pop3s";

	// mail session
	private Session session = null;

	// mail store
	private Store store = null;

	// an HTML entity: '&', a name or '#' and a number, then ';'
	private static final Pattern entity = Pattern.compile( "&#?\\w+;" );

/**
 * Checks whether or not a punctuation character is found in a string of
 * special characters.&nbsp; <b>True</b> is returned when characters like
 * <b>[]()+-?!.,{}';"\/~@$&*</b> are found.
 * <p>This method is used by filter().
 *
 * @param  c  a character to check
 * @see filter()
 */
	public boolean isPunct( char c ) {
		boolean result = false;
		if ( "~!@#$%^&*()_+-|}{:\"><?/.,;\\]['\"=".indexOf( c ) != -1 ) {
			result = true;
		}
		return result;
	}

/**
 * Returns a string with any characters other than letters, digits,
 * punctuation and whitespace filtered.
 * <p>Filtering allows strings, etc. to be displayed without control
 * characters or stray symbols showing up.</p>
 *
 * @param  input  an input string
 * @return the input string with the other characters removed, or "" for null
 * @see isPunct()
 */
	public String filter( String input ) {
		StringBuffer buffer = new StringBuffer();

		int i;
		// a header that is missing (null) shows as empty
		for ( i = 0; input != null && i < input.length(); i++ ) {
			// Characters outside these classes are dropped.
			if ( Character.isLetter( input.charAt( i ) ) || Character.isDigit( input.charAt( i ) ) || isPunct( input.charAt( i ) ) || Character.isSpace( input.charAt( i ) ) ) {
				buffer.append( input.charAt( i ) );
			}
		}

		return( buffer.toString() );
	}

/**
 * Returns a string reformatted to fit to 80 characters.
 * <p>This is useful for displaying HTML as plain-text.</p>
 *
 * @param  input  an input string
 * @return the input string reformatted to fit within 80 characters.
 */
	public String format( String input ) {
		StringBuffer buffer = new StringBuffer();
		StringTokenizer tokenizer = new StringTokenizer( input, "\r\n\t " );
		int count = 0;
		String token;

		while ( tokenizer.hasMoreTokens() ) {
			// count is 0 right after a newline, so the next line does not start with a space.
			if ( buffer.length() > 0 && count != 0 ) {
				buffer.append( " " );
			}
			token = tokenizer.nextToken();
			buffer.append( token );
			// Adds one for the separating space. The check comes after the append, so a line can
			// run past 80 by its last word.
			count += token.length()+1;
			if ( count >= 80 ) {
				buffer.append( '\n' );
				count = 0;
			}
		}

		return( buffer.toString() );
	}

/**
 * Removes style, scripts, and HTML tags from an input string.
 * 
 * @param  html  an input string in HTML
 * @return the input string with style and HTML formatting removed
 * @see format()
 */
	public String snip_html( String html ) {
		int i, j;
		int pass = 1;

		// strip style
		for ( pass = 1; pass != 0; ) {
			pass = 0;
			i = html.toLowerCase().indexOf( "<style" );
			j = html.toLowerCase().indexOf( "</style>" );
			// A pair is removed only when there is an opening tag and the closing tag comes after
			// it; the loop repeats until no such pair is left, so every style block goes.
			if ( i != -1 && j > i ) {
				// 8 is the length of "</style>", so the closing tag is removed too.
				html = html.substring( 0, i ) + html.substring( j+8 );
				pass = 1;
			}
		}

		// strip scripts
		for ( pass = 1; pass != 0; ) {
			pass = 0;
			i = html.toLowerCase().indexOf( "<script" );
			j = html.toLowerCase().indexOf( "</script>" );
			if ( i != -1 && j > i ) {
				// 9 is the length of "</script>".
				html = html.substring( 0, i ) + html.substring( j+9 );
				pass = 1;
			}
		}

		int state;
		StringBuffer buffer = new StringBuffer();
		// state 1 means inside a tag; characters are dropped until the next '>'.
		for ( state=0, i=0; i < html.length(); i++ ) {
			if ( html.charAt( i ) == '<' ) {
				state = 1;
			} else
			if ( html.charAt( i ) == '>' ) {
				state = 0;
			} else
			if ( html.charAt( i ) == '&' && entity.matcher( html ).region( i, html.length() ).lookingAt() ) {
				// Consumes the entity up to its ';' and emits one space, so "a&amp;b" becomes "a
				// b" before format() joins words. A '&' that starts no entity is kept as text.
				for ( ; i < html.length(); i++ ) {
					if ( html.charAt( i ) == ';' ) {
						break;
					}
				}
				// replace the entity with a space
				buffer.append( ' ' );
			} else
			if ( state == 0 ) {
				buffer.append( html.charAt( i ) );
			}
		}

		return( format( buffer.toString() ) );

	}

/**
 * Displays the list of mail commands.
 */
	public void help() {
		System.out.printf( "help - display this message\n" );
		System.out.printf( "quit - quit this program\n" );
		System.out.printf( "exit - exit this program\n" );
		System.out.printf( "list - list messages\n" );
		System.out.printf( "find - search for messages\n" );
		System.out.printf( "read - read a messages\n" );
		System.out.printf( "reply - reply to a messages\n" );
		System.out.printf( "compose - send email message\n" );
		System.out.printf( "delete - delete a message\n" );
	}

/**
 * Read a message by number.
 */
	public void read() throws Exception {
		// the message number follows the command word ("r" or "read")
		int number = Integer.parseInt( command.substring( command.indexOf( ' ' ) + 1 ).trim() );
		// Uses the same 1-based numbering that list prints.
		Message message = inbox.getMessage( number );

		if ( message.isMimeType( "text/plain" ) ) {
			System.out.printf( "%s\n", filter( (String) message.getContent() ) );
		} else 
		if ( message.isMimeType( "text/html" ) ) {
			InputStream is = message.getInputStream();
			Reader is_buffered = new InputStreamReader( new BufferedInputStream( is ), charset( message ) );
			StringBuffer buffer = new StringBuffer();
			int byt;
			while ( ( byt = is_buffered.read() ) != -1 ) {
				buffer.append( (char) byt );
			}
			is_buffered.close();
			System.out.printf( "%s\n", filter( snip_html( buffer.toString() ) ) );
		} else { 
		if ( message.isMimeType( "multipart/*" ) ) { 
			Multipart multi = (Multipart) message.getContent();
			int count = multi.getCount();
			for ( int i=0; i < count; i++  ) {
				Part part = multi.getBodyPart( i );
				if ( part.isMimeType( "text/plain" ) ) {
					System.out.printf( "%s\n", filter( (String) part.getContent() ) );
				} else 
				if ( part.isMimeType( "text/html" ) ) {
					InputStream is = part.getInputStream();
					Reader is_buffered = new InputStreamReader( new BufferedInputStream( is ), charset( part ) );
					StringBuffer buffer = new StringBuffer();
					int byt;
					while ( ( byt = is_buffered.read() ) != -1 ) {
						buffer.append( (char) byt );
					}
					is_buffered.close();
					System.out.printf( "%s\n", filter( snip_html( buffer.toString() ) ) );
				} else
				if ( part.isMimeType( "message/rfc822" ) ) { 
					Part attached = (Part) part.getContent();
					System.out.printf( "%s\n", filter( text( attached ) ) );
				}
			}
		} else
		if ( message.isMimeType( "message/rfc822" ) ) {
			Part attached = (Part) message.getContent();
			System.out.printf( "%s\n", filter( text( attached ) ) );
		} else {
			System.out.printf( "Unknown MIME type...\n" );
		} }
	}

/**
 * Returns the Java name of the charset a part names, or ISO-8859-1 (one char a byte) when it
 * names none or one Java lacks.
 */
	private String charset( Part part ) throws Exception {
		String charset = MimeUtility.javaCharset( new ContentType( part.getContentType() ).getParameter( "charset" ) );
		return( charset == null || !Charset.isSupported( charset ) ? "ISO-8859-1" : charset );
	}

/**
 * Returns the text of an attached message: its content, or for a multipart one the text of its
 * text/plain and text/html parts, in the way read() shows them.
 */
	private String text( Part part ) throws Exception {
		if ( !part.isMimeType( "multipart/*" ) ) {
			return( (String) part.getContent() );
		}
		String result = "";
		Multipart multi = (Multipart) part.getContent();
		for ( int i = 0; i < multi.getCount(); i++ ) {
			Part inner = multi.getBodyPart( i );
			if ( inner.isMimeType( "text/html" ) ) {
				result += snip_html( (String) inner.getContent() ) + "\n";
			} else
			if ( inner.isMimeType( "text/plain" ) || inner.isMimeType( "multipart/*" ) ) {
				result += text( inner ) + "\n";
			}
		}
		return( result );
	}

/**
 * Mark a message by number as deleted; it is removed when the program quits.
 */
	public void delete() throws Exception {
		// the message number follows the command word ("d" or "delete")
		int number = Integer.parseInt( command.substring( command.indexOf( ' ' ) + 1 ).trim() );
		inbox.getMessage( number ).setFlag( Flags.Flag.DELETED, true );
		System.out.printf( "message deleted...\n" );
	}

/**
 * Search for messages whose sender, subject or body holds the text after "find ".
 */
	public void find() throws Exception {
		String text = command.substring( command.indexOf( ' ' ) + 1 ).trim();
		show( inbox.search( new OrTerm( new SearchTerm[] { new FromStringTerm( text ), new SubjectTerm( text ), new BodyTerm( text ) } ) ), 0, Integer.MAX_VALUE );
	}

/**
 * List messages.
 * <p>A list of messages this account.</p>
 */
	public void list( String command ) throws Exception {
		StringTokenizer tokenizer = new StringTokenizer( command, " \t" );
		// The first token is always discarded as the command word, whatever it says.
		tokenizer.nextToken();			// list

		String from = tokenizer.nextToken();		// messages to skip
		String msg_count = "10";

		if ( tokenizer.hasMoreTokens() ) {
			msg_count = tokenizer.nextToken();
		} else {
			// With a single number, it is taken as the count: "list 5" shows the 5 newest
			// messages, skipping none.
			msg_count = from;				// shift
			from = "0";				// start counting at 0
		}
		int start = Integer.parseInt( from );			// messages skipped
		int limit = Integer.parseInt( msg_count );		// message count

		show( inbox.getMessages(), start, limit );
	}

/**
 * Prints messages newest first, skipping the newest start and showing at most limit.
 */
	private void show( Message[] messages, int start, int limit ) throws Exception {
		int displayed = 0;
		if ( messages.length == 0 ) {
			System.out.printf( "No messages found.\n" );	
		}
		// Walks newest first: with 25 messages, "list 5 10" starts at j = 19 and stops after 10
		// lines, printing numbers 20 down to 11. A start at or beyond the message count prints
		// nothing.
		for ( int j = messages.length-1-start; j >= 0 && displayed < limit; j-- ) {
			System.out.printf( "--------------------------------\n" );
			// The folder's own number, from 1, which is the number read() expects.
			System.out.printf( "Message:   %d\n", messages[ j ].getMessageNumber() );
			System.out.printf( "From:      %s\n", filter( messages[ j ].getFrom() == null ? null : messages[ j ].getFrom()[0].toString() ) );
			System.out.printf( "Subject:   %s\n", filter( messages[ j ].getSubject() ) );
			System.out.printf( "Sent Date: %s\n", filter( messages[ j ].getSentDate() == null ? null : messages[ j ].getSentDate().toString() ) );
			String type = filter( messages[ j ].getContentType() );
			int k = type.indexOf( ";" );
			if ( k != -1 ) {
				type = type.substring( 0, k );
			}
			System.out.printf( "MIME Type: %s\n", filter( type ) );
			System.out.printf( "--------------------------------\n" );
			System.out.printf( "\n" );
			displayed++;
		}
	}

/**
 * Reply to a message by number: to its sender, with "Re: " before its subject.
 */
	public void reply() throws Exception {
		// the message number follows the command word ("reply")
		int number = Integer.parseInt( command.substring( command.indexOf( ' ' ) + 1 ).trim() );
		Message reply = inbox.getMessage( number ).reply( false );
		Address[] to = reply.getAllRecipients();
		if ( to == null ) {
			System.out.printf( "no sender to reply to...\n" );
			return;
		}
		String[] recipients = new String[ to.length ];
		for ( int i = 0; i < to.length; i++ ) {
			recipients[ i ] = to[ i ].toString();
		}
		send( recipients, reply.getSubject() );
	}

/**
 * Send a message.
 */
	private boolean sendFromHotmail( String user, String pwd, String[] recipients, String subject, String message) {
		boolean result = false;
		// These entries go into the JVM-wide system properties, the same object run() passes when
		// it creates the default session.
		Properties props = System.getProperties();
		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.host", smtp );
		props.put("mail.smtp.user", user );
		props.put("mail.smtp.password", pwd );
		// Port 587 unless one is set, with STARTTLS enabled above; the connection starts plain and
		// is upgraded.
		props.put("mail.smtp.port", props.getProperty("mail.smtp.port", "587"));
		props.put("mail.smtp.auth", "true");

		Session session = Session.getDefaultInstance(props);
		MimeMessage msg = new MimeMessage(session);

		try {

			msg.setFrom(new InternetAddress(user));
			InternetAddress[] toAddress = new InternetAddress[recipients.length];

			// To get the array of addresses
			for( int i = 0; i < recipients.length; i++ ) {
				toAddress[i] = new InternetAddress(recipients[i]);
			}

	    		for( int i = 0; i < toAddress.length; i++) {
				msg.addRecipient(Message.RecipientType.TO, toAddress[i]);
			}

			msg.setSubject(subject);
			msg.setText(message);
			Transport transport = session.getTransport("smtp");
			// Host and credentials are passed explicitly here as well as through the properties.
			transport.connect(smtp, user, pwd);
			transport.sendMessage(msg, msg.getAllRecipients());
			transport.close();
			// Set only after close() returns, so any failure before that leaves false.
			result = true;
	    	} catch( AddressException ae ) {
			System.out.printf( "bad address...\n" );
			System.out.printf( "error: %s\n", ae.getMessage() );
	    	} catch( MessagingException me ) {
			System.out.printf( "unable to send address..\n" );
			System.out.printf( "error: %s\n", me.getMessage() );
	    	}
		return( result );
	} 

/**
 * Send a message.
 */
	public void compose() throws Exception {
		String subject = null;
		String to = null;

		// get input from user
		System.out.printf( "-------------------\n" );
		System.out.printf( "Please type email information...\n" );
		System.out.printf( "To> " );
		to = libc.gets();
		System.out.printf( "Subject> " );
		subject = libc.gets();

		// The whole "To" line is sent as one recipient address.
		send( new String[] { to }, subject );
	}

/**
 * Reads a message typed up to a line holding only "." and sends it.
 */
	private void send( String[] recipients, String subject ) throws Exception {
		StringBuffer buffer;

		String message = null;
		String line;

		// prepare message
		buffer = new StringBuffer();
		System.out.printf( "Message (end it with a line holding only .)>\n" );
		while ( ( line = libc.gets() ) != null && !line.equals( "." ) ) {
			buffer.append( line + "\n" );
		}
		message = buffer.toString();

		if ( !sendFromHotmail( user, password, recipients, subject, message ) ) {
			System.out.printf( "unable to send email...\n" );
		} else {
			System.out.printf( "message sent...\n" );
		}
	}

/**
 * Run a mail program.
 *
 * <pre>
 * usage: java mail [ -host <host> ] [ -user <username> ] [ -password <password> ] [ -proto "pop3s" | "pop3' ]
 * </pre>
 *
 */
	public static void main( String args[] ) throws Exception {
		(new mail()).run( args );
	}

/**
 * Run the mail program.
 */
	public void run( String args[] ) {
		// Any exception, including a non-numeric argument to read or list, ends the program with
		// status 1.
		try {
			int i = 0;
			// A flag given as the last argument without a value is skipped. Any other argument
			// prints usage and exits with status 1.
			while ( i < args.length ) {
				if ( args[ i ].equals( "-host" ) ) {
					i++;
					if ( i < args.length ) {
						host = args[ i ];
					}
				} else
				if ( args[ i ].equals( "-user" ) ) {
					i++;
					if ( i < args.length ) {
						user = args[ i ];
					}
				} else
				if ( args[ i ].equals( "-password" ) ) {
					i++;
					if ( i < args.length ) {
						password = args[ i ];
					}
				} else
				if ( args[ i ].equals( "-proto" ) ) {
					i++;
					if ( i < args.length ) {
						proto = args[ i ];
					}
				} else {
					System.out.printf( "usage: mail [ -host <host> ] [ -user <username> ] [ -password <password> ] [ -proto \"pop3s\" | \"pop3' ]\n" );
					System.exit( 1 );
				}
				i++;
			}

			if ( host == null ) {
				System.out.printf( "Please enter the pop3s server DNS name...\n" );
				System.out.printf( "server> " );
				host = libc.gets();			// server
			}

			// user and password start as null, so they are prompted for unless given on the
			// command line.
			if ( user == null ) {
				System.out.printf( "Please enter your email address...\n" );
				System.out.printf( "email> " );
				user = libc.gets();		// email
			}

			if ( password == null ) {
				System.out.printf( "Please enter your email password...\n" );
				password = libc.getpass( "password> " );	// password
			}

			// default properties
			session = Session.getDefaultInstance( System.getProperties() );

			// store
			store = session.getStore( proto );

			// credentials
			store.connect( host, user, password );

			// inbox
			inbox = store.getFolder( "Inbox" );

			// read-write, so that deleted messages can be expunged
			inbox.open( Folder.READ_WRITE );

			System.out.printf( "Please type help for instructions...\n" );
			System.out.printf( "Type quit to exit this program...\n\n" );
			System.out.printf( "mail> " );
			// Input is trimmed, so the "help " test below never matches.
			command = libc.gets().trim();

			// main loop
			while ( !command.equals( "quit" ) && !command.equals( "exit" ) && !command.equals( "q" ) ) {
				// An empty line just prompts again without running a command.
				if ( command.length() == 0 ) {
					System.out.printf( "mail> " );
					command = libc.gets().trim();
					continue;
				}
				if ( command.equals( "help" ) ) {
					help();
				} else if ( command.equals( "help " ) ) {
					help();
				} else if ( command.startsWith( "r " ) ) {
					read();
				} else if ( command.startsWith( "read " ) ) {
					read();
				} else if ( command.startsWith( "d " ) ) {
					delete();
				} else if ( command.startsWith( "delete " ) ) {
					delete();
				} else if ( command.equals( "compose" ) ) {
					compose();
				} else if ( command.startsWith( "reply " ) ) {
					reply();
				} else if ( command.startsWith( "find " ) ) {
					find();	
				} else if ( command.startsWith( "list " ) ) {
					list( command );
				} else if ( command.equals( "l" ) ) {
					// "A" only fills the discarded command-word slot; this lists the 10 newest
					// messages.
					list( "A 0 10" );
				} else if ( command.startsWith( "l " ) ) {
					list( command );
				} else if ( command.equals( "list" ) ) {
					list( "A 0 10" );
				} else {
					System.out.printf( "bad mail command...\n" );
				}
				System.out.printf( "\n" );
				System.out.printf( "mail> " );
				command = libc.gets().trim();
			}

			// true expunges the messages marked deleted.
			inbox.close( true );		// true = expunge
			store.close();
		} catch ( Exception e ) {
			System.out.printf( "error: %s\n", e.getMessage() );
			System.exit( 1 );
		}
	}
}
