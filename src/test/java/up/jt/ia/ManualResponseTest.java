/*
 * Tests the ManualResponse client by acting as its game server on local port 47808, either
 * in-process through begin() or as a separate JVM run from target/classes. Each test accepts the
 * client's socket, writes lines to it and reads its replies, then checks the Swing frame by child
 * index: 1 is the response field, 4 shows the last number received, 5 sends and 6 exits. tearDown
 * stops the client, kills any child process, closes the server and disposes showing frames, so the
 * next test can bind the port again.
 */
package up.jt.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

public class ManualResponseTest {

	private ServerSocket server;
	private ManualResponse client;
	private Process child;
	private BufferedReader fromClient;
	private PrintWriter toClient;

	@After
	public void tearDown() throws Exception {
		if (client != null)
			client.stop();
		if (child != null)
			child.destroyForcibly();
		if (server != null)
			server.close();
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				f.dispose();
	}

	/**
	 * Polls up to 100 times at 100 ms (about ten seconds), then asserts once more, so a condition
	 * that never holds fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Returns the first showing window of the given type, or null if there is none.
	 */
	private static Window showing(Class<?> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return w;
		return null;
	}

	/**
	 * Depth-first search through nested containers for a button whose text matches exactly; null
	 * when nothing matches.
	 */
	private static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			JButton b = k instanceof JButton && text.equals(((JButton) k).getText()) ? (JButton) k
					: k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** Plays the game server for a client started as main() starts it; returns the client's panel. */
	private JPanel connect() throws Exception {
		// The port is bound before begin() so the client's connection finds a listener; accept and
		// reads time out after ten seconds rather than hanging.
		server = new ServerSocket(47808);
		server.setSoTimeout(10000);
		client = new ManualResponse();
		client.begin();
		Socket s = server.accept();
		s.setSoTimeout(10000);
		fromClient = new BufferedReader(new InputStreamReader(s.getInputStream()));
		toClient = new PrintWriter(s.getOutputStream(), true);
		// The first child of the showing frame's content pane is taken as the client's panel.
		return (JPanel) ((JFrame) showing(JFrame.class)).getContentPane().getComponent(0);
	}

	private Process launch() throws Exception {
		// Merging stderr into stdout lets the test search a single stream for the error message.
		return child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"up.jt.ia.ManualResponse").redirectErrorStream(true).start();
	}

	@Test
	public void turnSendsTrimmedResponse() throws Exception {
		JPanel p = connect();
		JTextField response = (JTextField) p.getComponent(1);
		// A number then "Your move" must enable and clear the field and turn it yellow; sending "
		// b 3  " must give "12 b 3", the number plus the trimmed text.
		toClient.println("12");
		toClient.println("Your move");
		await(() -> response.isEnabled() && response.getText().isEmpty());
		assertEquals("12", ((JTextField) p.getComponent(4)).getText());
		assertEquals(Color.yellow, response.getBackground());
		// Both steps run on the event thread, so the click's listener reads the new text.
		SwingUtilities.invokeAndWait(() -> {
			response.setText("  b 3  ");
			((JButton) p.getComponent(5)).doClick();
		});
		assertEquals("12 b 3", fromClient.readLine());
		assertFalse(response.isEnabled());
	}

	@Test
	public void mainEndsWithoutServerOrOnShortNonNumber() throws Exception {
		// With no listener the process must exit with status 1 and print the connect error; once
		// bound, the line "end" must make it exit with 0.
		Process p = launch();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("Unable to connect to server"));

		server = new ServerSocket(47808);
		p = launch();
		new PrintWriter(server.accept().getOutputStream(), true).println("end");
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	@Test
	public void exitButtonAndCloseBoxCancelKeepsRunning() throws Exception {
		JPanel p = connect();
		JFrame f = (JFrame) SwingUtilities.getWindowAncestor(p);
		cancelConfirm(f, () -> ((JButton) p.getComponent(6)).doClick());
		cancelConfirm(f, () -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
	}

	private void cancelConfirm(JFrame f, Runnable trigger) throws Exception {
		// invokeLater is used because the modal dialog would block invokeAndWait until the dialog
		// closed.
		SwingUtilities.invokeLater(trigger);
		await(() -> showing(JDialog.class) != null);
		JDialog d = (JDialog) showing(JDialog.class);
		// The Cancel button is found by the look and feel's own label text.
		SwingUtilities.invokeAndWait(() -> button(d, UIManager.getString("OptionPane.cancelButtonText")).doClick());
		await(() -> !d.isShowing());
		assertTrue(f.isShowing());
	}

	@Test
	public void stopEndsReading() throws Exception {
		JPanel p = connect();
		toClient.println("5");
		await(() -> ((JTextField) p.getComponent(4)).getText().equals("5"));
		// After stop, a later "Your move" must not enable the field; the sleeps give the reader
		// time to end and then time to react.
		client.stop();
		Thread.sleep(200);
		toClient.println("Your move");
		Thread.sleep(500);
		assertFalse(p.getComponent(1).isEnabled());
	}
}
