/*
 * Builds the window on the Swing event thread, then starts the worker, which writes to both
 * read-only areas from its own threads. Enter in the bottom field passes the typed text to the
 * worker's SendData. When the worker ends, its result sets the title: either the status page
 * address or the setup error's message.
 */
package eldavex;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;


/**
 * Opens the window and runs the worker: the radio's raw text above, the APRS packets below, and a
 * line whose text Enter sends to the radio.
 */
public final class Main
{

  private Main()
  {
  }


  public static void main(String[] args)
  {
    // Swing components must be built on the event dispatch thread, so the whole window is made
    // there.
    SwingUtilities.invokeLater(Main::open);
  }


  private static JScrollPane scrolling(JTextArea area)
  {

    area.setEditable(false);

    // Follows the text that the worker's threads append.
    ((DefaultCaret)area.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);

    return new JScrollPane(area);

  }


  private static void open()
  {

    final JTextArea plaintextarea = new JTextArea(20, 80);
    final JTextArea aprstextarea = new JTextArea(20, 80);
    final JTextField inputfield = new JTextField();
    final JFrame frame = new JFrame("eldavex: starting");
    final javAPRSSrvr worker = new javAPRSSrvr(plaintextarea, aprstextarea);

    inputfield.addActionListener(event ->
    {
      // A CR ends each line sent to the radio, and the field empties for the next line.
      worker.SendData(inputfield.getText() + "\r");
      inputfield.setText("");
    });

    worker.addPropertyChangeListener(event ->
    {

      // The listener hears every property change of the worker. Only once the worker is done does
      // get return at once instead of blocking the event thread.
      if (!worker.isDone())
        return;

      try
      {
        // A setup failure comes back from get wrapped in an ExecutionException, whose message then
        // becomes the title.
        worker.get();
        frame.setTitle("eldavex: status at http://localhost:" + javAPRSSrvr.statusport + "/");
      }
      catch (Exception ex)
      {
        frame.setTitle("eldavex: " + ex.getMessage());
      }

    });

    frame.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrolling(plaintextarea), scrolling(aprstextarea)));
    frame.add(inputfield, BorderLayout.SOUTH);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.pack();
    frame.setVisible(true);

    // The listener is attached before execute, so the worker's end cannot be missed.
    worker.execute();

  }

}
