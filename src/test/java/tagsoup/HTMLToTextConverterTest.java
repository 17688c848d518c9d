/*
 * Checks HTMLToTextConverter on feed HTML: tags drop, p and br give newlines, script and style
 * bodies vanish, whitespace collapses and entities decode, while unknown entities and bare angle
 * brackets stay as written.
 */
package tagsoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.belrazo.podtrapper.app.ProgramTest;

import org.junit.Test;

/** Episode descriptions as text: what EpisodeScreen shows of a feed's HTML. */
public class HTMLToTextConverterTest extends ProgramTest {
	@Test
	public void tagsGoBlocksBreakLinesAndEntitiesDecode() {
		HTMLToTextConverter c = new HTMLToTextConverter();
		assertEquals("Tom & Jerry \u2014 5 < 6", c.convert("<b>Tom</b> &amp; Jerry &mdash; 5 &lt; 6"));
		assertEquals("One\nTwo\nThree", c.convert("<p>One</p><p>Two<br/>Three</p>"));
		assertEquals("Kept", c.convert("<script>var x = '<p>';</script><style>p{}</style>Kept"));
		assertEquals("a b", c.convert("  a \n\t b  "));
		// Decimal &#39; gives an apostrophe and hex &#x41; gives A, while the unknown &bogus;
		// passes through unchanged.
		assertEquals("it's &bogus; A", c.convert("it&#39;s &bogus; &#x41;"));
		assertEquals("a < b and c > d", c.convert("a < b and c > d"));
		assertNull(c.convert(null));
	}
}
