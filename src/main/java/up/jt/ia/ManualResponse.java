/*
 * A Swing window serves as a manual game client. A background thread connects over TCP to a local
 * server and polls for lines. Short lines are parsed as the turn number and shown in the Turn
 * field. Any longer line prompts the user by enabling the response field. Pressing OK sends the
 * turn and the typed response as one line, then disables the field until the next prompt. The
 * button handler uses the output stream that run() creates, so pressing OK before the connection
 * exists only prints a stack trace.
 */
package up.jt.ia;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ManualResponse implements Runnable {

	private static final String SERVER_IP = "127.0.0.1";

	private static final int PORT = 47808;

	private Thread t;
	private Socket s;
	private boolean run;

	private JFrame jf;
	private JPanel jp;
	private JTextField jt, jv;
	private JButton jb;
	BufferedReader in = null;
	BufferedWriter out = null;
	int nClient;

	public ManualResponse() {

		jf = new JFrame("UPT - IA - Manual Game Client");
		// The window closes only through the confirmation dialog in the listener below.
		jf.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		jf.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (exitOrNot() == JOptionPane.OK_OPTION) {
					System.exit(0);
				}
			}
		});

		jp = new JPanel();
		jf.add(jp);
		jp.add(new JLabel(" Response: "));
		jt = new JTextField("       ", 10);
		jt.setFont(new Font("Monospaced", Font.PLAIN, 10));
		jp.add(jt);
		jp.add(new JLabel("      "));
		jp.add(new JLabel("Turn: "));
		jv = new JTextField("  ", 4);
		jp.add(jv);
		jb = new JButton("  OK  ");
		jp.add(jb);
		jb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String st = jt.getText().trim();
				System.out.println("Read " + st);
				try {
					// sent as "turn action"
					out.write(jv.getText() + " " + st + "\n");
					out.flush();
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
				System.out.println("Wrote " + st);
				jt.setBackground(Color.white);
				// Disabling the field stops a second send until the server prompts again.
				jt.setEnabled(false);
			}
		});
		JButton jfim = new JButton("  Exit  ");
		jp.add(jfim);
		jfim.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (exitOrNot() == JOptionPane.OK_OPTION)
					System.exit(0);
			}
		});
		run = false;
		jf.pack();
		jf.setVisible(true);

	}

	public void begin() {
		run = true;
		// The field stays disabled until the server sends its first prompt.
		jt.setEnabled(false);
		t = new Thread(this);
		t.start();
	}

	public void run() {

		try {
			s = new Socket(SERVER_IP, PORT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// If the socket could not be created, s is null, getInputStream throws, both streams stay
		// null, and the client exits with status 1.
		if ((in == null) || (out == null)) {
			System.out.println("Unable to connect to server");
			System.exit(1);
		}

		System.out.println("Start run");
		while (run) {

			String st = null;

			try {
				// Polling with ready() keeps readLine from blocking, so the loop can see run turn
				// false. The loop yields between polls.
				if (in.ready()) {
					st = in.readLine();
					System.out.println("readLine " + st);

					// Lines of at most three characters, such as "12", are turn numbers. A short
					// non-numeric line such as "end" ends the program.
					if (st.length() < 4) { // accept only short strings of
											// integers
											// test client number
						try {
							nClient = Integer.parseInt(st);
						} catch (Exception ex) {
							System.exit(0);
						}
						final String turn = st;
						// The update goes through invokeLater because this code runs on the reader
						// thread, not the Swing thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								jv.setText(turn);
							}
						});
						continue;
					}

					// Any line of four or more characters is a prompt. Its text is ignored; the
					// field is only cleared, turned yellow and enabled.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							jt.setBackground(Color.yellow);
							jt.setEnabled(true);
							jt.setText("");
						}
					});

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				Thread.yield();
			} catch (Exception e) {
			}
		}
	}

	public void stop() {
		run = false;
	}

	protected int exitOrNot() {
		// The result equals OK_OPTION only when OK is pressed, so Cancel or closing the dialog
		// keeps the client running.
		return JOptionPane.showConfirmDialog(null, " Do you confirm exit ? ", " UPT - IA - Manual client ",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
	}

	public static void main(String[] args) {
		ManualResponse r = new ManualResponse();
		r.begin();
	}
}
