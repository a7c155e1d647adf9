/*
 * Tests TemplateRenderer on the markup used for plugin pages: ${} variables with dotted paths, #If
 * and #Else blocks, and #ForEach loops over NamedList entries. render sets the variables, then the
 * source through the tokenizer, then writes to a Writer; the order matches what the renderer needs
 * before render is called.
 */
package com.wellelix.android.athena.core;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.junit.Test;

/**
 * Templates rendered the way HostEngine.sendTemplate renders plugin pages.
 */
public class TemplateRendererTest {

	private static String render(String template, NamedList variables) throws Exception {
		TemplateRenderer renderer = new TemplateRenderer();
		renderer.setVariables(variables);
		renderer.getTokenizer().setSource(template);
		StringWriter out = new StringWriter();
		renderer.render(out);
		return out.toString();
	}

	@Test
	public void writesVariablesAndDottedPaths() throws Exception {
		NamedList host = new NamedList();
		host.add("Pixel", "Model");
		NamedList variables = new NamedList();
		variables.add(host, "Host");
		variables.add(Boolean.TRUE, "Enabled");
		variables.add(null, "Empty");
		// Lookup ignores case, since "host.model" finds Host and then Model; Boolean.TRUE prints
		// as "True" and null prints nothing.
		assertEquals("<p>Pixel True []</p>", render("<p>${host.model} ${Enabled} [${Empty}]</p>", variables));
	}

	@Test
	public void choosesIfOrElse() throws Exception {
		String template = "<!-- #If Failed --><b>${Reason}</b><!-- #Else -->ok<!-- #EndIf -->"
				+ "<!-- #If !Count -->none<!-- #EndIf -->";
		NamedList variables = new NamedList();
		variables.add("Locked", "Failed");
		variables.add("R&amp;D", "Reason");
		variables.add(Integer.valueOf(0), "Count");
		// A non-empty string is true and 0 is false, and values are written without escaping, so
		// "R&amp;D" comes out unchanged.
		assertEquals("<b>R&amp;D</b>none", render(template, variables));
		variables.setValue("Failed", "");
		variables.setValue("Count", Integer.valueOf(2));
		// An empty string counts as false and a non-zero number as true.
		assertEquals("ok", render(template, variables));
	}

	@Test
	public void repeatsForEachEntry() throws Exception {
		NamedList apps = new NamedList();
		for (String name : new String[] { "Mail", "Maps" }) {
			NamedList app = new NamedList();
			app.add(name, "AppName");
			apps.add(app, "AppInfo");
		}
		NamedList variables = new NamedList();
		variables.add(apps, "Apps");
		variables.add(new NamedList(), "None");
		String template = "<ul><!-- #ForEach app In Apps --><li>${app.AppName}</li><!-- #Next --></ul>"
				+ "<!-- #ForEach x In None -->${x}<!-- #Next -->";
		// Each entry of Apps is bound to app in turn, and the empty list renders nothing.
		assertEquals("<ul><li>Mail</li><li>Maps</li></ul>", render(template, variables));
		// the loop variable does not outlive its block
		assertEquals(2, variables.getSize());
	}

	@Test(expected = java.io.IOException.class)
	public void rejectsMissingVariable() throws Exception {
		// An unknown variable is an IOException rather than empty output.
		render("${Missing}", new NamedList());
	}

	@Test(expected = IOException.class)
	public void failedFlushReachesTheCaller() throws Exception {
		TemplateRenderer renderer = new TemplateRenderer();
		renderer.getTokenizer().setSource("<p>ok</p>");
		// OutputStreamWriter buffers "<p>ok</p>" until flushed, so the exception can only surface
		// if render flushes and passes the failure on.
		renderer.render(new OutputStreamWriter(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("closed");
			}
		}));
	}
}
