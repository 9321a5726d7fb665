package com.ixverix.parsing;

import android.content.Context;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the cork XML answered when a bottle is added to the cellar. Parsing runs in the
 * constructor; getData() then holds the bottle id at index 0 and the cork id at index 1 ("" when
 * absent or when the response is not XML).
 */
public class AddToCellerParser extends DefaultHandler {

    private final String[] data = {"", ""};
    private final StringBuilder text = new StringBuilder();
    private int depth;

    public AddToCellerParser(Context context, String response) {
        try {
            SAXParserFactory.newInstance().newSAXParser()
                    .parse(new InputSource(new StringReader(response)), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String[] getData() {
        return data;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        depth++;
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Only direct children of the root <bottle> count, so nested ids are not taken.
        if (depth == 2) {
            if (qName.equals("bottle_id")) {
                data[0] = text.toString().trim();
            } else if (qName.equals("id") || qName.equals("cork_id")) {
                data[1] = text.toString().trim();
            }
        }
        depth--;
        text.setLength(0);
    }
}
