/*
 * Returns the text unchanged; the data type argument is ignored.
 */
package dev.pelderex.pelderex_document_processing.parser;

public class DataTypeMatcher {
    public static String match(String text, DocumentParser.DataType dataType) {
        return text;
    }
}
