/*
 * Tests SOAP 1.1 handling: SoapRequest.readFrom parses an envelope into a name, a namespace and a
 * NamedList of arguments, and SoapResponse.writeTo writes a result or a fault. Responses are
 * compared as whole strings, so HEAD and TAIL fix the exact envelope that every response begins
 * and ends with.
 */
package com.wellelix.android.athena.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A SOAP request parsed by SoapRequest, and its response or fault written by SoapResponse, as the
 * engine serves them.
 */
public class SoapTest {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><env:Body>";
	private static final String TAIL = "</env:Body></env:Envelope>";

	/**
	 * writeTo emits bytes; they are decoded as UTF-8 for comparison.
	 */
	private static String write(SoapResponse frame) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.writeTo(out);
		return out.toString("UTF-8");
	}

	// the frame HostEngine.service builds for a decoder result
	private static SoapResponse response(Object result) {
		NamedList arguments = new NamedList();
		// void.class stands for a method with no result, so no argument is added and the response
		// element stays empty.
		if (result != void.class) arguments.add(result);
		SoapResponse frame = new SoapResponse();
		frame.setName("ResetPassword");
		frame.setNamespace("urn:Policy");
		frame.setContent(arguments);
		return frame;
	}

	@Test
	public void parsesRequest() throws Exception {
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"\n"
				+ "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
				+ "  <env:Header/>\n  <env:Body>\n    <ResetPassword xmlns=\"urn:Policy\">\n"
				+ "      <password>s3cret&amp;1</password>\n      <extra xsi:nil=\"true\"/>\n"
				+ "      <nested><a>1</a><b>two</b></nested>\n    </ResetPassword>\n  </env:Body>\n</env:Envelope>";
		SoapRequest message = new SoapRequest();
		message.readFrom(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		assertEquals("ResetPassword", message.getName());
		assertEquals("urn:Policy", message.getNamespace());
		NamedList content = message.getContent();
		// Three entries, password, extra and nested; the Header element adds none.
		assertEquals(3, content.getSize());
		// Lookup ignores case, and the entity is already decoded to '&'.
		assertEquals("s3cret&1", content.valueOf("PASSWORD"));
		// An xsi:nil element is present but holds null.
		assertNull(content.valueOf("extra"));
		// An element with child elements becomes a nested NamedList.
		NamedList nested = (NamedList) content.valueOf("nested");
		assertEquals("1", nested.valueOf("a"));
		assertEquals("two", nested.valueOf("b"));
	}

	@Test(expected = SoapException.class)
	public void rejectsEnvelopeOutsideSoap11() throws Exception {
		// Without the SOAP 1.1 envelope namespace the message is refused.
		String body = "<Envelope><Body><GetStatus/></Body></Envelope>";
		new SoapRequest().readFrom(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void writesResponses() throws Exception {
		// The result element is the method name plus "Result", and Boolean.TRUE is written as 1.
		assertEquals(HEAD + "<ResetPasswordResponse xmlns=\"urn:Policy\"><ResetPasswordResult>1</ResetPasswordResult>"
				+ "</ResetPasswordResponse>" + TAIL, write(response(Boolean.TRUE)));
		assertEquals(HEAD + "<ResetPasswordResponse xmlns=\"urn:Policy\"></ResetPasswordResponse>" + TAIL,
				write(response(void.class)));
	}

	@Test(expected = IOException.class)
	public void failedFlushReachesTheCaller() throws Exception {
		// Every byte written throws, so writeTo must let the IOException out rather than swallow
		// it.
		response(Boolean.TRUE).writeTo(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("closed");
			}
		});
	}

	@Test
	public void writesFault() throws Exception {
		SoapFault fault = new SoapFault();
		fault.setFaultCode("env:Client");
		// The fault string is the exception's toString, so it carries the class name before the
		// message.
		fault.setFaultString(new SoapException("Unsupported Method").toString());
		SoapResponse frame = new SoapResponse();
		frame.setFault(fault);
		assertEquals(HEAD + "<env:Fault><faultcode>env:Client</faultcode><faultstring>"
				+ "com.wellelix.android.athena.core.SoapException: Unsupported Method</faultstring></env:Fault>" + TAIL,
				write(frame));
	}
}
