/*
 * Runs the APRS server setup on a SwingWorker background thread: it reads config.xml, fills one
 * property map per component (server, radio interface, full-feed port, status port, IGate client,
 * GUI client, upstream link) and then starts them in a fixed order. The radio interface must exist
 * before the GUI client, because the GUI client's constructor looks it up by the shared name
 * "RadioIntf". GUIClient copies raw bytes read from the radio into the plain text area, and its
 * transmitter thread appends each packet in TNC2 form to the APRS text area. SendData passes text
 * typed in the UI back to the radio once setup has completed.
 */
package eldavex;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.aprssrvr.APRSISLogin;
import net.ralmelor.aprssrvr.ClientRcv;
import net.ralmelor.aprssrvr.DupeProcessing;
import net.ralmelor.aprssrvr.InternalClientRcv;
import net.ralmelor.aprssrvr.PortListener;
import net.ralmelor.aprssrvr.StatusListenerPort;
import net.ralmelor.aprssrvr.UpstreamDialer;
import net.ralmelor.serintf.SerialIntf;
import net.ralmelor.util.AddonClassLoader;
import net.ralmelor.util.MiscTools;
import net.ralmelor.util.ciPropMap;


public final class javAPRSSrvr extends SwingWorker<Void, Byte>
{

  private static final Logger classlogger = Logger.getLogger(javAPRSSrvr.class.getName());

  private final JTextArea plaintextarea;
  private final JTextArea aprstextarea;

  /**
   * Written by the worker thread in doInBackground and read by SendData from other threads, hence
   * volatile; it stays null until setup reaches the GUI client step.
   */
  private volatile GUIClient guiclient = null;

  /**
   * Status port number as a string, set during setup; it is 14501 when StatusPort is missing or
   * below 1024.
   */
  protected static String statusport = null;

  private static final String lineseparator = System.lineSeparator();


  public javAPRSSrvr(JTextArea plaintextarea, JTextArea aprstextarea)
  {

    this.plaintextarea = plaintextarea;
    this.aprstextarea = aprstextarea;

  }


