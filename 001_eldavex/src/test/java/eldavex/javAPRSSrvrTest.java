package eldavex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/**
 * Runs the worker as the program does, on a config.xml in the working directory, with a
 * ServerSocket as the radio.
 */
class javAPRSSrvrTest
{
  private final JTextArea plaintextarea = new JTextArea();
  private final JTextArea aprstextarea = new JTextArea();
  private Socket radio;


  static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }


  static void waitFor(BooleanSupplier cond) throws InterruptedException
  {
    for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(20))
      assertTrue(System.currentTimeMillis() < end, "timed out");
  }


  /**
   * Writes config.xml with a free status port and the entries given, key then value, and runs the
   * worker until its setup is done.
   */
  javAPRSSrvr start(String... entries) throws Exception
  {
    try (ServerSocket radiolistener = new ServerSocket(0))
    {
      Properties props = new Properties();
      props.setProperty("ServerCall", "N0CALL");
      props.setProperty("IGateCall", "N0CALL-10");
      props.setProperty("StatusPort", String.valueOf(freePort()));
      props.setProperty("TCPSerialPort", "localhost:" + radiolistener.getLocalPort());
      for (int i = 0; i < entries.length; i += 2)
        props.setProperty(entries[i], entries[i + 1]);
      try (OutputStream out = new FileOutputStream("config.xml"))
      {
        props.storeToXML(out, null);
      }
      javAPRSSrvr worker = new javAPRSSrvr(plaintextarea, aprstextarea);
      worker.execute();
      radio = radiolistener.accept();
      worker.get(10, TimeUnit.SECONDS);
      return worker;
    }
  }


  @Test
  void radioBytesReachRawAreaAndSendDataReachesRadio() throws Exception
  {
    javAPRSSrvr worker = start();
    radio.getOutputStream().write("hello radio\r".getBytes(StandardCharsets.US_ASCII));
    waitFor(() -> plaintextarea.getText().equals("hello radio\r"));
    worker.SendData("hi\u00e9\r");
    assertEquals("hi\u00e9\r", new String(radio.getInputStream().readNBytes(5), StandardCharsets.UTF_8));
  }


  @Test
  void setupErrorEndsTheWorker()
  {
    new File("config.xml").delete();
    javAPRSSrvr worker = new javAPRSSrvr(plaintextarea, aprstextarea);
    worker.execute();
    ExecutionException ex = assertThrows(ExecutionException.class, () -> worker.get(10, TimeUnit.SECONDS));
    assertInstanceOf(FileNotFoundException.class, ex.getCause());
  }


  @Test
  void igateGatesGoodDPRSLinesToAPRSArea() throws Exception
  {
    start();
    radio.getOutputStream().write(("$$CRC24B9,KJ4ABC-8>API282,DSTAR*:>bad\r"
        + "$$CRC24B8,KJ4ABC-7>API282,DSTAR*:!3345.38N/08423.20W>/Test\r").getBytes(StandardCharsets.US_ASCII));
    waitFor(() -> aprstextarea.getText().contains("KJ4ABC-7>API282,DSTAR*,qAR,N0CALL-10:!3345.38N/08423.20W>/Test"));
    assertFalse(aprstextarea.getText().contains("KJ4ABC-8"));
  }
}
