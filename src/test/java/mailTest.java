import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs the mail program as its users do, in a child JVM with typed lines on its standard input,
 * against GreenMail on ports free at the time.
 */
public class mailTest {
	private GreenMail server;
	private GreenMailUser alice;

	// exit status of the last run()
	private int status;

	@BeforeEach
	public void start() {
		server = new GreenMail( ServerSetup.dynamicPort( new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.POP3, ServerSetupTest.POP3S } ) );
		server.start();
		alice = server.setUser( "alice@localhost", "alice@localhost", "secret" );
		server.setUser( "bob@localhost", "bob@localhost", "secret" );
	}

	@AfterEach
	public void stop() {
		server.stop();
	}

	private String run( String input, String... args ) throws Exception {
		List<String> command = new ArrayList<String>( Arrays.asList( "java", "-Dfile.encoding=UTF-8",
			"-Dmail.pop3.port=" + server.getPop3().getPort(),
			"-Dmail.pop3s.port=" + server.getPop3s().getPort(), "-Dmail.pop3s.ssl.trust=*",
			"-Dmail.smtp.host=localhost", "-Dmail.smtp.port=" + server.getSmtp().getPort(),
			"-cp", System.getProperty( "java.class.path" ), "mail" ) );
		command.addAll( Arrays.asList( args ) );
		Process process = new ProcessBuilder( command ).redirectErrorStream( true ).start();
		try ( OutputStream in = process.getOutputStream() ) {
			in.write( input.getBytes() );
		}
		String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		status = process.waitFor();
		return( output );
	}

	// runs the program logged in as alice over pop3
	private String login( String input ) throws Exception {
		return( run( input, "-host", "localhost", "-proto", "pop3", "-user", "alice@localhost", "-password", "secret" ) );
	}

	private MimeMessage message( String subject ) throws Exception {
		MimeMessage message = new MimeMessage( (Session) null );
		message.setFrom( "bob@localhost" );
		message.setRecipients( Message.RecipientType.TO, "alice@localhost" );
		message.setSubject( subject );
		message.setSentDate( new Date() );
		return( message );
	}

	private void deliver( String subject, String text ) throws Exception {
		MimeMessage message = message( subject );
		message.setText( text );
		alice.deliver( message );
	}

	// three mails from bob, "Lunch", "Invoice" and "Lunch again"
	private void deliverThree() throws Exception {
		deliver( "Lunch", "At noon?" );
		deliver( "Invoice", "Total due." );
		deliver( "Lunch again", "Tomorrow?" );
	}

	@Test
	public void startAsksForAddressAndPassword() throws Exception {
		String output = run( "alice@localhost\nsecret\nq\n", "-host", "localhost" );
		assertTrue( output.contains( "email> " ) && output.contains( "password> " ), output );
		assertTrue( output.endsWith( "mail> " ), output );
		assertEquals( 0, status );
	}

	@Test
	public void helpListsCommands() throws Exception {
		String output = login( "help\nquit\n" );
		assertTrue( output.contains( "list - list messages\n" ) && output.contains( "delete - delete a message\n" ), output );
	}

	@Test
	public void listShowsNewestFirst() throws Exception {
		deliverThree();
		String[] shown = login( "list\nl\nlist 2\nlist 1 2\nquit\n" ).split( "mail> " );
		String all = "Message:   3\nFrom:      bob@localhost\nSubject:   Lunch again\n";
		assertTrue( shown[ 1 ].contains( all ), shown[ 1 ] );
		assertTrue( shown[ 1 ].indexOf( "Message:   3" ) < shown[ 1 ].indexOf( "Message:   2" ), shown[ 1 ] );
		assertTrue( shown[ 1 ].indexOf( "Message:   2" ) < shown[ 1 ].indexOf( "Message:   1" ), shown[ 1 ] );
		assertEquals( shown[ 1 ], shown[ 2 ] );
		assertTrue( shown[ 3 ].contains( "Message:   2" ) && !shown[ 3 ].contains( "Message:   1" ), shown[ 3 ] );
		assertTrue( shown[ 4 ].contains( "Message:   1" ) && !shown[ 4 ].contains( "Message:   3" ), shown[ 4 ] );
	}

	@Test
	public void listOfEmptyInbox() throws Exception {
		assertTrue( login( "list\nquit\n" ).contains( "No messages found.\n" ) );
	}

	@Test
	public void listAndReplyWithoutFromSubjectOrDate() throws Exception {
		alice.deliver( new MimeMessage( (Session) null, new ByteArrayInputStream( "\r\nWho sent this?\r\n".getBytes() ) ) );
		String output = login( "list\nreply 1\nquit\n" );
		assertTrue( output.contains( "From:      \nSubject:   \nSent Date: \n" ), output );
		assertTrue( output.endsWith( "no sender to reply to...\n\nmail> " ), output );
	}

	@Test
	public void readShowsPlainHtmlAndMultipart() throws Exception {
		deliver( "Plain", "Hello Alice, this is plain text." );
		MimeMessage html = message( "Html" );
		html.setContent( "<html><style>p { color: red; }</style><script>alert( 1 );</script><p>Hello <b>html</b> caf\u00e9</p></html>", "text/html; charset=UTF-8" );
		alice.deliver( html );
		MimeMessage attached = message( "Attached" );
		attached.setText( "The forwarded words." );
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart part = new MimeBodyPart();
		part.setText( "Text part." );
		parts.addBodyPart( part );
		part = new MimeBodyPart();
		part.setContent( "<p>Html part \u00e0 part.</p>", "text/html; charset=UTF-8" );
		parts.addBodyPart( part );
		part = new MimeBodyPart();
		part.setContent( attached, "message/rfc822" );
		parts.addBodyPart( part );
		MimeMultipart inner = new MimeMultipart( "alternative" );
		inner.addBodyPart( new MimeBodyPart() );
		inner.getBodyPart( 0 ).setText( "Inner text." );
		inner.addBodyPart( new MimeBodyPart() );
		inner.getBodyPart( 1 ).setContent( "<p>Inner html.</p>", "text/html" );
		attached = message( "Attached multipart" );
		attached.setContent( inner );
		part = new MimeBodyPart();
		part.setContent( attached, "message/rfc822" );
		parts.addBodyPart( part );
		MimeMessage mixed = message( "Mixed" );
		mixed.setContent( parts );
		alice.deliver( mixed );

		String[] shown = login( "read 1\nr 2\nread 3\nquit\n" ).split( "mail> " );
		assertEquals( "Hello Alice, this is plain text.", shown[ 1 ].trim() );
		assertEquals( "Hello html caf\u00e9", shown[ 2 ].trim() );
		assertEquals( "Text part.\nHtml part \u00e0 part.\nThe forwarded words.\nInner text.\nInner html.", shown[ 3 ].replace( "\r", "" ).replaceAll( "\n+", "\n" ).trim() );
	}

	@Test
	public void composeSendsTypedMessage() throws Exception {
		String output = login( "compose\nbob@localhost\nLunch\nAt noon?\nBring a friend.\n.\nquit\n" );
		assertTrue( output.contains( "message sent...\n" ), output );
		MimeMessage sent = server.getReceivedMessagesForDomain( "bob@localhost" )[ 0 ];
		assertEquals( "alice@localhost", sent.getFrom()[ 0 ].toString() );
		assertEquals( "Lunch", sent.getSubject() );
		assertEquals( "At noon?\nBring a friend.", ( (String) sent.getContent() ).replace( "\r", "" ).trim() );
	}

	@Test
	public void composeToBadAddressPromptsAgain() throws Exception {
		String output = login( "compose\nbob@@localhost\nLunch\nHi\n.\nquit\n" );
		assertTrue( output.contains( "bad address...\nerror: " ), output );
		assertTrue( output.endsWith( "unable to send email...\n\nmail> " ), output );
		assertEquals( 0, server.getReceivedMessages().length );
	}

	@Test
	public void replyGoesToSenderWithRe() throws Exception {
		deliverThree();
		String output = login( "reply 1\nSure.\n.\nquit\n" );
		assertTrue( output.contains( "message sent...\n" ), output );
		MimeMessage sent = server.getReceivedMessagesForDomain( "bob@localhost" )[ 0 ];
		assertEquals( "alice@localhost", sent.getFrom()[ 0 ].toString() );
		assertEquals( "Re: Lunch", sent.getSubject() );
		assertEquals( "Sure.", ( (String) sent.getContent() ).trim() );
	}

	@Test
	public void deleteRemovesMessageAtQuit() throws Exception {
		deliverThree();
		assertTrue( login( "d 2\nquit\n" ).contains( "message deleted...\n" ) );
		String output = login( "list\nquit\n" );
		assertTrue( output.contains( "Subject:   Lunch again\n" ) && output.contains( "Subject:   Lunch\n" ), output );
		assertFalse( output.contains( "Invoice" ), output );
	}

	@Test
	public void findMatchesSubjectAndBody() throws Exception {
		deliverThree();
		String[] shown = login( "find lunch\nfind DUE\nfind zebra\nquit\n" ).split( "mail> " );
		assertTrue( shown[ 1 ].matches( "(?s).*Message:   3\n.*Message:   1\n.*" ), shown[ 1 ] );
		assertFalse( shown[ 1 ].contains( "Invoice" ), shown[ 1 ] );
		assertTrue( shown[ 2 ].contains( "Message:   2\nFrom:      bob@localhost\nSubject:   Invoice\n" ), shown[ 2 ] );
		assertEquals( "No messages found.\n\n", shown[ 3 ] );
	}

	@Test
	public void quitExitAndQEndWithStatusZero() throws Exception {
		for ( String word : new String[] { "quit", "exit", "q" } ) {
			assertTrue( login( word + "\n" ).endsWith( "mail> " ) );
			assertEquals( 0, status, word );
		}
	}

	@Test
	public void unknownCommandPromptsAgain() throws Exception {
		String output = login( "frobnicate\nquit\n" );
		assertTrue( output.endsWith( "mail> bad mail command...\n\nmail> " ), output );
		assertEquals( 0, status );
	}

	@Test
	public void wrongPasswordEndsWithError() throws Exception {
		String output = run( "", "-host", "localhost", "-proto", "pop3", "-user", "alice@localhost", "-password", "wrong" );
		assertTrue( output.startsWith( "error: " ), output );
		assertFalse( output.contains( "mail> " ), output );
		assertEquals( 1, status );
	}

	@Test
	public void unknownArgumentPrintsUsage() throws Exception {
		assertTrue( run( "", "-port", "110" ).startsWith( "usage: mail " ) );
		assertEquals( 1, status );
	}

	@Test
	public void filterKeepsTextAndPunctuationOnly() {
		mail program = new mail();
		assertEquals( "a,b.c; d!", program.filter( "a,b.c; d!" ) );
		assertEquals( "tab\tline\n", program.filter( "tab\tline\n" ) );
		assertEquals( "bell", program.filter( "b\u0007el\u0000l\u00a7" ) );
	}

	@Test
	public void formatJoinsWordsAndWrapsAt80() {
		mail program = new mail();
		assertEquals( "a b c", program.format( "a\r\n b\t\tc " ) );
		String word = "abcdefghi";
		String line = word + " " + word + " " + word + " " + word + " " + word + " " + word + " " + word + " " + word;
		assertEquals( line + "\n" + word + " next", program.format( line + " " + word + " next" ) );
	}

	@Test
	public void snipHtmlDropsStyleScriptTagsAndEntities() {
		mail program = new mail();
		assertEquals( "a b", program.snip_html( "<STYLE>x</STYLE>a<style>y</style> <script>z</script><Script>w</script>b" ) );
		assertEquals( "Tom Jerry", program.snip_html( "<p class=\"x\">Tom&amp;Jerry</p>" ) );
		assertEquals( "a b & c", program.snip_html( "a</style> b</script> & c" ) );
	}
}