  @Override
  protected Void  doInBackground() throws Exception
  {

    ciPropMap serverprops = new ciPropMap();

    ciPropMap dprsgateprops = new ciPropMap();
    ciPropMap serialprops = new ciPropMap();
    ciPropMap upstreamprops = new ciPropMap();
    ciPropMap aprsportprops = new ciPropMap();
    ciPropMap guiprops = new ciPropMap();
    ciPropMap statusportprops = new ciPropMap();

    try (FileInputStream propfile = new FileInputStream("config.xml"))
    {

      ciPropMap fileprops = new ciPropMap();

      fileprops.loadFromXML(propfile);

      // Only ServerCall comes from the file; the other server settings are fixed before
      // DupeProcessing.init receives this map.
      serverprops.setProperty("ServerCall", fileprops.getProperty("ServerCall"));

      serverprops.setProperty("History", -1L);
      serverprops.setProperty("DupeCheckDisable", Boolean.TRUE);


      // Upstream connection only when the configured passcode matches the server call
      if (APRSISLogin.calcPasscode(CallsignSSID.parse(serverprops.getProperty("ServerCall"))) == fileprops.getProperty("passcode", -1))
      {
        // A missing passcode defaults to -1 and leaves upstreamprops empty, which later skips
        // UpstreamDialer and sets PositInterval to 0.
        upstreamprops.setProperty("UpstreamServers", fileprops.getProperty("UpstreamServers", "rotate.aprs2.net:14580"));
        upstreamprops.setProperty("Bidirectional", true);
      }

      // A missing APRSPort (default -1) or any value below 1024 leaves aprsportprops empty, so no
      // full-feed listener is created.
      if (fileprops.getProperty("APRSPort", -1) >= 1024)
      {
        aprsportprops.setProperty("NICPort", fileprops.getProperty("APRSPort"));
        aprsportprops.setProperty("PortType", "TCP");
        aprsportprops.setProperty("FullFeed", true);
        aprsportprops.setProperty("Description", "APRS Full Feed");
      }

      // Either branch sets NICPort, so the status map is never empty: either the configured port
      // or loopback port 14501.
      if (fileprops.getProperty("StatusPort", -1) >= 1024)
      {
        statusportprops.setProperty("NICPort", fileprops.getProperty("StatusPort"));
      }
      else
      {
        statusportprops.setProperty("NICAddress", "127.0.0.1");
        statusportprops.setProperty("NICPort", 14501);
      }

      statusportprops.setProperty("PortType", "Status");
      statusportprops.setProperty("XSLName", "internal");
      statusportprops.setProperty("DetailXSLName", "internal");
      statusportprops.setProperty("HTTPClient", Boolean.TRUE);
      statusportprops.setProperty("Description", "Status and HTTP/WebSocket port");

      statusport = statusportprops.getProperty("NICPort");


      if (fileprops.containsKey("TCPSerialPort"))
      {

        serialprops.setProperty("InterfaceType", "TCP");

        String tsps = fileprops.getProperty("TCPSerialPort");

        final int colon = tsps.lastIndexOf(':');

        if (colon > 0)
        {
          serialprops.setProperty("SerialIPAddress", tsps.substring(0, colon));
          tsps = tsps.substring(colon+1, tsps.length());
        }
        else if (colon == 0)
        {
          serialprops.setProperty("SerialIPAddress", "127.0.0.1");
          tsps = tsps.substring(1, tsps.length());
        }
        else
        {
          serialprops.setProperty("SerialIPAddress", "127.0.0.1");
        }

        serialprops.setProperty("SerialIPPort", tsps);
      }
      else
      {

        // Only the real serial path loads PJCIntf.jar, and it does so before the interface is
        // created further down.
        AddonClassLoader.getClassLoader().loadClassPathAndPackages("PJCIntf.jar");

        serialprops.setProperty("InterfaceType", "serial");
        serialprops.setProperty("SerialPortName", fileprops.getProperty("SerialPortName"));

        // With no SerialSpeed configured this yields "9600,8,1,n".
        serialprops.setProperty("SerialSettings", fileprops.getProperty("SerialSpeed", "9600")+",8,1,n");
        serialprops.setProperty("SerialFlowCtrl", fileprops.getProperty("SerialFlowCtrl", "none"));

        if (fileprops.containsKey("TCPPort"))
          serialprops.setProperties("TCPPorts", new String[]{fileprops.getProperty("TCPPort")});

      }

      // GUIClient and the IGate map both refer to this name, so the three strings must match.
      serialprops.setProperty("IntfName", "RadioIntf");


      guiprops.setProperty("Class", GUIClient.class.getName());
      guiprops.setProperty("FullFeed", true);
      guiprops.setProperty("ReadOnly", true);


      dprsgateprops.setProperty("ClientType", "IGate");
      dprsgateprops.setProperty("StationCall", fileprops.getProperty("IGateCall"));
      dprsgateprops.setProperty("parseD74", fileprops.getProperty("parseD74", false));

      if (upstreamprops.isEmpty())
        dprsgateprops.setProperty("PositInterval", 0L);
      else
      {

        if (fileprops.containsKey("Latitude"))
          dprsgateprops.setProperty("Latitude", fileprops.getProperty("Latitude"));

        if (fileprops.containsKey("Longitude"))
          dprsgateprops.setProperty("Longitude", fileprops.getProperty("Longitude"));

        dprsgateprops.setProperty("Symbol", "D&");

        if (fileprops.containsKey("Comment"))
          dprsgateprops.setProperty("Comment", fileprops.getProperty("Comment"));

      }

      dprsgateprops.setProperty("IntfName", "RadioIntf");
      dprsgateprops.setProperty("RFTransmit", Boolean.TRUE);
      dprsgateprops.setProperty("ServerAdjuncts", false);
      dprsgateprops.setProperty("FullFeed", true);
      dprsgateprops.setProperty("PacketInterface", "DPRS");
      dprsgateprops.setProperty("DontSendPositsToRF", true);
      dprsgateprops.setProperty("MaxLocalDigis", 1);

      if (fileprops.containsKey("DirectCalls"))
        dprsgateprops.setProperties("DirectCallPaths", new String[]{fileprops.getProperty("DirectCalls")});


      // The serial interface is created before the listeners and clients; GUIClient's constructor
      // fetches it with getInterface("RadioIntf").
      DupeProcessing.init(serverprops);
      SerialIntf.createSerialInterface(serialprops);

      if (!aprsportprops.isEmpty())
        PortListener.createListener(aprsportprops);

      if (!statusportprops.isEmpty())
        PortListener.createListener(statusportprops);

      InternalClientRcv.createInternalClient(dprsgateprops);

      guiclient = new GUIClient(guiprops);
      MiscTools.threadPerTaskExecSvc.execute(guiclient);

      if (!upstreamprops.isEmpty())
        new UpstreamDialer(upstreamprops);

      // Set only after every component above has started without throwing.
      StatusListenerPort.initialized = true;

    }
    catch (Exception ex)
    {

      classlogger.log(Level.SEVERE, "Setup", ex);

      // Rethrowing makes the SwingWorker complete exceptionally, so get() reports the setup
      // failure as an ExecutionException.
      throw ex;

    }

    return null;

  }


