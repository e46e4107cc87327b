package dev.pelderex.pelderex_document_processing.pdf;

import dev.pelderex.pelderex_document_processing.parser.DocumentParser;
import dev.pelderex.pelderex_document_processing.parser.Entry;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

@SuppressWarnings("serial")
public class PdfParser extends DocumentParser {

	private PdfReader reader;
	
	/**
	 * Each read builds a new PdfReader bound to this parser, so page size queries answer for the
	 * PDF of the latest read; loadEntries keeps that reader.
	 */
	public void read(File file) throws IOException {
		this.reader = new PdfReader();
		this.reader.setReading(this);
		this.reader.read(file);
	}

	/**
	 * Retorna a width da pagina atual.
	 * @return
	 */
	public float getPageWidth() {
		return this.reader.getPageWidth();
	}

	/**
	 * Retorna a height da pagina atual.
	 * @return
	 */
	public float getPageHeight() {
		return this.reader.getPageHeight();
	}

	/**
	 * Imprimir no console  as entries.
	 */
	public void print() {
		for(Entry e : getEntries()) {
			// Prints the first corner (p1) and the fourth corner (p4) of each entry.
			System.out.println("->" + e.getText() + " (" + e.p1.x + "," + e.p1.y + " - " + e.p4.x + "," + e.p4.y + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
	}

	/**
	 * Carregar as entries passadas por parâmetro.
	 * @param entries
	 */
	@SuppressWarnings("unchecked")
	public void loadEntries(Object entries) {
		// Unlike read, this path does not clear the entries the parser already holds before
		// adding more.
		if (reader == null) {
			try {
				reader = new PdfReader();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		reader.setReading(this);
		reader.loadEntries(entries);
	}

}
