/**
 * The util package that the server core and the program use.
 */
module net.ralmelor.util
{
	exports net.ralmelor.util;
}