  /**
   * Drops the text silently before the worker is done or when setup never reached the GUI client;
   * otherwise sends it UTF-8 encoded.
   */
  public void SendData(String datastr)
  {

    if ((guiclient == null) || !isDone())
      return;

    guiclient.WriteString(datastr);
  }


  private class GUIClient extends InternalClientRcv
  {

    private SerialIntf.SerialInputStream sis = null;
    private SerialIntf.SerialInputStream.SerialOutputStream sos = null;

    public GUIClient()
    {
    }

    private GUIClient(ciPropMap portprops)
    {

      super(portprops, "GUICLIENT");

      // The output stream comes from this input stream, so reads and writes both use the same
      // radio interface.
      final SerialIntf radio = SerialIntf.getInterface("RadioIntf");

      sis = radio.getInputStream();
      sos = sis.getOutputStream();

      // Replaces the transmitter with GUIClientXmt, whose loop feeds the APRS text area instead of
      // a network socket.
      xmtThread = new GUIClientXmt();

      setInternalClientLogin(false, null);

    }


    @Override
    public String getLogText()
    {
      throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void run()
    {

      try
      {
        while (true)
        {

          // Blocks for one byte at a time; end of stream becomes an EOFException, which the
          // IOException handler below logs before the thread ends.
          final int inbyte = sis.read();

          if (inbyte == -1)
            throw new EOFException("Error reading serial port");

          // Keep the raw text area bounded
          if (plaintextarea.getText().length() > 16000)
          {
            // Past 16000 characters the first 1000 are dropped, e.g. 16001 becomes 15001 before
            // the next byte is appended.
            plaintextarea.replaceRange(null, 0, 1000);
          }

          // The byte is cast straight to a char, so values above 127 show as Latin-1 characters
          // and are not decoded as UTF-8.
          plaintextarea.append(String.valueOf((char)inbyte));

        }

      }
      catch (IOException ex)
      {
        classlogger.log(Level.WARNING, "Reading the radio", ex);
      }

    }


    public void WriteString(String outdata)
    {

      try
      {
        // Flushes after every call; IO errors are only logged, so SendData never sees them.
        sos.write(MiscTools.getUTF8Bytes(outdata));
        sos.flush();
      }
      catch (IOException ex)
      {
        classlogger.log(Level.WARNING, "Writing to the radio", ex);
      }

    }


    @Override
    protected InternalClientRcv getInternalClient(ciPropMap props)
    {

      // For any other ClientType a GUIClient is still built when loadHelper(props) returns true;
      // otherwise null is returned.
      if (!"GUI".equalsIgnoreCase(props.getProperty("ClientType")) && !loadHelper(props))
        return null;

      return new GUIClient(props);

    }


    private class GUIClientXmt extends ClientRcv.ClientXmt
    {

      private GUIClientXmt()
      {
        super(GUIClient.this);
      }


      /**
       * Nothing is written here; run below renders each packet into the text area.
       */
      @Override
      protected boolean sendPacketToClient(ClientRcv.ClientPacket packetOut)
      {
        return true;
      }


      @Override
      public void run()
      {

        while (true)
        {

          // A null packet is skipped and the loop, which never exits, waits again.
          final ClientRcv.ClientPacket packet = GetPacket();

          if (packet == null)
            continue;

          // Keep the APRS text area to the last 100 lines
          final int linestotruncate = aprstextarea.getLineCount() - 100;

          if (linestotruncate > 0)
          {

            try
            {
              // With 105 lines, linestotruncate is 5 and the range ends at the end offset of line
              // index 4, removing the first five lines.
              aprstextarea.replaceRange(null, 0, aprstextarea.getLineEndOffset(linestotruncate-1));
            }
            catch (BadLocationException ex)
            {
              classlogger.log(Level.WARNING, "Shrinking APRS area", ex);
            }

          }

          aprstextarea.append(MiscTools.getUTF8(packet.getTNC2Bytes()));
          aprstextarea.append(lineseparator);

          // Counts the TNC2 bytes plus the separator's character length toward the transmitted
          // totals.
          updateXmtdTotals(packet.getTNC2Bytes().length + lineseparator.length(), true, true);
        }

      }

    }

  }

}
