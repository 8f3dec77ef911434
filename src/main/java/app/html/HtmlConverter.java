/*
 * Parses HTML as a body fragment with jsoup. cleanHtml rebuilds the parsed fragment keeping only
 * what the given Safelist allows, then returns the cleaned body's inner HTML formatted by the
 * given output settings.
 */
package app.html;

import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Safelist;

public class HtmlConverter {

    public static String cleanHtml(String html, String baseUrl, Safelist safelist, Document.OutputSettings outputSettings){
        Document parse = parse(html, baseUrl);
        Document clean = new Cleaner(safelist).clean(parse);
        clean.outputSettings(outputSettings);
        return clean.body().html();
    }

    public static Document parse(String html) {
        return Parser.parseBodyFragment(html, "");
    }

    public static Document parse(String html, String baseUri) {
        return Parser.parseBodyFragment(html, baseUri);
    }
}
