package net.ralmelor.aprssrvr;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.ralmelor.aprs.CallsignSSID;
import net.ralmelor.util.ciPropMap;

class CoreTest
{
	/**
	 * A client in the hub that keeps what it is sent.
	 */
	static class TestClient
			extends InternalClientRcv
	{
		final BlockingQueue<String> sent = new LinkedBlockingQueue<>();


		TestClient(boolean verified)
		{
			super(new ciPropMap(), "TEST");
			xmtThread = new ClientXmt(this)
			{
				@Override
				protected boolean sendPacketToClient(ClientPacket packetOut)
				{
					return sent.add(packetOut.toString());
				}
			};
			setInternalClientLogin(verified, null);
		}


		@Override
		protected InternalClientRcv getInternalClient(ciPropMap props)
		{
			return null;
		}


		@Override
		public String getLogText()
		{
			return name;
		}


		@Override
		public void run()
		{
		}
	}


	@BeforeAll
	static void init()
	{
		ciPropMap props = new ciPropMap();
		props.setProperty("ServerCall", "n0call");
		DupeProcessing.init(props);
	}


	@Test
	void passcodeIgnoresSSID()
	{
		assertEquals(13023, APRSISLogin.calcPasscode(CallsignSSID.parse("N0CALL")));
		assertEquals(13023, APRSISLogin.calcPasscode(CallsignSSID.parse("n0call-10")));
	}


	@Test
	void malformedCallsAreErrors()
	{
		assertEquals("KJ4ABC-7", CallsignSSID.parse(" kj4abc-7 ").toString());
		for (String call : new String[]{null, "", "N0CALL-", "N0 CALL", "N0CALL-123", "N0CALL*"})
			assertThrows(IllegalArgumentException.class, () -> CallsignSSID.parse(call), call);
	}


	@Test
	void hubPassesPacketToOthersNotBack() throws Exception
	{
		TestClient from = new TestClient(true);
		TestClient other = new TestClient(false);
		from.receivedLine("KJ4ABC>APRS:>hello");
		assertEquals("KJ4ABC>APRS,qAC,N0CALL:>hello", other.sent.poll(5, TimeUnit.SECONDS));
		assertNull(from.sent.poll(200, TimeUnit.MILLISECONDS));
		from.logout();
		other.logout();
	}
}
