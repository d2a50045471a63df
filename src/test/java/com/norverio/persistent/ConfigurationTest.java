/*
 * Checks that Configuration saves its settings by asking the context to show the page URL with the
 * cookie as query, and reads them back from the cookie list written into the page. makePage gives
 * each test a fresh temporary page with an empty list, and writePage replaces that list.
 * TestContext records each shown URL and can refuse them through refuseDocuments.
 */
package com.norverio.persistent;

import com.norverio.TestContext;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLDecoder;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class ConfigurationTest {
  private File        page;
  private URL         pageUrl;
  private TestContext context;

  @Before
  public void makePage() throws Exception {
    page    = File.createTempFile("index", ".html");
    page.deleteOnExit();
    pageUrl = page.toURI().toURL();
    context = new TestContext(pageUrl, pageUrl);
    writePage("");
  }

  /**
   * The cookies sit inside an HTML comment starting "<!-- COOKIES", which is where a new
   * Configuration is expected to find them.
   */
  private void writePage(String cookies) throws Exception {
    FileWriter out = new FileWriter(page);
    out.write("<html><body>\n<!-- COOKIES " + cookies + " -->\n</body></html>\n");
    out.close();
  }

  @Test
  public void writesTheCookieThatTheNextStartReads() throws Exception {
    Configuration configuration = new Configuration("NorveRio", context, pageUrl, "_self");
    // A fresh page carries no cookie, so nothing is loaded.
    assertTrue(configuration.isEmpty());
    configuration.put("PTT", "XTerm (color)");
    configuration.put("PVM", "White On Black");
    configuration.updatePersistents();
    assertEquals(1, context.shown.size());
    URL saved = (URL) context.shown.elementAt(0);
    // The cookie travels as the query of the page's own URL.
    assertTrue(saved.toString().startsWith(pageUrl + "?"));
    String cookie = URLDecoder.decode(saved.getQuery(), "ISO-8859-1");
    assertTrue(cookie, cookie.contains("; path=/; expires="));
    // Keeps only name=value and drops the path and expires attributes, as a page would list it.
    cookie = cookie.substring(0, cookie.indexOf(';'));
    // Nothing changed since: nothing is written.
    configuration.updatePersistents();
    assertEquals(1, context.shown.size());

    // A cookie with another name comes first, so the reader must pick its own one out of the list.
    writePage("other=QUJD; " + cookie + ";");
    Configuration next = new Configuration("NorveRio", context, pageUrl, "_self");
    // Exactly the two stored values come back, with nothing taken from the other cookie.
    assertEquals(2, next.size());
    assertEquals("XTerm (color)", next.get("PTT"));
    assertEquals("White On Black", next.get("PVM"));
  }

  @Test
  public void ignoresCookiesOfOtherAppletsAndMalformedOnes() throws Exception {
    Configuration configuration = new Configuration("NorveRio", context, pageUrl, null);
    configuration.put("PBS", "Delete");
    configuration.updatePersistents();
    String cookie = URLDecoder.decode(((URL) context.shown.elementAt(0)).getQuery(),
                                      "ISO-8859-1");
    // Splits at the first '=' and the first ';' to get the cookie's value and name.
    String value  = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
    String name   = cookie.substring(0, cookie.indexOf('='));
    // The same value under another name must be ignored.
    writePage("Other_1=" + value + ";");
    assertTrue(new Configuration("NorveRio", context, pageUrl, null).isEmpty());
    // A value with a trailing character added must be refused whole, not read in part.
    writePage(name + "=" + value + "!;");
    assertTrue(new Configuration("NorveRio", context, pageUrl, null).isEmpty());
    // A value with an invalid percent escape must also give an empty configuration.
    writePage(name + "=" + value + "%zz;");
    assertTrue(new Configuration("NorveRio", context, pageUrl, null).isEmpty());
  }

  @Test
  public void triesAgainWhenThePageCannotBeShown() throws Exception {
    Configuration configuration = new Configuration("NorveRio", context, pageUrl, null);
    configuration.put("PFS", "Small");
    // The refused attempt must not count as saved, so the next call tries again; shown holds only
    // the accepted URL.
    context.refuseDocuments = true;
    configuration.updatePersistents();
    context.refuseDocuments = false;
    configuration.updatePersistents();
    assertEquals(1, context.shown.size());
  }
}
