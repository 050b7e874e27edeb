/**
 * The APRS-IS server core: packets, the hub and its clients, the ports and the radio link.
 */
module javaprssrvr.core
{
	requires transitive net.ralmelor.util;

	requires java.logging;

	requires java.xml;

	exports net.ralmelor.aprs;
	exports net.ralmelor.aprssrvr;
	exports net.ralmelor.serintf;
}
