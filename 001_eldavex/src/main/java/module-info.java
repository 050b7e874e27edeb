/**
 * Uses logging, Swing from java.desktop, and the APRS server core.
 */
module eldavex.main
{

  requires java.logging;

  requires javaprssrvr.core;

  requires java.desktop;

}
